/*
 * Performs a blocking HTTP GET and returns the whole response body as one string, or null on a
 * non-200 status, an IOException or an IllegalStateException. The URL is a base chosen by type,
 * then the path, then fixed query parameters for region, OS name and OS version. The User-Agent
 * comes from the "app_tag" preference, with the built-in value as fallback.
 */
package nl.branotor.mocambique;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher {

	private Context context;
	private String interUrl;
	private String userAgent = "ReaderApp/2.0.5/(b45)";
	private SharedPreferences prefs;

	public HttpFetcher(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	public String fetch(String type, String path) {

		StringBuilder sb = new StringBuilder();
		// Each parameter starts with "&", so path must already open a query; path "x?a=1" yields
		// "x?a=1&geo=mozambique&os_name=android&os_version=…".
		sb.append("&geo=mozambique");
		sb.append("&os_name=android");
		sb.append("&os_version=" + Build.VERSION.RELEASE);

		// Read on every call, so a changed preference applies to the next fetch; if it is unset,
		// "default" becomes the base.
		interUrl = prefs.getString("inter_url", "default");

		StringBuilder response = new StringBuilder();
		try {
			URL url;
			// Only the exact, case-sensitive type "inter" uses the preference base.
			if ("inter".equals(type)) {
				url = new URL(interUrl + path + sb.toString());
			} else {
				url = new URL(
						"http://news-feed.example/" + path
								+ sb.toString());
			}

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent",
					prefs.getString("app_tag", userAgent));
			// Any other status, including other 2xx codes, returns null.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));

				String line;
				// readLine drops line terminators, so lines are joined with no newline between
				// them.
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
				reader.close();
				conn.disconnect();
			} else {
				conn.disconnect();
				return null;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return null;
		}
		return response.toString();
	}
}
