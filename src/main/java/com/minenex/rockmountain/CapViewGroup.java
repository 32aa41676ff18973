/*
 * Custom FrameLayout that inflates the item_cap layout into itself and shows an RMCap's code in
 * its text view. Every constructor inflates first and then looks up textView1, because the lookup
 * can only find that view after inflation.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.minenex.rockmountain.api.RMCap;

public class CapViewGroup extends FrameLayout
{
    TextView text;

	public CapViewGroup(Context context) {
		super(context);

		initInflate();
		initInstance();
	}

	public CapViewGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initInflate();
		initInstance();
	}

	public CapViewGroup(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		initInflate();
		initInstance();
	}

	public CapViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) 
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		initInflate();
		initInstance();
	}

	public void initInflate() {
		inflate(getContext(), R.layout.item_cap, this);
	}

	public void initInstance() {
        text  = findViewById(R.id.textView1);
	}

	/**
	 * data must be non-null, and only its code field is shown.
	 */
	public void setData(RMCap data) { text.setText(data.code); }
}
