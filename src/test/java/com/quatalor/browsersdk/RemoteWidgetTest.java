/*
 * Checks that, with WidgetSource.REMOTE, the SDK downloads its widget script from the stub server
 * and injects it into the page after the page finishes. The test sets a FillrWebViewClient,
 * initialises the Fillr singleton with the remote source, tracks the WebView and loads a URL.
 * Robolectric runs no page, so the test calls onPageFinished itself. It then waits until the
 * widget reports that it is available, and checks that the last evaluated script defines
 * PopWidgetInterface.
 */
package com.quatalor.browsersdk;

import android.app.Activity;
import android.webkit.WebView;

import com.quatalor.browsersdk.model.FillrBrowserProperties;
import com.quatalor.browsersdk.model.FillrWebViewClient;
import com.quatalor.stubserver.StubServer;
import com.quatalor.testsupport.Await;
import com.quatalor.testsupport.FreshProcess;
import com.quatalor.testsupport.StubHosts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteWidgetTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubHosts.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        FreshProcess.start();
    }

    @Test
    public void aRemoteWidgetIsDownloadedAndInjectedIntoTheLoadedPage() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new FillrWebViewClient());
        Fillr fillr = Fillr.getInstance();
        fillr.init(activity, "remote-browser-key", "remote-secret", new FillrBrowserProperties("Browser", "Autofill",
                R.drawable.com_quatalor_icon_keyboard_sdk, R.color.com_quatalor_toolbar_autofill_text_color,
                FillrAuthenticationStore.WidgetSource.REMOTE));
        fillr.trackWebView(webView);
        webView.loadUrl("https://shop.example/checkout");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://shop.example/checkout");

        // Polls widgetAvailable, as the download does not finish within onPageFinished.
        Await.until("the widget downloaded", () -> fillr.getFillrWidget().widgetAvailable());
        // Only the last evaluated script is checked, so the widget injection must be the final
        // evaluation once the widget is available.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("w.PopWidgetInterface = {"));
    }
}
