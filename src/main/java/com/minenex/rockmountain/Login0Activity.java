/*
 * Gates entry to the home screen: a stored token skips the form; otherwise a tap on login checks
 * the server's version rules and only then posts the e-mail and password. The two requests are
 * chained, so post_login never runs if the version check fails or the app is below the minimum.
 * Every failure re-enables the login button that the tap disabled, and success opens MainActivity
 * in a new task that replaces this one.
 */
package com.minenex.rockmountain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.api.RMApi;

/**
 * Launcher: checks the server's minimum version, logs in with e-mail and password, then opens the
 * home screen; an app that already holds a login opens it at once.
 */
public class Login0Activity extends AppCompatActivity {

    private EditText text_email;
    private EditText text_password;
    private Button btn_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An app that already holds a login, restarted here by an invite link, goes on at once.
        if (!RMApi.GetApi().m_token.isEmpty()) {
            // Returning before setContentView means no layout and no fields exist on this path.
            openHome();
            return;
        }
        setContentView(R.layout.activity_login0);

        initInstance();
    }

    private void initInstance() {
        text_email = findViewById(R.id.text_email);
        text_password = findViewById(R.id.text_password);
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Only the e-mail is trimmed; the password is sent exactly as typed.
        final String email = text_email.getText().toString().trim();
        final String password = text_password.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "กรุณากรอกอีเมลและรหัสผ่าน", Toast.LENGTH_LONG).show();
            return;
        }
        // Disabled until a result comes back, so repeated taps cannot start a second version check
        // and login.
        btn_login.setEnabled(false);

        // An app older than the server's minimum version does not log in.
        RMApi.GetApi().get_versions(new RMApi.RMEventEventListener() {
            @Override
            public void ReceiveFinish(RMApi.RMEvent e) {
                // For example, an app with version code 12 against a minimum of 14 shows the
                // server's obsolete notice and stays on this screen.
                if (BuildConfig.VERSION_CODE < RMApi.GetApi().m_version.allowMinimum) {
                    btn_login.setEnabled(true);
                    Toast.makeText(Login0Activity.this, RMApi.GetApi().m_version.obsoleteNotice, Toast.LENGTH_LONG).show();
                    return;
                }
                RMApi.GetApi().post_login(email, password, new RMApi.RMEventEventListener() {
                    @Override
                    public void ReceiveFinish(RMApi.RMEvent e) {
                        // The button stays disabled on success because the screen is cleared away.
                        openHome();
                    }

                    @Override
                    public void ReceiveFailed(RMApi.RMEvent e) {
                        showFailure("Login Failed", e);
                    }
                });
            }

            @Override
            public void ReceiveFailed(RMApi.RMEvent e) {
                showFailure("Cannot Check Version", e);
            }
        });
    }

    private void openHome() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task removes this screen, so back from the home screen does not return to
        // login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void showFailure(String title, RMApi.RMEvent e) {
        btn_login.setEnabled(true);
        if (e.m_response != null) {
            Toast.makeText(this, title + ": " + e.m_response.message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, title, Toast.LENGTH_LONG).show();
        }
    }
}
