/*
 * Screen showing the activity_collectpoint2 layout, where the caller decides through the boolean
 * extra show_text whether text1 appears, and the finish button closes the screen.
 */
package com.minenex.rockmountain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CollectPoint2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collectpoint2);

        initInstance();
    }

    private void initInstance() {
        Intent intent = getIntent();
        boolean bShowText = intent.getBooleanExtra("show_text", false);

        TextView tv = findViewById(R.id.text1);
        // Without the extra the text stays hidden, and INVISIBLE keeps its space in the layout,
        // unlike GONE.
        tv.setVisibility(bShowText ? View.VISIBLE : View.INVISIBLE);


        Button buttonFinish = findViewById(R.id.btn_finish);
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
