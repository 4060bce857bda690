package org.renraren.custom.services;

import org.renraren.server.api.IConnection;
import org.renraren.server.api.Red5;

/** What the client of the call being served says about itself. */
public class BxClientService {

	/** @return the domain of the calling connection's user, or null */
	public static String getDomain() {
		IConnection oConnection = Red5.getConnectionLocal();
		return oConnection == null ? null : (String)oConnection.getClient().getAttribute("userDomain");
	}
}
