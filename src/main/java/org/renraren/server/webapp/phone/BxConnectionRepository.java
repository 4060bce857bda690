/*
 * A BxRepository of BxConnection objects, held in a HashMap keyed by their "id1-id2" string.
 */
package org.renraren.server.webapp.phone;

import java.util.HashMap;

import org.renraren.custom.workspace.BxRepository;
import org.renraren.server.adapter.ApplicationAdapter;

public class BxConnectionRepository extends BxRepository {
	public BxConnection getConnection(String sId1, String sId2) {
		// Both orders are tried, so a lookup of ("b","a") still finds a pair stored as "a-b". It
		// returns null when neither key exists.
		if(exists(sId1 + "-" + sId2)) return get(sId1 + "-" + sId2);
		if(exists(sId2 + "-" + sId1)) return get(sId2 + "-" + sId1);
		return null;
	}

	public BxConnectionRepository() {
		repository = new HashMap<>();
	}

	public HashMap toArray() {
		return null;
	}

	protected void serializeObject(ApplicationAdapter oApplication, String sDstFileName) {}

	@Override
	public BxConnection get(String sId) {
		// Each stored value is cast to BxConnection.
		return (BxConnection)repository.get(sId);
	}
}
