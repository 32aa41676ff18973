package com.minenex.rockmountain;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMReward;

import java.util.ArrayList;

/**
 * Rows of rewards with name, price and stock; a row's button reports its data index. A reward the
 * user has already redeemed shows so and its button is off.
 */
abstract class PointAdapter extends BaseAdapter {

    private ArrayList<RMReward> data = new ArrayList<>();
    /**
     * The label for the button of a reward the user has not yet redeemed.
     */
    private final String action;

    PointAdapter(String action) {
        this.action = action;
    }

    /** Called with the data index of the row whose button was tapped. */
    abstract void onPick(int idx);

    /**
     * Keeps the given list itself instead of a copy.
     */
    public void setData(ArrayList<RMReward> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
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
        View row = convertView != null ? convertView : View.inflate(parent.getContext(), R.layout.item_point, null);
        RMReward reward = data.get(position);
        // Redeemed status is read from the current user on every draw, so notifyDataSetChanged
        // after a user refresh updates the buttons.
        boolean redeemed = RMApi.GetApi().m_user.isRedeemReward(reward.id);

        ((TextView) row.findViewById(R.id.text_name)).setText(reward.name);
        ((TextView) row.findViewById(R.id.text_price)).setText(reward.price + " คะแนน");
        ((TextView) row.findViewById(R.id.text_stock)).setText(reward.availability > 0 ? "เหลือ " + reward.availability : "หมดแล้ว");

        // Stock only changes the label. A reward at 0 or below still has its button on unless it
        // is already redeemed.
        Button btn = row.findViewById(R.id.btn);
        btn.setText(redeemed ? "ใช้สิทธิ์แล้ว" : action);
        btn.setEnabled(!redeemed);
        // The tag is reset on every draw, so a recycled button reports the row it now shows.
        btn.setTag(position);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPick((Integer) v.getTag());
            }
        });
        return row;
    }
}
