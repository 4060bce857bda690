// Stand-in (stubs/): a remote call and its result.
package org.renraren.server.api.service;

public interface IPendingServiceCall {
	String getServiceMethodName();

	Object[] getArguments();

	Object getResult();
}
