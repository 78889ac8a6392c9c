package net.nordedex.helper;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.utilities.ConnectionUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import net.nordedex.DLog;
import net.nordedex.preferences.AuthenticationStore;

import org.apache.a.a.a.ab;

/**
 * Fetches the schema file over HTTP, using an ETag so an unchanged schema is not downloaded again.
 */
public class SchemaDownloader {

	/**
	 * Downloads the schema XSD into app storage.  Uses {@link AuthenticationStore#xsdETag()}
	 * as the "If-None-Match" header and {@link AuthenticationStore#setXsdETag(String)} to save the
	 * "ETag" header of a newly downloaded file.
	 * @return false when offline, when the server answers 304, or when a complete schema was saved; true otherwise.
	 */
	public static boolean performDownload(Context context, AuthenticationStore authStore, String schemaUrl, String schemaFileName) {
		// 60 * 1000 ms is a one-minute timeout for both connecting and reading.
		return performDownload(context, authStore, schemaUrl, schemaFileName, 60 * 1000);
	}
	
	/**
	 * Any exception leaves downloadFailed at true. Redirects are not followed, so a 3xx answer is
	 * neither 200 nor 304 and also returns true.
	 */
	public static boolean performDownload(Context context, AuthenticationStore authStore, String schemaUrl, String schemaFileName, int timeout) {
		boolean downloadFailed = true;
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		OutputStream out = null; 
		BufferedInputStream inBuffered = null;
		try {
			// make sure we're connected to the Internet
			if(ConnectionUtil.isConnected(context)) {
				URL url = new URL(schemaUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);
				urlConnection.setRequestMethod("GET");
				urlConnection.setInstanceFollowRedirects(false);
				// Because gzip is requested by hand, the body is not unpacked automatically and is
				// wrapped in GZIPInputStream below.
				urlConnection.setRequestProperty("Accept-Encoding", "gzip");
				// set the request headers and cache status
				if(authStore.xsdETag() != null) {
					urlConnection.addRequestProperty("If-None-Match", authStore.xsdETag());
				}
				// No HTTP cache is used, so the stored ETag is the only way to skip an unchanged
				// download.
				urlConnection.setUseCaches(false);
				// disable http keep alive on older APIs
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
					System.setProperty("http.keepAlive", "false");
				}
				// read the results of the request if the response indicates a change
				if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					in = urlConnection.getInputStream();
					// check if the response has been gzipped
					String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
					if(contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding)){
						in = new GZIPInputStream(in);
					}
					// read the file into app storage
					inBuffered = new BufferedInputStream(in);
					// The old schema is deleted before writing. If the stream fails partway, only
					// a partial file is left.
					context.deleteFile(schemaFileName);
					out = context.openFileOutput(schemaFileName, Context.MODE_PRIVATE);
					byte[] data = new byte[1024];
					int count = -1;
					while ((count = inBuffered.read(data)) != -1) {
						out.write(data, 0, count);
					}
					// clean up; the ETag is saved below once the file is known to be complete
					out.flush();
					out.close();
					inBuffered.close();
					// check the ending of the file for closing element
					BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(schemaFileName)));
					String line;
					boolean fileComplete = false;
					// The file counts as complete once any whole line, trimmed and compared
					// without case, is the closing schema tag. A closing tag that shares a line
					// with other content is not found.
					while((line = reader.readLine()) != null) {
						// trim and check that we've got the appropriate ending
						if(line.trim().equalsIgnoreCase("</xs:schema>")) {
							fileComplete = true;
							break;
						}
 					}
					reader.close();
					if(fileComplete) {
						authStore.setXsdETag(urlConnection.getHeaderField("ETag"));
						downloadFailed = false;
					}
				}
				// check if we also returned a 304; implies that no update was needed
				else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
					downloadFailed = false;
				}
			}
			// catch any bad network state
			else {
				downloadFailed = false;
			}
		} catch (MalformedURLException e) {
			ErrorReportHandler.reportException(e);
			DLog.d(context, e.toString());
		} catch (IOException e) {
			ErrorReportHandler.reportException(e);
			DLog.d(context, e.toString());
		} catch (ab e) {
			ErrorReportHandler.reportException(e);
			DLog.e(context, "Couldn't parse schema", e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				ErrorReportHandler.reportException(e);
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return downloadFailed;
	}
	
	/**
	 * Starts from the resource string. A default locale with country "IN" overrides it with "in",
	 * and "en" is used when nothing else is set.
	 */
	public static String getLanguage(Context context) {
		String lang = null;
		Resources resources = context.getResources();
		if (resources != null) 
		{
			lang = resources.getString(R.string.schema_language);
		}
		
		if (Locale.getDefault() != null && Locale.getDefault().getCountry().equalsIgnoreCase("IN"))
		{
			lang = "in";
		}

		if (lang == null) 
		{
			lang = "en";
		}
		
		return lang;
	}
	
}
