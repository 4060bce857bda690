package org.renraren.custom.workspace;

import java.util.HashMap;
import java.util.Set;

import org.renraren.custom.BxObject;

/** Objects kept by id; subclasses make the map and return their own type from get. */
public abstract class BxRepository extends BxObject {
	protected HashMap<String, Object> repository;

	public boolean exists(String sId) {
		return repository.containsKey(sId);
	}

	public Object get(String sId) {
		return repository.get(sId);
	}

	public void put(String sId, Object oObject) {
		repository.put(sId, oObject);
	}

	public void remove(String sId) {
		repository.remove(sId);
	}

	public void removeAll() {
		repository.clear();
	}

	/** Replaces the content with the given objects. */
	public void set(HashMap<String, Object> aObjects) {
		repository.clear();
		repository.putAll(aObjects);
	}

	public int getSize() {
		return repository.size();
	}

	public Set<String> getKeys() {
		return repository.keySet();
	}
}
