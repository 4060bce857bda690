// Stand-in (stubs/): a call that RTMPClient sent (method and arguments) and the result the server gave back.
package org.renraren.server.service;

import java.util.Arrays;

public class PendingCall implements IPendingServiceCall {
	private final String method;
	private final Object[] arguments;
	private volatile Object result;

	public PendingCall(String method, Object[] arguments) {
		this.method = method;
		this.arguments = arguments == null ? new Object[0] : arguments;
	}

	public String getServiceMethodName() {
		return method;
	}

	public Object[] getArguments() {
		return arguments;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return method + Arrays.deepToString(arguments) + " -> " + result;
	}
}
