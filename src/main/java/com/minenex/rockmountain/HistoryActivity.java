/*
 * Shows the cap codes held in RMApi's shared m_caps list and refreshes them from the server with
 * get_caps when the screen is built. The adapter reads m_caps on every call instead of keeping a
 * copy, so a single notifyDataSetChanged after the request is enough to show the new list. Each of
 * the three page buttons ends the screen with RESULT_OK and its index as page_id.
 */
package com.minenex.rockmountain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.api.RMApi;

/**
 * The user's point history: the cap codes redeemed. A page button returns its page_id to
 * CollectPointActivity; back returns nothing.
 */
public class HistoryActivity extends AppCompatActivity {

    /**
     * Holds no data of its own; the count and the rows come from m_caps at the moment of each
     * call.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return RMApi.GetApi().m_caps.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CapViewGroup view = convertView != null ? (CapViewGroup) convertView : new CapViewGroup(parent.getContext());
            view.setData(RMApi.GetApi().m_caps.get(position));
            return view;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        initInstance();
    }

    private void initInstance() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The array order sets page_id: collect point is 0, gacha is 1 and redeem is 2.
        int[] pages = {R.id.btn_collectpoint, R.id.btn_gacha, R.id.btn_redeem};
        for (int i = 0; i < pages.length; i++) {
            // A final copy of the loop index for the click listener to capture.
            final int page_id = i;
            findViewById(pages[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("page_id", page_id);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
        RMApi.GetApi().get_caps(new RMApi.RMEventEventListener() {
            @Override
            public void ReceiveFinish(RMApi.RMEvent e) {
                adapter.notifyDataSetChanged();
            }

            // On failure the list keeps whatever m_caps already held.
            @Override
            public void ReceiveFailed(RMApi.RMEvent e) {
            }
        });
    }
}
