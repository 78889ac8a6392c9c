/*
 * Gives profile adapters validation of input fields as the user types. The textValidation watcher
 * restarts a 500 ms timer on every change. When the timer fires, validateEditText reads the
 * field's HelperElement tag and either checks an email address or saves the detected card type and
 * asks the subclass to refresh through updateCreditCardView. An email check tests the format
 * first, then starts a domain lookup. The class also builds the dialog shown when connectivity is
 * lost during address lookup.
 */
package com.quatalor.browsersdk.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;
import com.quatalor.core.utilities.EmailDomainValidator;
import com.quatalor.core.validator.CreditcardTypeValidator;
import com.quatalor.core.validator.ValidationRule;
import com.quatalor.profile.adapter.HelperElement;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Timer;
import java.util.TimerTask;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;

/**
 * This is the common APIs that all our adapters can use.
 */
public abstract class FillrBaseAdapter {

	protected EditText currentEditingTextView = null;
	protected Activity mActivity = null;
	protected OnTextChangeListener textChangeListener = null;
	/**
	 * Only the newest timer is kept, and each change cancels the old one, so validation runs 500
	 * ms after the last keystroke.
	 */
	protected Timer validationTimer = null;

	protected TextWatcher textValidation = new TextWatcher() {

		@Override
		public void afterTextChanged(final Editable editingText) {

			// Resets the label to the secondary color, the one AdapterPlumbing uses when there is
			// no error.
			if (editingText.length() > 0 && currentEditingTextView instanceof MaterialEditText) {
				MaterialEditText currEditText = (MaterialEditText)currentEditingTextView;
				currEditText.setFloatingLabelTextColor(mActivity.getResources()
						.getColor(R.color.com_quatalor_txt_color_secondary));
			}

			// Validate only once the user has stopped typing for a moment
			if(validationTimer != null) {
				validationTimer.cancel();
			}
			final Timer timer = new Timer();
			validationTimer = timer;
			// The task runs on the Timer's own thread, not the UI thread, so any view change it
			// makes must be posted to the UI thread. It reads currentEditingTextView when it
			// fires, which may by then be a different field. Its timer then ends its thread.
			validationTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					validateEditText(currentEditingTextView, editingText);
					timer.cancel();
				}
			}, 500);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};


    /**
     * Fields without a HelperElement tag are ignored. Email elements are checked before card
     * numbers. This runs on the timer thread.
     */
    protected void validateEditText(EditText editText, Editable editable) {
        if (editText != null && editText.getTag() instanceof HelperElement) {
            HelperElement viewArgs = (HelperElement) editText.getTag();
            if (validateEmailText(viewArgs)) {
                performEmailValidation(editText, editable);
            } else if (creditCardNumber(viewArgs)) {
                checkNumValidity(editText, viewArgs, editable.toString());
            }
        }
    }

    private void checkNumValidity(EditText editText, HelperElement viewArgs, String value) {
        // A value of 1 to 19 characters is saved only when it is all digits, so "4111 1111" is
        // skipped. An empty or longer value is saved as is.
        if (value != null && value.length() > 0 && value.length() < 20) {
            if(value.matches("^[0-9]+$")) {
                storeCreditCardType(editText, viewArgs, value);
            }
        } else {
            storeCreditCardType(editText, viewArgs, value);
        }
    }

    private void storeCreditCardType(EditText editText, HelperElement viewArgs, String value) {
        Context context = editText.getContext();
        String creditCardType = CreditcardTypeValidator.getCreditcardType(value);
        /**
         * The ".Type" leaf of the group holds the detected credit card type.
         */
        Element creditNameTypeElement = Element.findLeafElementWithSuffix(viewArgs.getGroupElement(),
                ".Type");
        // Without a ".Type" leaf nothing is saved or refreshed. A null type is written as an empty
        // string and persisted by store() before the view refresh.
        if (creditNameTypeElement != null) {
            ProfileStore profileStore = ProfileStore_.getInstance_(context);
            profileStore.setData(creditNameTypeElement.getPathKey(), creditCardType == null ? "" : creditCardType);
            profileStore.store();
            updateCreditCardView(viewArgs.getGroupPos(), -1, value);
        }
    }

    /**
     * Called on the validation timer's thread with the group position, -1 and the raw number, so
     * any view work must be posted to the UI thread.
     */
    public abstract void updateCreditCardView(int position, int index, String value);

    private boolean creditCardNumber(HelperElement viewArgs) {
        boolean isCreditCard = false;
        if (viewArgs != null) {
            Element element = viewArgs.getElement();
            if (element != null) {
                isCreditCard = element.isCreditcardNumber();
            }
        }
        return isCreditCard;
    }

    /**
     * Holds the running domain lookup; its callbacks set it back to null.
     */
    EmailDomainValidator validationTask;

	private void performEmailValidation(EditText currentView, Editable editingText) {

		String value = editingText.toString();
		// Values of two characters or fewer are not checked. A badly formed address gets an error
		// at once, posted to the UI thread.
		if (value != null && value.length() > 2 && !ValidationRule.isEmailValid(value)) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentView.setError(mActivity.getString(R.string.invalid_email_address));
				}
			});

		} else if (value != null && value.length() > 2) {
			// A pending lookup for an earlier value is cancelled before the new one starts.
			if (validationTask != null) {
				validationTask.cancel(true);
			}
			validationTask = new EmailDomainValidator(mActivity);
			validationTask.validatorListener = new EmailDomainValidator.EmailDomainValidatorListener() {
				@Override
				public void requestSucceeded(Boolean result) {
					// Only a false result marks the field; a failed request leaves it unmarked.
					if (result == false && currentView != null) {
						currentView.setError(mActivity.getString(R.string.invalid_email_address));
					}
					validationTask = null;
				}

				@Override
				public void requestFailed() {
					validationTask = null;
				}
			};
			validationTask.execute(value);
		}
	}

	/**
	 * Listener notified when the user starts and finishes editing input fields.
	 */

	public interface OnTextChangeListener {

		public void onUserEditingStarted();

		public void onUserEditingFinished();

	}

	/**
	 * Replaces any earlier listener; null clears it.
	 */
	public void setTextChangeListener(OnTextChangeListener listener) {

		textChangeListener = listener;

	}
	
	private boolean validateEmailText(HelperElement viewArgs) {
		return viewArgs.getElement() != null && viewArgs.getElement().isEmail();
	}

    /**
     * The dialog cannot be cancelled, so OK is the only way out. OK passes the element to the
     * hosting fragment for manual entry when a fragment is given.
     */
    public AlertDialog createBadConnectivityDuringAddressLookupDialog(Context context, final Element childElement, final FillrBaseUIEventListener hostingFragment) {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.fillr_lost_internet_during_google_address_lookup)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hostingFragment != null) {
                            hostingFragment.onManualEntry(childElement);
                        }
                    }
                }).setCancelable(false)
                .create();
    }
}
