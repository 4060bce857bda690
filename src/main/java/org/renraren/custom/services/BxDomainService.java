package org.renraren.custom.services;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.renraren.server.adapter.ApplicationAdapter;

/**
 * The domains allowed to connect, from the settings file that ships with the application
 * (org/renraren/custom/settings.properties): "domain.NAME=URL of the site's XML interface".
 */
public class BxDomainService {
	private static final String SETTINGS = "org/renraren/custom/settings.properties";
	private static Properties settings;

	/** The allowed domains, each with its site's XML URL. */
	public static class BxDomains {
		private final HashMap<String, String> domains = new HashMap<String, String>();

		public HashMap<String, String> toArray() {
			return domains;
		}
	}

	static synchronized Properties getSettings() {
		if (settings == null) {
			Properties oSettings = new Properties();
			try (InputStream in = BxDomainService.class.getClassLoader().getResourceAsStream(SETTINGS)) {
				if (in != null) {
					oSettings.load(in);
				}
			} catch (IOException ex) {
				System.out.println("[RAY error - BxDomainService] Cannot read " + SETTINGS + ": " + ex);
			}
			settings = oSettings;
		}
		return settings;
	}

	/** @return true when the domain is listed in the settings */
	public static boolean checkDomain(String sDomain) {
		return sDomain != null && getSettings().getProperty("domain." + sDomain) != null;
	}

	/** The domains listed in the settings that ship with the application (the same for every application). */
	public static BxDomains getDomains(ApplicationAdapter oApplication) {
		BxDomains bxDomains = new BxDomains();
		Properties oSettings = getSettings();
		for (String sKey : oSettings.stringPropertyNames()) {
			if (sKey.startsWith("domain.")) {
				bxDomains.domains.put(sKey.substring("domain.".length()), oSettings.getProperty(sKey).trim());
			}
		}
		return bxDomains;
	}
}
