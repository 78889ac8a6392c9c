/*
 * Drives the example browser activity in Robolectric against a stub server and checks that the bar
 * next to the WebView appears when a checkout page's fields get mapped, and is hidden when nothing
 * maps. setUp starts the stub hosts, registers the example developer keys, opens the activity on
 * the example page, enlarges the window, gives it focus, plants a focused child view in the
 * WebView and reports the page as finished. Each test then has the page report its fields, which
 * starts a mapping request service. answerMappingRequest runs that service by hand, and the test
 * waits for the bar's visibility to change.
 */
package com.quatalor.browsersdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.quatalor.example.ExampleBrowserActivity;
import com.quatalor.example.ExamplePage;
import com.quatalor.service.MappingRequestService;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutofillPromptTest {

    private StubServer server;
    private WebView webView;
    private View bar;

    @Before
    public void setUp() throws Exception {
        server = StubHosts.start();
        server.getApi().addDeveloper(ExampleBrowserActivity.DEV_KEY, ExampleBrowserActivity.SECRET_KEY);
        ActivityController<ExampleBrowserActivity> controller = Robolectric.buildActivity(ExampleBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(ExamplePage.URL))).setup();
        ExampleBrowserActivity host = controller.get();
        webView = host.getWebView();
        // The bar is taken as the second child of the WebView's parent, so this depends on the
        // child order of the example activity's layout.
        bar = ((ViewGroup) webView.getParent()).getChildAt(1);
        // The keyboard covers the lower half of the window.
        host.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, host.getWindow().getDecorView().getHeight() * 2);
        // Robolectric's setup() does not deliver window focus, so the controller reports it before
        // any view inside asks for focus.
        controller.windowFocusChanged(true);
        // Robolectric's WebView takes no focus itself: a focused view inside it stands for the
        // page's focused input.
        View input = new View(host);
        input.setFocusableInTouchMode(true);
        webView.addView(input, 100, 40);
        // Runs the posted layout work so the new input is attached and laid out before it requests
        // focus.
        shadowOf(Looper.getMainLooper()).idle();
        input.requestFocus();
        // Robolectric's WebView loads no page, so the page-finished callback is called by hand;
        // idling 200 ms lets delayed work that the callback posted run.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, ExamplePage.URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        FreshProcess.start();
    }

    /**
     * Idles the looper so the page's field check can start its service, then asserts that the next
     * started service intent carries the mapping-request action. Robolectric only records started
     * services, so the intent is built into the service and onStartCommand is run once with start
     * id 1.
     */
    private void answerMappingRequest() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.quatalor.service.MappingRequestService", request.getAction());
        Robolectric.buildService(MappingRequestService.class, request).create().startCommand(0, 1);
    }

    @Test
    public void aPageWithEmailNameAndAddressFieldsGetsTheAutofillBar() throws Exception {
        ExamplePage.checkout(webView).checkFields();
        answerMappingRequest();

        // Await.until polls the condition instead of asserting once, since the bar changes only
        // after the mapping answer is handled.
        Await.until("the autofill bar", () -> bar.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPageWhoseFieldsMapToNothingHidesTheBar() throws Exception {
        new ExamplePage(webView).field("coupon", "Coupon", "text").checkFields();
        // A forced layout pass and idle show that the bar is still visible before the mapping
        // answer, so the later GONE comes from that answer and not from the page load alone.
        bar.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        answerMappingRequest();

        Await.until("the autofill bar gone", () -> bar.getVisibility() == View.GONE);
    }
}
