package org.renraren.custom.services;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Domains hosted by the BMS ("bms.domains" of the settings, comma-separated): the BMS site
 * ("bms.url") is told when their clients connect and disconnect.
 */
public class BxBmsService {

	public static boolean isBMS(String sDomain) {
		String sDomains = BxDomainService.getSettings().getProperty("bms.domains", "");
		return sDomain != null && Arrays.asList(sDomains.trim().split("\\s*,\\s*")).contains(sDomain);
	}

	/** A client of the domain has connected. */
	public static void updateConnections(String sDomain) {
		update("updateConnections", sDomain);
	}

	/** A client of the domain has disconnected: its traffic is over. */
	public static void updateBandwidth(String sDomain) {
		update("updateBandwidth", sDomain);
	}

	private static void update(String sAction, String sDomain) {
		String sBmsUrl = BxDomainService.getSettings().getProperty("bms.url", "").trim();
		if (!isBMS(sDomain) || sBmsUrl.equals("")) {
			return;
		}
		BxRequestService.getResponse(sBmsUrl + "?action=" + sAction + "&domain=" + URLEncoder.encode(sDomain, StandardCharsets.UTF_8));
	}
}
