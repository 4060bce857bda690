/*
 * Publish check that logs each request and returns true for every publish, whatever the scope,
 * stream name or mode, so it never blocks a publisher.
 */
package org.renraren.server.plugin.examples;

import org.renraren.server.api.scope.IScope;
import org.renraren.server.api.stream.IStreamPublishSecurity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishInterceptor implements IStreamPublishSecurity {

	private Logger log = LoggerFactory.getLogger(PublishInterceptor.class);

	@Override
	public boolean isPublishAllowed(IScope scope, String name, String mode) {
		log.info("publisher >> setting custom attribute");
		return true;
	}

}
