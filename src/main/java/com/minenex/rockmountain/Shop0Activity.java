package com.minenex.rockmountain;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The shop screen; the home screen keeps its button hidden and no shop stands behind it.
 */
public class Shop0Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop0);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving returns to whatever screen started this one; the shop has no state of
                // its own to save.
                finish();
            }
        });
    }
}
