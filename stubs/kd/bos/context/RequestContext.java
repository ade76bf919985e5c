/*
 * Stand-in for the host report platform's RequestContext: one signed-in user (sign-in is the
 * host's, not rebuilt here).
 */
package kd.bos.context;

public class RequestContext {

	private static final RequestContext CURRENT = new RequestContext(1L);

	private final long currUserId;

	private RequestContext(long currUserId) {
		this.currUserId = currUserId;
	}

	public static RequestContext get() {
		return CURRENT;
	}

	public long getCurrUserId() {
		return currUserId;
	}
}
