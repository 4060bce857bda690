// Stand-in (stubs/): asked before a stream is published.
package org.renraren.server.api.stream;

import org.renraren.server.api.scope.IScope;

public interface IStreamPublishSecurity {
	boolean isPublishAllowed(IScope scope, String name, String mode);
}
