/*
 * Checks whether an email address's domain resolves, off the main thread. The lookup count from
 * the background step goes to the listener as a boolean in onPostExecute.
 */
package com.quatalor.core.utilities;

import android.content.Context;
import android.os.AsyncTask;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.utilities.dns.DNSLookup;

public class EmailDomainValidator extends AsyncTask<String, Void, Integer> {

    public interface EmailDomainValidatorListener {
        void requestSucceeded(Boolean valid);
        void requestFailed();
    }

    Context context = null;
    public EmailDomainValidatorListener validatorListener;

    public EmailDomainValidator(Context context) {
        this.context = context;
    }

    protected Integer doInBackground(String... params) {
        // Starts at 1, so if the lookup throws, the domain is still reported as valid.
        Integer result = 1;
        final String email = params[0];
        // Takes the text after the first '@'. With no '@', indexOf gives -1 and the whole string
        // is looked up.
        final String domain = email.substring(email.indexOf("@") + 1);

        try {
            DNSLookup dnsLookup = new DNSLookup();
            result = dnsLookup.resolveDomain(domain, context);
        } catch (Exception e) {
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer resolves) {
        if (validatorListener != null) {
            // Any count above zero means valid; zero or a negative value reports false.
            validatorListener.requestSucceeded(resolves > 0);
        }
    }
}
