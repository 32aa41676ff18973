/*
 * Shows the activity_live1 layout; initInstance sets up nothing further.
 */
package com.minenex.rockmountain;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Live1Activity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live1);
        initInstance();
    }

    private void initInstance() {

    }
}
