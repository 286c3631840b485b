/*
 * Builds a DatePickerDialog preset to a Calendar taken from the fragment arguments. The host
 * activity gets the chosen date, because it is passed in as the dialog's OnDateSetListener.
 */
package com.meldarix.app.client.property.activity.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * A date picker opened at the Calendar argument; the host activity receives onDateSet.
 */
public class DatePickerDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is shown, with a Calendar stored under
        // Calendar's class name as the key.
        Calendar c = (Calendar) getArguments().getSerializable(Calendar.class.getName());
        // The cast fails if the host activity does not implement OnDateSetListener. Calendar.MONTH
        // is zero-based, which is what DatePickerDialog expects.
        return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }
}
