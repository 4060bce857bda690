// Stand-in (stubs/): the media server's scope as applications see it; a scope owns a real folder.
package org.renraren.server.api;

public interface IScope extends org.renraren.server.api.scope.IScope {
	IScope getParent();

	boolean createChildScope(String name);

	IScope getScope(String name);

	Resource getResource(String path);
}
