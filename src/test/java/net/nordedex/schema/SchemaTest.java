/*
 * Checks the schema the app loads. The shipped schema must hold every path and array container the
 * code names, with the right element flags, types and indexed paths. A downloaded schema file
 * overrides the shipped one unless it is cut short, and address paths translate between schema and
 * middleware forms. Schema is a singleton, so setUp and tearDown force a reload, and tearDown
 * deletes any downloaded file so the next test gets the shipped schema.
 */
package net.nordedex.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quatalor.core.FillrSchemaConfig;
import com.quatalor.core.utilities.SchemaTranslation;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchemaTest {
    /**
     * Name of the downloaded-schema file in app storage; tests write it and tearDown deletes it.
     */
    private static final String FILE = FillrSchemaConfig.schema.getFileName();

    private Context context;
    private Schema schema;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        schema = Schema_.getInstance_(context);
        // Forces a reload so a schema left in the singleton by another test is not reused.
        schema.forceLoadSchema(context);
    }

    @After
    public void tearDown() {
        // Deleting the downloaded file before reloading puts the shipped schema back.
        context.deleteFile(FILE);
        schema.forceLoadSchema(context);
    }

    @Test
    public void shippedSchemaHoldsThePathsTheCodeNames() {
        // Literal paths of the code, formatted.
        for (String path : Arrays.asList("PersonalDetails.FirstName", "PersonalDetails.LastName",
                "PersonalDetails.Gender", "PersonalDetails.Honorific", "PersonalDetails.BirthDate.Day",
                "PersonalDetails.BirthDate.Month", "PersonalDetails.BirthDate.Year", "ContactDetails.Emails.Email.Address",
                "ContactDetails.CellPhones.CellPhone.Number", "ContactDetails.CellPhones.CellPhone.CountryCode",
                "ContactDetails.LandlinePhones.LandlinePhone.CountryCode", "ContactDetails.LandlinePhones.LandlinePhone.AreaCode",
                "ContactDetails.LandlinePhones.LandlinePhone.Number", "ContactDetails.LandlinePhones.LandlinePhone.Extension",
                "AddressDetails.Address.AdministrativeArea", "AddressDetails.Address.BuildingName",
                "AddressDetails.Address.LevelNumber", "AddressDetails.Address.POBox", "AddressDetails.Address.PostalCode",
                "AddressDetails.Address.Quadrant", "AddressDetails.Address.StreetName", "AddressDetails.Address.StreetNumber",
                "AddressDetails.Address.StreetType", "AddressDetails.Address.Suburb", "AddressDetails.Address.UnitNumber",
                "AddressDetails.Address.Country", "CreditCards.CreditCard.NickName", "CreditCards.CreditCard.Number",
                "CreditCards.CreditCard.Type", "CreditCards.CreditCard.Expiry.Month", "CreditCards.CreditCard.Expiry.Year",
                "CreditCards.CreditCard.CCV", "CreditCards.CreditCard.NameOnCard", "IdentificationDetails.Licenses.License.Name",
                "IdentificationDetails.Passports.Passport.Name", "Passwords.Password.NickName")) {
            // The path is the assert message, so a failure names the missing path.
            assertTrue(path, schema.hasElement(path));
        }
        for (String array : Arrays.asList("ContactDetails.Emails", "ContactDetails.CellPhones",
                "ContactDetails.LandlinePhones", "AddressDetails", "CreditCards", "IdentificationDetails.Licenses",
                "IdentificationDetails.Passports", "Passwords")) {
            Element container = schema.getElement(array);
            // A repeated group is an array element that is not a field array, its first child is
            // the field array for one entry, and it must have a primary-key path.
            assertTrue(array, container.isArrayElement() && !container.isFieldArray());
            assertTrue(array, container.getFirstChildElement().isFieldArray());
            assertNotNull(array, Element.findPrimaryKeyPath(container));
        }
        assertEquals("AddressDetails", schema.addressRootElement().getPathKey());
        assertEquals(ElementType.Type.DATE, schema.getElementType(schema.getElement("PersonalDetails.BirthDate")).type);
        // Expiry is flagged month-year, matching the month-dash-year text the card import stores.
        assertTrue(schema.isMonthYear("CreditCards.CreditCard.Expiry"));
        Element card = schema.getElement("CreditCards.CreditCard[1]");
        Element number = Element.findLeafElementWithSuffix(card, ".Number");
        assertTrue(number.isCreditcardNumber() && number.isCreditcard() && number.isPrimaryKey());
        assertEquals(-4, number.getMaskingValue());
        assertTrue(Arrays.asList(schema.getElementType(schema.getElement("CreditCards.CreditCard.Type"))
                .getListItems()).contains("Visa"));
        Element email = schema.getElement("ContactDetails.Emails.Email[2].Address");
        assertTrue(email.isEmail() && email.isFieldArray() && !email.isArrayElement());
        assertEquals(ElementType.Type.EMAIL, schema.getElementType(email).type);
        assertTrue(schema.getElement("AddressDetails.Address.Suburb").isAddress());
        assertTrue(schema.getElement("Passwords.Password.Value").isPassword());
        assertTrue(schema.getTotalCountFields() > 1);

        // alterPathForArrays rewrites the card's path and its leaves' paths to index 2. The last
        // assert expects the schema's unindexed element to keep its plain path afterwards.
        card.alterPathForArrays(2);
        assertEquals("CreditCards.CreditCard[2]", card.getPathKey());
        assertEquals("CreditCards.CreditCard[2].Expiry.Month",
                Element.findLeafElement(card, "CreditCards.CreditCard.Expiry.Month").getPathKey());
        assertEquals("CreditCards.CreditCard.Number", schema.getElement("CreditCards.CreditCard.Number").getPathKey());
    }

    @Test
    public void downloadedSchemaTakesPrecedenceOverTheShippedOne() throws IOException {
        // A minimal schema with version 4.1.0 and only PersonalDetails.FirstName, with display
        // names. The version and the missing CreditCards both show which file was loaded.
        String downloaded = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:p=\"urn:quatalor:schema-meta\""
                + " version=\"4.1.0\">\n"
                + "  <xs:element name=\"PersonalDetails\" p:displayName=\"Persönliche Daten\">\n"
                + "    <xs:complexType><xs:sequence>\n"
                + "      <xs:element name=\"FirstName\" type=\"xs:string\" p:displayName=\"Vorname\"/>\n"
                + "    </xs:sequence></xs:complexType>\n"
                + "  </xs:element>\n"
                + "</xs:schema>\n";
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(downloaded.getBytes(StandardCharsets.UTF_8));
        }
        // loadSchema prefers the file in app storage over the shipped schema.
        schema.loadSchema(context);
        assertEquals("4.1.0", schema.getVersion());
        // The user-visible path joins the display names of each level with " > ".
        assertEquals("Persönliche Daten > Vorname", schema.getElement("PersonalDetails.FirstName").getUserVisiblePath());
        assertFalse(schema.hasElement("CreditCards"));

        // A download cut short falls back to the shipped schema.
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // The first 200 characters end inside the PersonalDetails element, so the XML cannot
            // parse.
            out.write(downloaded.substring(0, 200).getBytes(StandardCharsets.UTF_8));
        }
        schema.forceLoadSchema(context);
        // 4.0.0 is the shipped schema's version.
        assertEquals("4.0.0", schema.getVersion());
        assertTrue(schema.hasElement("CreditCards"));
    }

    @Test
    public void addressNamespacesTranslateBetweenSchemaAndMiddleware() {
        // Middleware addresses map to fixed schema indexes: PostalAddress is Address[1],
        // BillingAddress is Address[2], and ExtraAddress[n] is Address[n + 4], so ExtraAddress[2]
        // is Address[6].
        assertEquals("AddressDetails.Address[1].Suburb",
                SchemaTranslation.translateMiddlewareNamespaceToSchemaNamespace("AddressDetails.PostalAddress.Suburb"));
        assertEquals("AddressDetails.Address[6].Suburb", SchemaTranslation.translateMiddlewareNamespaceToSchemaNamespace(
                "AddressDetails.ExtraAddresses.ExtraAddress[2].Suburb"));
        assertEquals("AddressDetails.ExtraAddresses.ExtraAddress[2].Suburb",
                SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace("AddressDetails.Address[6].Suburb"));
        assertEquals("AddressDetails.BillingAddress",
                SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace("AddressDetails.Address[2]"));
        // Address[3] has a display name; Address[4] has none and gives null.
        assertEquals("Work Address", SchemaTranslation.translatedDisplayNameForSchemaNamespace("AddressDetails.Address[3]"));
        assertNull(SchemaTranslation.translatedDisplayNameForSchemaNamespace("AddressDetails.Address[4]"));
        // A path with no address mapping comes back unchanged.
        assertEquals("ignore", SchemaTranslation.translateMiddlewareNamespaceToSchemaNamespace("ignore"));
    }
}
