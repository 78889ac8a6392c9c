/*
 * Part of the stand-in for the app's API server (see ApiStub): maps a form field to the profile
 * schema namespaces it takes, from the words of its name, label and placeholder and from its type,
 * as the real mapping service would. Addresses use the service's (middleware) namespaces, e.g.
 * AddressDetails.BillingAddress.PostalCode.
 */
package com.quatalor.stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

final class FieldMapper {

    static final String IGNORE = "ignore";

    private static final String ADDRESS = "AddressDetails.%s.";
    private static final List<Rule> RULES = new ArrayList<>();

    static {
        rule("e ?mail", "email", "ContactDetails.Emails.Email.Address");
        rule("pass ?word|passwd", "password", "Passwords.Password.Value");
        rule("name ?on ?card|card ?holder|cc ?name", null, "CreditCards.CreditCard.NameOnCard");
        rule("cvv|cvc|ccv|security ?code|card ?code", null, "CreditCards.CreditCard.CCV");
        rule("exp\\w*? ?(month|mm\\b)", null, "CreditCards.CreditCard.Expiry.Month");
        rule("exp\\w*? ?(year|yy)", null, "CreditCards.CreditCard.Expiry.Year");
        rule("expir|\\bexp\\b|cc ?exp", null, "CreditCards.CreditCard.Expiry");
        rule("card ?type|cc ?type", null, "CreditCards.CreditCard.Type");
        rule("card ?(number|no\\b|num)|credit ?card|\\bcc ?num|\\bcc\\b", null, "CreditCards.CreditCard.Number");
        rule("(birth ?date|dob|bday|birthday) ?(day|dd\\b)", null, "PersonalDetails.BirthDate.Day");
        rule("(birth ?date|dob|bday|birthday) ?(month|mm\\b)", null, "PersonalDetails.BirthDate.Month");
        rule("(birth ?date|dob|bday|birthday) ?(year|yy)", null, "PersonalDetails.BirthDate.Year");
        rule("birth|\\bdob\\b|bday", null, "PersonalDetails.BirthDate");
        rule("honorific|salutation|\\btitle\\b|name ?prefix", null, "PersonalDetails.Honorific");
        rule("gender|\\bsex\\b", null, "PersonalDetails.Gender");
        rule("first ?name|given ?name|\\bfname\\b|forename|name ?given", null, "PersonalDetails.FirstName");
        rule("last ?name|surname|family ?name|\\blname\\b|name ?family", null, "PersonalDetails.LastName");
        rule("(country|dial|calling) ?code", null, "ContactDetails.CellPhones.CellPhone.CountryCode");
        rule("landline|home ?phone|work ?phone", null, "ContactDetails.LandlinePhones.LandlinePhone.Number");
        rule("mobile|\\bcell|phone|\\btel", "tel", "ContactDetails.CellPhones.CellPhone.Number");
        rule("post ?code|postal ?code|\\bzip", null, ADDRESS + "PostalCode");
        rule("\\bcity\\b|suburb|\\btown\\b|locality|address ?level ?2", null, ADDRESS + "Suburb");
        rule("\\bstate\\b|province|region|county|address ?level ?1", null, ADDRESS + "AdministrativeArea");
        rule("country", null, ADDRESS + "Country");
        rule("p ?o ?box", null, ADDRESS + "POBox");
        rule("\\bunit\\b|apartment|\\bapt\\b|suite", null, ADDRESS + "UnitNumber");
        rule("(street|house|building) ?(number|no\\b)", null, ADDRESS + "StreetNumber");
        rule("street ?name", null, ADDRESS + "StreetName");
        rule("(address|addr) ?(line)? ?2", null, ADDRESS + "UnitNumber", ADDRESS + "LevelNumber", ADDRESS + "BuildingName");
        rule("address|street|addr", null, ADDRESS + "StreetNumber", ADDRESS + "StreetName", ADDRESS + "StreetType");
        rule("user ?name|login|company|organi[sz]ation", null, IGNORE);
        rule("\\bname\\b", null, "PersonalDetails.FirstName", "PersonalDetails.LastName");
    }

    private FieldMapper() {
    }

    /**
     * The namespaces a field of a mapping request takes, or just "ignore".
     */
    static List<String> map(JSONObject field) {
        String text = words(field.optString("name")) + " " + words(field.optString("label")) + " "
                + words(field.optString("placeholder"));
        String type = field.optString("type").toLowerCase();
        for (Rule rule : RULES) {
            if (type.equals(rule.type) || rule.pattern.matcher(text).find()) {
                List<String> params = new ArrayList<>();
                for (String param : rule.params) {
                    params.add(String.format(param, addressName(text)));
                }
                return params;
            }
        }
        return Collections.singletonList(IGNORE);
    }

    private static String addressName(String text) {
        if (text.contains("billing")) {
            return "BillingAddress";
        }
        if (text.contains("mailing") || text.contains("postal address")) {
            return "PostalAddress";
        }
        if (text.matches(".*\\b(work|office|business)\\b.*")) {
            return "WorkAddress";
        }
        return "HomeAddress";
    }

    /**
     * "billingAddress_line1" gives "billing address line1".
     */
    private static String words(String text) {
        return text.replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase().replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static void rule(String pattern, String type, String... params) {
        RULES.add(new Rule(Pattern.compile(pattern), type, Arrays.asList(params)));
    }

    private static final class Rule {
        final Pattern pattern;
        final String type;
        final List<String> params;

        Rule(Pattern pattern, String type, List<String> params) {
            this.pattern = pattern;
            this.type = type;
            this.params = params;
        }
    }
}
