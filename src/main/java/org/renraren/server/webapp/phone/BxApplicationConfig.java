/*
 * String constants: a client attribute key that holds a connection id, and an action name.
 */
package org.renraren.server.webapp.phone;

public interface BxApplicationConfig {
	String PROP_NAME_CONNECTION_ID = "connectionId";

	String ACTION_USER_CHANGE_STATUS = "onUserChangeStatus";
}
