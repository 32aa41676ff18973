/*
 * Lists RMApi's shared videos through LiveAdapter and opens a tapped YouTube video in the YouTube
 * app. While the screen is in front, it registers as RMApi's notification listener so rows redraw
 * when video thumbnails arrive, and it removes itself on pause.
 */
package com.minenex.rockmountain;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMVideo;

import java.util.ArrayList;

/**
 * Lists the lives newest first, leaving out the one the home screen features; a tap opens it.
 */
public class Live0Activity extends AppCompatActivity {

    private LiveAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live0);

        initInstance();
    }

    private void initInstance() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adapter = new LiveAdapter();
        adapter.setData(RMApi.GetApi().m_videos);

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row n shows the video at size-2-n, as LiveAdapter orders them.
                ArrayList<RMVideo> videos = RMApi.GetApi().m_videos;
                // With five videos, row 0 opens index 3 and row 3 opens index 0; because position
                // is never negative, the last index, size-1, is never reached from a row.
                RMVideo video = videos.get(videos.size() - 2 - position);
                // Videos of any other type do nothing when tapped.
                if (video.type.equalsIgnoreCase("youtube")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(video.link));
                    // Restricting the intent to the YouTube app's package keeps it from opening in
                    // a browser or another viewer.
                    intent.setPackage("com.google.android.youtube");
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws on return in case thumbnails arrived while another screen held the listener.
        adapter.notifyDataSetChanged();
        RMApi.GetApi().setNotificationListener(new RMApi.RMNotificationListener() {
            @Override
            public void onReceiveNotification() {
            }

            @Override
            public void onFriendAvatarUpdate() {
            }

            @Override
            public void onVideoImageUpdate() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing the listener on pause stops callbacks into a screen that is not in front.
        RMApi.GetApi().setNotificationListener(null);
    }
}
