// Stand-in (stubs/): a scope of the console host; the application scope and its rooms share one real folder.
package org.renraren.server.host;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.renraren.server.api.IScope;
import org.renraren.server.api.Resource;
import org.renraren.server.stream.ClientBroadcastStream;

public class Scope implements IScope {
	private final String name;
	private final Scope parent;
	private final File folder;
	private final Map<String, Scope> children = new ConcurrentHashMap<>();
	private final Map<String, ClientBroadcastStream> streams = new ConcurrentHashMap<>();

	public Scope(String name, Scope parent, File folder) {
		this.name = name;
		this.parent = parent;
		this.folder = folder;
	}

	public String getName() {
		return name;
	}

	public IScope getParent() {
		return parent;
	}

	/** @return true when the room was made, false when it already exists. */
	public boolean createChildScope(String childName) {
		return children.putIfAbsent(childName, new Scope(childName, this, folder)) == null;
	}

	public IScope getScope(String childName) {
		return children.get(childName);
	}

	public Resource getResource(String path) {
		return () -> new File(folder, path);
	}

	public void addBroadcastStream(ClientBroadcastStream stream) {
		streams.put(stream.getPublishedName(), stream);
	}

	public void removeBroadcastStream(String streamName) {
		streams.remove(streamName);
	}

	public ClientBroadcastStream getBroadcastStream(String streamName) {
		return streams.get(streamName);
	}

	public Set<String> getBroadcastStreamNames() {
		return new TreeSet<>(streams.keySet());
	}

	@Override
	public String toString() {
		return parent == null ? name : parent + "/" + name;
	}
}
