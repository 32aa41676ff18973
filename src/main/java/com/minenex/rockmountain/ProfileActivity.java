/*
 * Loads the shared RMApi user into an editable form kept in the friends list's header, writes the
 * edited fields back into that user and sends them with patch_users. After a successful save it
 * fetches the user again, fetches the friends' details again and redraws both the form and the
 * list. The date of birth stays in m_dob from the picker until save. While in front, the screen
 * listens for friend avatar updates to redraw the list.
 */
package com.minenex.rockmountain;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMUser;

import java.util.Locale;

/**
 * The user's profile, which the user edits and saves, and the list of friends.
 */
public class ProfileActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private ProgressDialog m_dialog;
    private ProfileFriendAdapter adapter;
    private EditText text_firstname;
    private EditText text_lastname;
    private EditText text_email;
    private EditText text_tel;
    private EditText text_address;
    private RadioGroup radio_gender;
    private Button btn_dob;
    /**
     * The date shown on the button as yyyy-MM-dd, or empty when none is set; it reaches the user
     * only in save.
     */
    private String m_dob = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        initInstance();
        showProfile();
    }

    private void initInstance() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView listView = findViewById(R.id.listView);
        // The form scrolls as the list's header, so its fields are looked up in the header view
        // rather than in the activity.
        View header = getLayoutInflater().inflate(R.layout.header_profile, null);
        listView.addHeaderView(header);

        text_firstname = header.findViewById(R.id.text_firstname);
        text_lastname = header.findViewById(R.id.text_lastname);
        text_email = header.findViewById(R.id.text_email);
        text_tel = header.findViewById(R.id.text_tel);
        text_address = header.findViewById(R.id.text_address);
        radio_gender = header.findViewById(R.id.radio_gender);
        btn_dob = header.findViewById(R.id.btn_dob);
        btn_dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerFragment().show(getSupportFragmentManager(), "dob");
            }
        });
        header.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        header.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, ProfileSearchActivity.class));
            }
        });

        adapter = new ProfileFriendAdapter();
        adapter.m_isShowAddFriend_btn = false;
        adapter.setData(RMApi.GetApi().m_user.friends);
        listView.setAdapter(adapter);
    }

    private void showProfile() {
        RMUser user = RMApi.GetApi().m_user;
        // The full-size avatar is set only when it has loaded; otherwise the image keeps its
        // layout default.
        ImageView image = findViewById(R.id.imageView1);
        if (user.m_img_full != null)
            image.setImageBitmap(user.m_img_full);
        ((TextView) findViewById(R.id.text_name)).setText(user.username);
        ((TextView) findViewById(R.id.txt_points)).setText(user.point + "");
        text_firstname.setText(user.firstName);
        text_lastname.setText(user.lastName);
        text_email.setText(user.email);
        text_tel.setText(user.tel);
        text_address.setText(user.address);
        // Any gender other than male or female, such as an empty string, checks the third button.
        radio_gender.check(user.gender.equals("male") ? R.id.radio_male
                : user.gender.equals("female") ? R.id.radio_female : R.id.radio_other);
        m_dob = user.dob;
        // With no stored date, the button shows its placeholder label instead.
        btn_dob.setText(m_dob.isEmpty() ? "วันเกิด" : m_dob);
    }

    /**
     * A picked date only updates m_dob and the button; for example, year 1990, month 0, day 5
     * becomes 1990-01-05.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // RMUser.dob keeps the date as yyyy-MM-dd; the picker's month counts from 0.
        m_dob = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
        btn_dob.setText(m_dob);
    }

    private void save() {
        RMUser user = RMApi.GetApi().m_user;
        // patch_users takes no arguments, so the edits go into the shared user before the call;
        // they remain there even if the request fails.
        user.firstName = text_firstname.getText().toString().trim();
        user.lastName = text_lastname.getText().toString().trim();
        user.email = text_email.getText().toString().trim();
        user.tel = text_tel.getText().toString().trim();
        user.address = text_address.getText().toString().trim();
        int gender = radio_gender.getCheckedRadioButtonId();
        // The reverse of showProfile's mapping: the third button, or no button checked (id -1),
        // saves as other.
        user.gender = gender == R.id.radio_male ? "male" : gender == R.id.radio_female ? "female" : "other";
        user.dob = m_dob;

        m_dialog = ProgressDialog.show(this, "Loading", "กำลังโหลด...");
        m_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        RMApi.GetApi().patch_users(new RMApi.RMEventEventListener() {
            @Override
            public void ReceiveFinish(RMApi.RMEvent e) {
                // The form and points are redrawn only after this second request succeeds; if it
                // fails, the dialog closes with no message.
                RMApi.GetApi().get_users(new RMApi.RMEventEventListener() {
                    @Override
                    public void ReceiveFinish(RMApi.RMEvent e) {
                        m_dialog.dismiss();
                        // The refresh keeps only the friends' ids, so their names are fetched again.
                        RMApi.GetApi().get_allFriend(-1);
                        // showProfile reloads every field, replacing the form with the refreshed
                        // user's values.
                        showProfile();
                        adapter.notifyDataSetChanged();
                        Toast.makeText(ProfileActivity.this, "บันทึกแล้ว", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void ReceiveFailed(RMApi.RMEvent e) {
                        m_dialog.dismiss();
                    }
                });
            }

            @Override
            public void ReceiveFailed(RMApi.RMEvent e) {
                m_dialog.dismiss();
                // Adds the server's message only when a response came back.
                if (e.m_response != null) {
                    Toast.makeText(getApplication(), "Save Failed: " + e.m_response.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplication(), "Save Failed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws on return in case avatars arrived while another screen held the listener.
        adapter.notifyDataSetChanged();
        RMApi.GetApi().setNotificationListener(new RMApi.RMNotificationListener() {
            @Override
            public void onReceiveNotification() {
            }

            @Override
            public void onFriendAvatarUpdate() {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onVideoImageUpdate() {
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing the listener on pause stops avatar callbacks to a screen that is not in front.
        RMApi.GetApi().setNotificationListener(null);
    }
}
