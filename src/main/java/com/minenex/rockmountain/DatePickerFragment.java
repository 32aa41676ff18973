/*
 * Dialog fragment opening a date picker set to today's date, with the hosting activity receiving
 * the chosen date. The cast throws ClassCastException unless that activity implements
 * DatePickerDialog.OnDateSetListener.
 */
package com.minenex.rockmountain;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar c = Calendar.getInstance();
		
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		return new DatePickerDialog(
				getActivity(), 
				(DatePickerDialog.OnDateSetListener)getActivity(),
				year, 
				month,
				day);
	}
}
