/*
 * Checks that Fillr.onActivityResult accepts only its own fill request code. For an approved fill,
 * it evaluates a populate call in the tracked WebView with the mappings and payload as
 * single-quoted JavaScript strings, an apostrophe in a value escaped.
 */
package com.quatalor.browsersdk;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.quatalor.browsersdk.model.FillrBrowserProperties;
import com.quatalor.testsupport.FreshProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FillrTest {

    @After
    public void tearDown() throws Exception {
        FreshProcess.start();
    }

    @Test
    public void anApostropheInAValueReachesThePageEscaped() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WebView webView = new WebView(activity);
        Fillr fillr = Fillr.getInstance();
        fillr.init(activity, "browser-key", "browser-secret", new FillrBrowserProperties("Browser", "Autofill"));
        fillr.trackWebView(webView);
        // The payload maps one profile key to a value containing an apostrophe, and the mappings
        // tie page field pop_id 0 to that key.
        Intent approved = new Intent()
                .putExtra("com.quatalor.payload", "{\"PersonalDetails.LastName\":\"O'Neill\"}")
                .putExtra("com.quatalor.mappings", "{\"fields\":[{\"pop_id\":0,\"params\":[\"PersonalDetails.LastName\"]}]}");

        // A request code one above FILL_REQUEST_CODE returns false, telling the caller that the
        // result is not the SDK's.
        assertFalse(fillr.onActivityResult(Fillr.FILL_REQUEST_CODE + 1, Activity.RESULT_OK, approved));
        assertTrue(fillr.onActivityResult(Fillr.FILL_REQUEST_CODE, Activity.RESULT_OK, approved));
        // In the expected script, O'Neill becomes O\'Neill, so the quote cannot end the
        // single-quoted argument; the mappings hold no quote and pass through unchanged.
        assertEquals("PopWidgetInterface.populate('{\"fields\":[{\"pop_id\":0,\"params\":[\"PersonalDetails.LastName\"]}]}', "
                + "'{\"PersonalDetails.LastName\":\"O\\'Neill\"}');", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
