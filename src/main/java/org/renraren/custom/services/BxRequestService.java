package org.renraren.custom.services;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Requests to the sites over HTTP. */
public class BxRequestService {
	private static final int TIMEOUT = 5000;

	/**
	 * @return the whole answer of the URL (so that available() tells its length), or null when
	 *         the site cannot be reached or does not answer 200
	 */
	public static InputStream getResponse(String sUrl) {
		try {
			HttpURLConnection oConnection = (HttpURLConnection)new URL(sUrl).openConnection();
			oConnection.setConnectTimeout(TIMEOUT);
			oConnection.setReadTimeout(TIMEOUT);
			try {
				if (oConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					System.out.println("[RAY error - BxRequestService] " + sUrl + " answered " + oConnection.getResponseCode());
					return null;
				}
				try (InputStream in = oConnection.getInputStream()) {
					return new ByteArrayInputStream(in.readAllBytes());
				}
			} finally {
				oConnection.disconnect();
			}
		} catch (IOException | IllegalArgumentException ex) {
			System.out.println("[RAY error - BxRequestService] Cannot get " + sUrl + ": " + ex);
			return null;
		}
	}

	/**
	 * Asks the BMS site of the settings ("bms.url") for a global value.
	 * @return the value, or "" when there is none or the site cannot be reached
	 */
	public static String getGlobalValue(String sName) {
		String sBmsUrl = BxDomainService.getSettings().getProperty("bms.url", "").trim();
		if (sBmsUrl.equals("")) {
			return "";
		}
		InputStream in = getResponse(sBmsUrl + "?action=getGlobalValue&name=" + URLEncoder.encode(sName, StandardCharsets.UTF_8));
		if (in == null) {
			return "";
		}
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (IOException ex) {
			return "";
		}
	}
}
