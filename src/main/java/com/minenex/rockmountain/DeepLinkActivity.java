/*
 * Entry point for app-link URIs: it stores the session named in the link on the shared RMApi and
 * restarts the app at Login0Activity in a new task. It then closes itself on resume.
 */
package com.minenex.rockmountain;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.api.RMApi;

public class DeepLinkActivity extends AppCompatActivity {

    String prefix;
    String host;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent appLinkIntent = getIntent();
        Uri appLinkData = appLinkIntent.getData();
        appLinkData.toString();
        appLinkData.getHost();
        // Handles paths of the form /applink/<session>; a single applink segment joins nothing,
        // as a session of "0" does.
        if(!appLinkData.getPathSegments().isEmpty() && appLinkData.getPathSegments().get(0).equalsIgnoreCase("applink")) {
            // For /applink/abc the forced session becomes abc, and for /applink alone it becomes
            // empty.
            RMApi.GetApi().m_forceJoinSession = appLinkData.getPathSegments().size() > 1 ? appLinkData.getPathSegments().get(1) : "";
            if(RMApi.GetApi().m_forceJoinSession.equalsIgnoreCase("0"))
                RMApi.GetApi().m_forceJoinSession = "";
            Intent intent = new Intent(this, Login0Activity.class);
            // Clearing the task drops any screens already open, so the login screen starts a new
            // back stack with nothing under it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs even when no applink path matched, so this screen does not stay visible.
        finish();
    }
}
