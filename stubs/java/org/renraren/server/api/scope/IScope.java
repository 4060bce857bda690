// Stand-in (stubs/): the media server's scope type as listeners and publish security see it.
package org.renraren.server.api.scope;

public interface IScope {
	String getName();
}
