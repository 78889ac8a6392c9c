package com.quatalor.testsupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.quatalor.R;
import com.quatalor.core.MainActivity;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.utilities.PrivacyPolicyDialog;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.ProfileManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app's screens as a user would: starts the screens the app asks for, types PINs,
 * clicks dialog buttons and finds views.
 */
public final class Screens {

    private static final int[] KEYS = {R.id.keypadButton0, R.id.keypadButton1, R.id.keypadButton2, R.id.keypadButton3,
            R.id.keypadButton4, R.id.keypadButton5, R.id.keypadButton6, R.id.keypadButton7, R.id.keypadButton8,
            R.id.keypadButton9};

    private Screens() {
    }

    /** Lets posted work and animations run, for the given seconds of app time. */
    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle(1);
        return activity;
    }

    public static <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, null);
    }

    /** Starts the screen that from asked for, which must be of the given class. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
        }
        return start(expected, intent);
    }

    public static void typePin(Activity activity, String pin) {
        typeKeys(activity.getWindow().getDecorView(), pin);
        idle(2);
    }

    /** Clicks the keypad key of each digit of the PIN, on the keypad under root; does not wait. */
    public static void typeKeys(View root, String pin) {
        for (char digit : pin.toCharArray()) {
            root.findViewById(KEYS[digit - '0']).performClick();
        }
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceName(id));
        }
        view.performClick();
        idle(1);
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert dialog in front. */
    public static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(1);
    }

    /** The first view, depth first from view itself, that passes the test; null if none does. */
    public static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A user who accepted the policy, signed up and chose this PIN, as sign-up and PinActivity
     * leave them; the main screen starts unlocked.
     */
    public static ProfileStore signedUpUser(Context context, String first, String last, String email, String pin) {
        PrivacyPolicyDialog.markedPrivacyPolicyAsRead(context);
        AppPreferenceStore preferences = new AppPreferenceStore(context);
        preferences.markSignUpCompleted(true);
        preferences.storePasscodePrefs(true);
        preferences.storeSchemaLanguage(context.getString(R.string.schema_language));
        ProfileStore profileStore = ProfileStore_.getInstance_(context);
        profileStore.passcode = pin;
        profileStore.setData("PersonalDetails.FirstName", first);
        profileStore.setData("PersonalDetails.LastName", last);
        GeneralUtilities.storeSignUpEmailAddress(context, email, new ProfileManager(profileStore), profileStore);
        profileStore.store();
        profileStore.load();
        MainActivity.isInBackground = false;
        MainActivity.launchedInAppActivity = false;
        MainActivity.inBackgroundTime = -1;
        return profileStore;
    }
}
