/*
 * Drives a four-digit PIN keypad inside a dialog. Digit buttons fill a char buffer one slot at a
 * time, the back button clears slots, and four text views mirror the buffer as bullets or blanks.
 * The ten digit buttons share this class's onClick, while the back button has its own listener.
 * When a digit lands in the last slot, the whole buffer is handed to PinEntryDialogListener
 * together with the dialog, and the listener decides what happens next.
 */
package com.quatalor.sync.helper;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.core.R;

public class PinEntryDialogHelper implements View.OnClickListener {

    private PinEntryDialogListener listener;
    private DialogInterface dialog;

    private char mPasscode[] = new char[4];
    /**
     * Slot the next digit goes into; it climbs from 0 to 3 and stays at 3 once the fourth digit is
     * entered.
     */
    private int mPasscodeIndex = 0;

    private TextView passcodeKey1 = null;
    private TextView passcodeKey2 = null;
    private TextView passcodeKey3 = null;
    private TextView passcodeKey4 = null;

    private View.OnClickListener onKeypadBackButton = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Steps back one slot and blanks it. The fourth digit stays at index 3, so a filled
            // slot 3 is blanked in place. At index 0 it only clears slot 0, so the index never
            // goes negative.
            if (mPasscodeIndex >= 0 && mPasscodeIndex <= mPasscode.length) {
                // Example: after "12" the index is 2 and slot 2 is blank, so the index drops to 1
                // and slot 1 is cleared; a second press clears slot 0; a third leaves the index at
                // 0.
                if (mPasscodeIndex > 0 && String.valueOf(mPasscode[mPasscodeIndex]).trim().length() == 0) {
                    mPasscodeIndex--;
                }
                mPasscode[mPasscodeIndex] = ' ';
            }

            updatePasscodeView();
        }
    };

    public PinEntryDialogHelper(View dialogView, PinEntryDialogListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;

        // Each of the four glyph views holds its own child with id txtPinEntry, so each lookup is
        // scoped to one glyph rather than to the whole dialog view.
        View pinCode1 = dialogView.findViewById(R.id.pin_glyph1);
        View pinCode2 = dialogView.findViewById(R.id.pin_glyph2);
        View pinCode3 = dialogView.findViewById(R.id.pin_glyph3);
        View pinCode4 = dialogView.findViewById(R.id.pin_glyph4);

        passcodeKey1 = (TextView) pinCode1.findViewById(R.id.txtPinEntry);
        passcodeKey2 = (TextView) pinCode2.findViewById(R.id.txtPinEntry);
        passcodeKey3 = (TextView) pinCode3.findViewById(R.id.txtPinEntry);
        passcodeKey4 = (TextView) pinCode4.findViewById(R.id.txtPinEntry);

        setPinClickListeners(dialogView);
    }

    private void setPinClickListeners(View view) {

        view.findViewById(R.id.keypadButton1).setOnClickListener(this);
        view.findViewById(R.id.keypadButton2).setOnClickListener(this);
        view.findViewById(R.id.keypadButton3).setOnClickListener(this);

        view.findViewById(R.id.keypadButton4).setOnClickListener(this);
        view.findViewById(R.id.keypadButton5).setOnClickListener(this);
        view.findViewById(R.id.keypadButton6).setOnClickListener(this);

        view.findViewById(R.id.keypadButton7).setOnClickListener(this);
        view.findViewById(R.id.keypadButton8).setOnClickListener(this);
        view.findViewById(R.id.keypadButton9).setOnClickListener(this);

        view.findViewById(R.id.keypadButton0).setOnClickListener(this);

        view.findViewById(R.id.keypadButtonBack).setOnClickListener(onKeypadBackButton);
    }

    public void keypadBackButtonClick(View v) {
        keypadBackButtonClick();
    }

    /**
     * Runs the same steps as the onKeypadBackButton listener, for callers that trigger a back
     * press directly.
     */
    public void keypadBackButtonClick() {
        if (mPasscodeIndex >= 0 && mPasscodeIndex <= mPasscode.length) {
            if (mPasscodeIndex > 0 && String.valueOf(mPasscode[mPasscodeIndex]).trim().length() == 0) {
                mPasscodeIndex--;
            }
            mPasscode[mPasscodeIndex] = ' ';
        }

        updatePasscodeView();
    }

    public void updatePasscodeView() {
        String key1 = String.valueOf(mPasscode[0]);
        String key2 = String.valueOf(mPasscode[1]);
        String key3 = String.valueOf(mPasscode[2]);
        String key4 = String.valueOf(mPasscode[3]);

        // Only whether a slot is blank matters here; the digit itself is never shown, only a
        // bullet.
        passcodeKey1.setText(key1.trim().length() == 0 ? " " :
                        "\u2022");
        passcodeKey2.setText(key2.trim().length() == 0 ? " " :
                        "\u2022");
        passcodeKey3.setText(key3.trim().length() == 0 ? " " :
                        "\u2022");
        passcodeKey4.setText(key4.trim().length() == 0 ? " " :
                        "\u2022");
    }

    @Override
    public void onClick(View v) {
        // A keypad button is handled only when it is a LinearLayout whose first child is its
        // label; the label's first character becomes the digit, so a key labelled "7" stores '7'.
        if (v instanceof LinearLayout) {
            TextView text = (TextView) ((LinearLayout) v).getChildAt(0);

            if (text == null) {
                return;
            }

            if (mPasscodeIndex >= 0 && mPasscodeIndex < mPasscode.length) {
                char clickedChar = text.getText().toString().toCharArray()[0];

                mPasscode[mPasscodeIndex] = clickedChar;

                updatePasscodeView();

                // At the last slot the index is not advanced, so another digit press overwrites
                // slot 3 and notifies the listener again with the new PIN.
                if (mPasscodeIndex >= 3) {
                    listener.onPinEntered(new String(mPasscode), dialog);
                } else {
                    mPasscodeIndex++;
                }
            }
        }
    }

    public interface PinEntryDialogListener {
        public void onPinEntered(String passcode, DialogInterface dialog);
    }
}
