// Stand-in (stubs/): the second name of the media server's pending service call.
package org.renraren.server.service;

public interface IPendingServiceCall extends org.renraren.server.api.service.IPendingServiceCall {
}
