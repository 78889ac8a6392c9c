/*
 * Runs the mapping request end to end against a local stub server under Robolectric. Each test
 * builds a form as JSON and signs it into a request with a developer key and secret. It sends the
 * request through ConsumerAPIClient and blocks until the recording listener has ended. It then
 * checks either the mapped field params or the error code and message. setUp registers only
 * "dev-1" with "secret-1", so every other key or secret pair used here is expected to be refused,
 * and tearDown stops the server.
 */
package com.quatalor.core.apiclientv2;

import android.content.Context;

import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.browsersdk.model.FillrMappings;
import com.quatalor.stubserver.StubServer;
import com.quatalor.testsupport.Await;
import com.quatalor.testsupport.RecordingAPIListener;
import com.quatalor.testsupport.FreshProcess;
import com.quatalor.testsupport.StubHosts;

import net.nordedex.helper.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MappingRequestTest {

    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        server = StubHosts.start();
        // This is the only developer registered on the stub; the refusal tests vary either the
        // secret or the key against this pair.
        server.getApi().addDeveloper("dev-1", "secret-1");
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void formsComeBackAsMappedFields() throws Exception {
        // Through params(), a one-field email form is expected to yield one inner array holding
        // one profile path.
        JSONObject email = map(form(field(1, "email", null, "email")));
        assertEquals("[[\"ContactDetails.Emails.Email.Address\"]]", params(email));

        JSONObject name = map(form(field(1, "fname", "First name", "text"), field(2, "surname", null, "text")));
        assertEquals("[[\"PersonalDetails.FirstName\"],[\"PersonalDetails.LastName\"]]", params(name));
        // A form that asks for the first name twice: the first field keeps it.
        JSONObject twice = map(form(field(1, "fname", "First name", "text"), field(2, "first_name", "First name", "text")));
        // getMappings turns the response into a map from profile path to pop_id; the expected 1 is
        // the pop_id of "fname", not the 2 of "first_name".
        assertEquals(Integer.valueOf(1), FillrMappings.getMappings(context, twice, true, FillrMappedFields.MappingsFlow.FILL)
                .get("PersonalDetails.FirstName"));

        // A single street-address field is expected to split into three billing-address paths,
        // while city and postcode map to one path each.
        JSONObject address = map(form(field(7, "billing_address1", "Street address", "text"),
                field(8, "billing_city", "City", "text"), field(9, "billing_zip", "Postcode", "text")));
        assertEquals("[[\"AddressDetails.BillingAddress.StreetNumber\",\"AddressDetails.BillingAddress.StreetName\","
                + "\"AddressDetails.BillingAddress.StreetType\"],[\"AddressDetails.BillingAddress.Suburb\"],"
                + "[\"AddressDetails.BillingAddress.PostalCode\"]]", params(address));
    }

    @Test
    public void aRequestSignedWithAnotherSecretIsRefused() throws Exception {
        // The key is known but the signature uses a different secret, so the listener gets a 401
        // error and no data.
        RecordingAPIListener listener = send(form(field(3, "contact_email", null, "email")), "dev-1", "other-secret");
        assertEquals(401, listener.error.getResponseCode());
        assertNull(listener.data);
    }

    @Test
    public void anUnknownDeveloperKeyIsRefused() throws Exception {
        // "dev-2" was never registered, so even the correct secret is refused.
        assertEquals(401, send(form(field(4, "email", null, "email")), "dev-2", "secret-1").error.getResponseCode());
    }

    @Test
    public void aFormWithoutProfileFieldsComesBackAs450NoFields() throws Exception {
        // A form whose only field maps to no profile path is reported as an error with code 450
        // and the message NO_FIELDS, not as empty data.
        ConsumerClientException error = send(form(field(1, "coupon", "Voucher", "text")), "dev-1", "secret-1").error;
        assertEquals(450, error.getResponseCode());
        assertEquals("NO_FIELDS", error.getMessage());
    }

    @Test
    public void thePagesOwnErrorComesBackAs450WithItsCode() throws Exception {
        JSONObject form = form(field(5, "email", null, "email"));
        // This replaces the empty "errors" array that form() always adds; the page's code becomes
        // the exception message even though the email field alone could map.
        form.put("errors", new JSONArray().put("IFRAME_DETECTED"));
        ConsumerClientException error = send(form, "dev-1", "secret-1").error;
        assertEquals(450, error.getResponseCode());
        assertEquals("IFRAME_DETECTED", error.getMessage());
    }

    /**
     * This asserts that no error came back, so a failed request stops the test here rather than at
     * the cast of listener.data below.
     */
    private JSONObject map(JSONObject form) throws Exception {
        RecordingAPIListener listener = send(form, "dev-1", "secret-1");
        assertNull(listener.error);
        return ((FillrMappedFields) listener.data).getResponse();
    }

    private RecordingAPIListener send(JSONObject form, String devKey, String secret) throws Exception {
        // buildRequest receives the form as a string together with the schema version and the
        // credentials under test, so each test varies only the form and the key and secret.
        JSONObject request = new FillrMappings(context).buildRequest(context, form.toString(),
                Utils.getSchemaVersion(context), "4.6.14", devKey, secret);
        // The flow is added after the request is built; FILL matches the flow that the
        // duplicate-name check passes to getMappings.
        request.put("flow", FillrMappedFields.MappingsFlow.FILL.getDesc());
        final RecordingAPIListener listener = new RecordingAPIListener();
        // The call returns before the answer arrives; Await.until polls until the listener marks
        // the end, and callers then read whichever of error or data was set.
        new ConsumerAPIClient(listener).getMappingFields("test", 1, request, context);
        Await.until("the mapping answer", () -> listener.ended);
        return listener;
    }

    /**
     * This keeps only each field's "params" array, in the response's order; for the email form the
     * result is [["ContactDetails.Emails.Email.Address"]].
     */
    private static String params(JSONObject response) throws Exception {
        JSONArray fields = response.getJSONArray("fields");
        JSONArray params = new JSONArray();
        for (int i = 0; i < fields.length(); i++) {
            params.put(fields.getJSONObject(i).getJSONArray("params"));
        }
        return params.toString();
    }

    /**
     * Each call gets a new random fill_id while the location stays fixed, so repeated sends are
     * never the same fill.
     */
    private static JSONObject form(JSONObject... fields) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject field : fields) {
            array.put(field);
        }
        return new JSONObject().put("errors", new JSONArray()).put("fields", array)
                .put("location", new JSONObject().put("domain", "shop.example").put("path", "/checkout"))
                .put("fill_id", java.util.UUID.randomUUID().toString());
    }

    /**
     * A null label leaves the "label" key out entirely rather than storing a JSON null.
     */
    private static JSONObject field(int popId, String name, String label, String type) throws Exception {
        JSONObject field = new JSONObject().put("pop_id", popId).put("name", name).put("type", type);
        return label == null ? field : field.put("label", label);
    }
}
