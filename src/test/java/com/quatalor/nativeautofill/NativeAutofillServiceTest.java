/*
 * Exercises the native autofill service under Robolectric by building AssistStructures from two
 * test screens that are labelled as another package, then passing them to the service as the
 * system would. The fill and save callbacks are dynamic proxies over the system's binder
 * interfaces; they record what the service answers. The system autofill manager is swapped by
 * reflection to control whether the service counts as enabled. Each test starts from a reset
 * process with a local API host that knows the app's developer key, and with profile setup already
 * started. The static fields of SignInActivity must be set before its structure is built, because
 * its onCreate reads them.
 */
package com.quatalor.nativeautofill;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.view.autofill.IAutoFillManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.android.internal.os.IResultReceiver;
import com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.PrivacyPolicyDialog;
import com.quatalor.embedded.profile.UserGeneratedProfile;
import com.quatalor.nativeautofill.model.FilledAutofillFieldCollection;
import com.quatalor.service.CaptureFieldsMappingService;
import com.quatalor.stubserver.ApiStub;
import com.quatalor.stubserver.StubServer;
import com.quatalor.testsupport.Await;
import com.quatalor.testsupport.FreshProcess;
import com.quatalor.testsupport.StubHosts;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.ProfileManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeAutofillServiceTest {

    /**
     * The analytics endpoint on the local API host; the enable and disable test reads the events
     * this endpoint received.
     */
    private static final String EVENTS = ApiStub.API_HOST + "/analytics/events";

    private StubServer server;
    private Context context;

    /** A sign-in screen of another app; the user typed into the fields given values. */
    public static class SignInActivity extends Activity {
        /**
         * Read in onCreate, so each test sets these before building the screen; a null password
         * leaves the password field out of the form.
         */
        static String email;
        static String fullName;
        static String password;
        /**
         * When true, each field also reports HTML input info, as fields inside a web page do;
         * setUp resets it to false.
         */
        static boolean inPage;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout form = new LinearLayout(this);
            form.addView(field(View.AUTOFILL_HINT_EMAIL_ADDRESS, email));
            form.addView(field(View.AUTOFILL_HINT_NAME, fullName));
            if (password != null) {
                form.addView(field(View.AUTOFILL_HINT_PASSWORD, password));
            }
            setContentView(form);
        }

        private EditText field(String hint, String text) {
            // An anonymous subclass, so that the HTML info is added on top of the normal autofill
            // data the field reports.
            EditText field = new EditText(this) {
                @Override
                public void onProvideAutofillStructure(ViewStructure structure, int flags) {
                    super.onProvideAutofillStructure(structure, flags);
                    if (inPage) {
                        structure.setHtmlInfo(structure.newHtmlInfoBuilder("input").build());
                    }
                }
            };
            field.setAutofillHints(hint);
            // The typed text becomes the field's autofill value in the structure, which is what a
            // save request captures.
            field.setText(text);
            return field;
        }
    }

    /** A payment screen of another app: the card's expiry as "mm/yy" text and as a list of months. */
    public static class PaymentActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout form = new LinearLayout(this);
            // The hint text mm/yy is the format the service is expected to follow when it fills
            // this date field.
            EditText expiry = new EditText(this);
            expiry.setAutofillHints(View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DATE);
            expiry.setHint("mm/yy");
            form.addView(expiry);
            ArrayAdapter<String> months = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{"MM", "01", "07"});
            // The autofill options match the spinner items, so that a month value such as 07 can
            // be matched to an entry.
            months.setAutofillOptions(new SpannableString("MM"), new SpannableString("01"), new SpannableString("07"));
            Spinner month = new Spinner(this);
            month.setAutofillHints(View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_MONTH);
            month.setAdapter(months);
            form.addView(month);
            setContentView(form);
        }
    }

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        server = StubHosts.start();
        context = RuntimeEnvironment.getApplication();
        // Registers the app's developer key with the service's secret key on the API host before
        // the service makes any calls.
        server.getApi().addDeveloper(context.getString(com.quatalor.R.string.fillr_dev_key), FillrNativeAutofillService.SECRET_KEY);
        // Starts profile setup, so that a profile exists before any fill or save request arrives.
        new UserGeneratedProfile(context).startProfileSetup();
        SignInActivity.inPage = false;
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        FreshProcess.start();
    }

    @Test
    public void aFillRequestOffersTheApproveScreenWhoseResultFillsTheValues() throws Exception {
        // Marks the privacy policy as read and sign-up as complete, so the approve flow runs as it
        // would for a signed-up user.
        PrivacyPolicyDialog.markedPrivacyPolicyAsRead(context);
        new AppPreferenceStore(context).markSignUpCompleted(true);
        ProfileStore profile = ProfileStore_.getInstance_(context);
        profile.setData("PersonalDetails.FirstName", "Ann");
        profile.setData("PersonalDetails.LastName", "Smith");
        // The emails namespace is added to the profile first, so that the indexed address below
        // can be set.
        new ProfileManager(profile).addNamespaceToProfile(profile.getSchema().getElement("ContactDetails.Emails"), false);
        profile.setData("ContactDetails.Emails.Email[0].Address", "ann@example.com");
        profile.store();
        // Empty typed values and no password field make this a blank sign-in form to fill.
        SignInActivity.email = "";
        SignInActivity.fullName = "";
        SignInActivity.password = null;
        AssistStructure structure = structureOfAnotherApp(SignInActivity.class);
        FillrNativeAutofillService service = Robolectric.buildService(FillrNativeAutofillService.class).create().get();
        List<FillResponse> answers = new ArrayList<>();

        // 7 is the request id that fillRequest also uses; the proxy collects whatever response
        // reaches onSuccess.
        service.onFillRequest(fillRequest(structure), new CancellationSignal(), new FillCallback(answeredWith(answers), 7));
        Await.until("the answer", () -> !answers.isEmpty());
        // The response includes save info, and its first dataset covers the two fields with the
        // fixed text "mock data" until the user approves.
        assertNotNull(answers.get(0).getSaveInfo());
        Dataset offer = answers.get(0).getDatasets().get(0);
        assertEquals(2, offer.getFieldIds().size());
        assertEquals("mock data", offer.getFieldValues().get(0).getTextValue().toString());

        // Sending the dataset's authentication intent with the structure in its extra does what
        // the system does on a tap, and it starts the approve screen.
        offer.getAuthentication().sendIntent(context, 0, new Intent().putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, structure), null, null);
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FillrBSDKProfileDataApproveActivity.class.getName(), tapped.getComponent().getClassName());
        FillrBSDKProfileDataApproveActivity approve = Robolectric.buildActivity(FillrBSDKProfileDataApproveActivity.class, tapped).setup().get();
        // Runs the looper while polling, because the fill button is enabled only after the approve
        // screen has its values.
        Await.until("the values to approve", () -> {
            idle(50);
            return approve.getFillButton().isEnabled();
        });
        approve.getFillButton().performClick();
        idle(100);
        // A confirmation dialog may follow approval; when one is showing, its positive button is
        // pressed so the screen can finish.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Await.until("the approved fill", () -> {
            idle(50);
            return approve.isFinishing();
        });

        assertEquals(Activity.RESULT_OK, shadowOf(approve).getResultCode());
        // The resulting dataset holds the real profile values: the email address, and the first
        // and last names joined by a space for the name hint.
        Dataset filled = shadowOf(approve).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        List<String> values = new ArrayList<>();
        for (AutofillValue value : filled.getFieldValues()) {
            values.add(value.getTextValue().toString());
        }
        assertTrue(values.contains("ann@example.com"));
        assertTrue(values.contains("Ann Smith"));
    }

    @Test
    public void aFormInAPageWhoseFieldsHaveNoAttributesIsOffered() throws Exception {
        SignInActivity.email = "";
        SignInActivity.fullName = "";
        SignInActivity.password = null;
        // These page fields carry HTML info but no input attributes, and the service is still
        // expected to offer both of them.
        SignInActivity.inPage = true;
        FillrNativeAutofillService service = Robolectric.buildService(FillrNativeAutofillService.class).create().get();
        List<FillResponse> answers = new ArrayList<>();

        service.onFillRequest(fillRequest(structureOfAnotherApp(SignInActivity.class)), new CancellationSignal(), new FillCallback(answeredWith(answers), 7));
        Await.until("the answer", () -> !answers.isEmpty());
        assertEquals(2, answers.get(0).getDatasets().get(0).getFieldIds().size());
    }

    @Test
    public void theCardExpiryTakesTheFormsOwnFormat() throws Exception {
        // Parsing for fill and then for save fills in both the field metadata and the client form
        // data used below.
        StructureParser parser = new StructureParser(structureOfAnotherApp(PaymentActivity.class));
        parser.parseForFill(context);
        parser.parseForSave(context);
        FilledAutofillFieldCollection values = parser.getClientFormData();
        AutofillFieldMetadata date = parser.getAutofillFields().getFieldsForHint(View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DATE).get(0);
        AutofillFieldMetadata month = parser.getAutofillFields().getFieldsForHint(View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_MONTH).get(0);

        // The expiry 07-2027 is rewritten to the field's mm/yy hint as 07/27, while the month
        // spinner takes 07 unchanged.
        values.populateValues(null, "07-2027", date, false, "CreditCards.CreditCard[0].Expiry", context);
        values.populateValues(null, "07", month, false, "CreditCards.CreditCard[0].Expiry.Month", context);
        JSONObject filled = values.getValuesWithIds();
        // Filled values are keyed by the decimal string of each AutofillId's hash code.
        assertEquals("07/27", filled.getString(date.getId().hashCode() + ""));
        assertEquals("07", filled.getString(month.getId().hashCode() + ""));
    }

    @Test
    public void enablingAndDisablingTheServiceIsRecorded() throws Exception {
        FillrNativeAutofillService service = Robolectric.buildService(FillrNativeAutofillService.class).create().get();
        AppPreferenceStore preferences = new AppPreferenceStore(context);

        // The service reads its enabled state through the proxied system manager, so that state is
        // set before each connect or disconnect callback.
        systemAnswersEnabled(service, true);
        service.onConnected();
        assertTrue(preferences.isAutofillServiceEnabled());
        systemAnswersEnabled(service, false);
        service.onDisconnected();
        assertFalse(preferences.isAutofillServiceEnabled());

        // Flushing sends the queued analytics to the API host; the wait needs exactly two Autofill
        // Service events, enabled first and then disabled.
        FillrAnalyticsServiceBuilder.build().flushEvents(context);
        Await.until("the events", () -> settingsEvents().size() == 2);
        assertEquals(Arrays.asList("Autofill Service Enabled", "Autofill Service Disabled"), settingsEvents());
    }

    @Test
    public void aSaveRequestCapturesTheTypedValues() throws Exception {
        // Email, full name and password are all typed; the assertions below require the full name
        // not to be split into first and last name.
        SignInActivity.email = "ann@example.com";
        SignInActivity.fullName = "Aiko Tanaka";
        SignInActivity.password = "s3cret";
        saveRequested();

        ProfileStore profile = ProfileStore_.getInstance_(context);
        // Reloads the profile on each poll, because the capture service writes it separately from
        // this test's instance.
        Await.until("the values in the profile", () -> {
            profile.load();
            return "ann@example.com".equals(profile.getEmail());
        });
        assertEquals("s3cret", profile.getData("Passwords.Password[0].Value"));
        assertNull(profile.getData("PersonalDetails.FirstName"));
        assertNull(profile.getData("PersonalDetails.LastName"));
    }

    @Test
    public void aPasswordTheUserNeverWantsSavedStaysOut() throws Exception {
        AppPreferenceStore preferences = new AppPreferenceStore(context);
        // With the password prompt suppressed and value capture declined, the typed password must
        // not be stored, while the email still is.
        preferences.doNotShowPasswordPromptAgain();
        preferences.doNotCapturePasswordValue();
        SignInActivity.email = "ann@example.com";
        SignInActivity.fullName = "Ann";
        SignInActivity.password = "s3cret";
        saveRequested();

        ProfileStore profile = ProfileStore_.getInstance_(context);
        Await.until("the e-mail in the profile", () -> {
            profile.load();
            return "ann@example.com".equals(profile.getEmail());
        });
        assertNull(profile.getData("Passwords.Password[0].Value"));
    }

    private static AssistStructure structureOfAnotherApp(Class<? extends Activity> screenClass) {
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        // The activity's structure is relabelled with another package's component, so that the
        // request looks as if it came from a different app.
        AssistStructure structure = new AssistStructure(screen, true, 0);
        structure.setActivityComponent(new ComponentName("com.example.shop", "com.example.shop." + screenClass.getSimpleName()));
        return structure;
    }

    /** The events of the Android settings screen that reached the analytics sink. */
    private List<String> settingsEvents() throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject event : server.getApi().received(EVENTS)) {
            // Keeps only events whose names start with "Autofill Service", in the order the server
            // received them.
            if (event.getString("event").startsWith("Autofill Service")) {
                names.add(event.getString("event"));
            }
        }
        return names;
    }

    private static FillRequest fillRequest(AssistStructure structure) {
        List<FillContext> contexts = new ArrayList<>();
        // One fill context with request id 7, whose focused id is the root view node of the first
        // window.
        contexts.add(new FillContext(7, structure, structure.getWindowNodeAt(0).getRootViewNode().getAutofillId()));
        return new FillRequest(7, contexts, new ArrayList<String>(), null, 0, null, null);
    }

    /** Stands in for the system's side of the fill callback. */
    private static IFillCallback answeredWith(List<FillResponse> answers) {
        // Only onSuccess is recorded, so a service that reports failure shows up as a timed-out
        // wait rather than an assertion.
        return (IFillCallback) Proxy.newProxyInstance(IFillCallback.class.getClassLoader(), new Class<?>[]{IFillCallback.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onSuccess")) {
                        answers.add((FillResponse) args[0]);
                    }
                    return null;
                });
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The user agreed to the system's save prompt; the service answers it and its capture runs as the system would start it. */
    private static void saveRequested() {
        ArrayList<FillContext> contexts = new ArrayList<>();
        AssistStructure structure = structureOfAnotherApp(SignInActivity.class);
        contexts.add(new FillContext(1, structure, structure.getWindowNodeAt(0).getRootViewNode().getAutofillId()));
        List<String> answers = new ArrayList<>();
        // Records every callback name, so the assertion below requires onSuccess and nothing else.
        ISaveCallback system = (ISaveCallback) Proxy.newProxyInstance(ISaveCallback.class.getClassLoader(), new Class<?>[]{ISaveCallback.class},
                (proxy, method, args) -> {
                    answers.add(method.getName());
                    return null;
                });
        // The SaveCallback is created through ReflectionHelpers around the recording proxy, the
        // same way the system side would wrap it.
        SaveCallback callback = ReflectionHelpers.callConstructor(SaveCallback.class, ClassParameter.from(ISaveCallback.class, system));
        Robolectric.buildService(FillrNativeAutofillService.class).create().get().onSaveRequest(new SaveRequest(contexts, null, null), callback);
        assertEquals(Arrays.asList("onSuccess"), answers);
        // The save hands its capture to a separately started service, which is then run the way
        // the system would start it.
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CaptureFieldsMappingService.class.getName(), capture.getComponent().getClassName());
        Robolectric.buildService(CaptureFieldsMappingService.class, capture).create().startCommand(0, 1);
    }

    /** Stands in for the system's autofill manager service, which says whether this service is the chosen one. */
    private static void systemAnswersEnabled(Context context, boolean enabled) {
        IAutoFillManager system = (IAutoFillManager) Proxy.newProxyInstance(IAutoFillManager.class.getClassLoader(),
                new Class<?>[]{IAutoFillManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("isServiceEnabled")) {
                        ((IResultReceiver) args[2]).send(enabled ? 1 : 0, null);
                    }
                    return null;
                });
        // Replaces the AutofillManager's binder field, so the service's enabled check reaches this
        // proxy; the service itself is passed as the context.
        ReflectionHelpers.setField(context.getSystemService(AutofillManager.class), "mService", system);
    }
}
