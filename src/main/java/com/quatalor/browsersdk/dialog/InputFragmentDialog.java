/*
 * Builds one of four dialogs from the fragment arguments "element", "elementtype" and
 * "elementvalue": a date picker, a month-and-year pair of number pickers, a single-choice list, or
 * a plain text box when the type is missing or of any other kind. Each confirmed choice passes
 * through deliver, which writes it to the profile at the element's path key, stores the profile
 * and then reports it to the target fragment if one is set; cancelling delivers nothing.
 */
package com.quatalor.browsersdk.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.CalendarConverter;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;

/**
 * Picks the value of a field that is not typed in place: a date, a month and year, or one of a
 * list. The value goes into the profile and back to the target fragment as "element.value" and
 * "element.key".
 */
public class InputFragmentDialog extends DialogFragment {

    private Element mElement;
    private String mValue;

    public InputFragmentDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mElement = (Element) getArguments().getSerializable("element");
        ElementType type = (ElementType) getArguments().getSerializable("elementtype");
        mValue = getArguments().getString("elementvalue");
        // A missing type falls back to the text box; the LIST branch can dereference type because
        // kind then came from it.
        ElementType.Type kind = type == null ? ElementType.Type.TEXT : type.type;
        switch (kind) {
            case DATE:
                return dateDialog();
            case MONTHYEAR:
                return monthYearDialog();
            case LIST:
                return listDialog(type.getListItems());
            default:
                return textDialog();
        }
    }

    private Dialog dateDialog() {
        Calendar date = CalendarConverter.from(mValue);
        // An unparsable or absent stored value opens the picker on today.
        if (date == null) {
            date = Calendar.getInstance();
        }
        return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months are zero-based, hence month + 1: day 7 in month index 0 gives
                // "07-01-" followed by the four-digit year.
                deliver(String.format(Locale.US, "%02d-%02d-%04d", day, month + 1, year));
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    private Dialog monthYearDialog() {
        Calendar value = CalendarConverter.fromMonthYear(mValue);
        Calendar now = Calendar.getInstance();
        // Starts on the stored month if it parses, otherwise on the current one; Calendar months
        // are zero-based, hence the + 1.
        final NumberPicker month = picker(1, 12, value != null ? value.get(Calendar.MONTH) + 1 : now.get(Calendar.MONTH) + 1);
        // Years run from a century back to twenty years ahead of the current year.
        final NumberPicker year = picker(now.get(Calendar.YEAR) - 100, now.get(Calendar.YEAR) + 20,
                value != null ? value.get(Calendar.YEAR) : now.get(Calendar.YEAR));
        LinearLayout pickers = new LinearLayout(getActivity());
        pickers.addView(month);
        pickers.addView(year);
        return new AlertDialog.Builder(getActivity())
                .setTitle(mElement.getDisplayName())
                .setView(pickers)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Month 3 becomes "03-" followed by the year padded to four digits.
                        deliver(String.format(Locale.US, "%02d-%04d", month.getValue(), year.getValue()));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private NumberPicker picker(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getActivity());
        // The range is set before the value so the value is placed within the intended bounds.
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }

    private Dialog listDialog(final String[] items) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(mElement.getDisplayName())
                .setSingleChoiceItems(items, Arrays.asList(items).indexOf(mValue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap both delivers and closes; lists have no OK step.
                        deliver(items[which]);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private Dialog textDialog() {
        final EditText text = new EditText(getActivity());
        text.setText(mValue);
        return new AlertDialog.Builder(getActivity())
                .setTitle(mElement.getDisplayName())
                .setView(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delivers whatever is in the box, an empty string included.
                        deliver(text.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Stored here as well, since the list does not store composite values such as dates itself.
     */
    private void deliver(String value) {
        String pathKey = mElement.getPathKey();
        ProfileStore profileStore = ProfileStore_.getInstance_(getActivity());
        // Written and stored before the target hears of it, so the profile already holds the value
        // when onActivityResult runs.
        profileStore.setData(pathKey, value);
        profileStore.store();
        Fragment target = getTargetFragment();
        // Without a target fragment the value only reaches the profile.
        if (target != null) {
            Intent data = new Intent();
            data.putExtra("element.value", value);
            data.putExtra("element.key", pathKey);
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }
}
