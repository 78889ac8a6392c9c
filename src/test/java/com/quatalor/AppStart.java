/*
 * Launches the app's launcher activity under Robolectric with native graphics on a 360x640dp xhdpi
 * screen, then keeps starting whichever activity the current front one asked for, until none is
 * pending. It then gathers the shown texts from the front window and, when the latest dialog is
 * still showing, from that dialog too. Both are drawn into one bitmap that is saved as a PNG. The
 * stub server is started first and stopped in finally, so a failing step does not leave it
 * running. The result is printed and nothing is asserted.
 */
package com.quatalor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quatalor.stubserver.StubServer;
import com.quatalor.testsupport.Screens;
import com.quatalor.testsupport.StubHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would, with the stub server up, follows the screens it opens
 * by itself, and shows the one in front: its activity, its visible texts and a screenshot in
 * target/app-start.png. Run with: mvn -B test -Dtest=AppStart (the normal test run skips it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void startTheApp() throws Exception {
        // Started before the launch intent is resolved, so it is already up when the first screen
        // starts; the finally block stops it whatever the outcome.
        StubServer server = StubHosts.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // This is the launch intent a launcher would use for this package. Without a launcher
            // activity it would be null, and start would then fail on getComponent.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity front = start(intent);
            // Follows the chain of screens: if the launcher screen starts A and A starts nothing,
            // front ends as A after two start calls.
            for (Intent next; (next = shadowOf(front).getNextStartedActivity()) != null; ) {
                front = start(next);
            }
            // Only the most recent dialog counts, and only while it is showing; a dismissed one
            // leaves dialogView null, so neither the texts nor the screenshot include it.
            Dialog dialog = ShadowDialog.getLatestDialog();
            View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;

            List<String> texts = new ArrayList<>();
            // The front window's texts come first and the dialog's after, which is also the order
            // they are printed in.
            collectTexts(front.getWindow().getDecorView(), texts);
            if (dialogView != null) {
                collectTexts(dialogView, texts);
            }
            File png = new File("target/app-start.png");
            screenshot(front.getWindow().getDecorView(), dialogView, png);

            StringBuilder out = new StringBuilder("\n=== The app's screen in front ===\n");
            out.append("Activity: ").append(front.getClass().getName()).append('\n');
            if (dialogView != null) {
                out.append("Dialog in front of it: yes\n");
            }
            out.append("Visible texts:\n");
            for (String text : texts) {
                out.append("  ").append(text).append('\n');
            }
            out.append("Screenshot: ").append(png.getAbsolutePath()).append('\n');
            System.out.println(out);
        } finally {
            server.stop();
        }
    }

    /** Starts the screen the intent names; with the second Screens.start waits, it runs 10 seconds of app time. */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The class named by the intent's component is loaded by reflection. asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Screens.start(activityClass, intent);
        Screens.idle(9);
        return activity;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Skips hidden subtrees entirely. isShown is false when this view or any ancestor is not
        // visible, so the children of a gone layout are never visited.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Non-empty text wins. An empty EditText contributes its hint in brackets instead, so
            // an empty field hinted Email yields "[Email]", and an empty plain TextView adds
            // nothing.
            if (text.length() > 0) {
                texts.add(text.toString());
            } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
                texts.add("[" + ((EditText) view).getHint() + "]");
            }
        }
        // Visits children depth-first in child order, so texts follow the layout's drawing order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void screenshot(View screen, View dialog, File png) throws Exception {
        // The bitmap takes the screen's laid-out size; a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            // Dims the screen with half-opaque black (alpha 128 of 255), then centres the dialog.
            // A 300x200 dialog on a 720x1280 screen is drawn at (210, 540), and restore undoes the
            // translate.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        // Creates target/ when it is absent; the result of mkdirs is not checked, so a failure
        // only shows when the stream opens.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
