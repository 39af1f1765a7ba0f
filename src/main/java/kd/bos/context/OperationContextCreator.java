/*
 * Keeps one operation context per thread: getOrCreateForMq lazily creates and stores it, and
 * remove clears it so a reused thread starts fresh.
 */
package kd.bos.context;

public class OperationContextCreator {
	private static final ThreadLocal<OperationContext> CONTEXT = new ThreadLocal<>();

	/**
	 * Returns the calling thread's context, creating one for MQ when it has none.
	 */
	public static OperationContext getOrCreateForMq() {
		OperationContext context = CONTEXT.get();
		if (context == null) {
			context = new OperationContext();
			CONTEXT.set(context);
		}
		return context;
	}

	public static void remove() {
		CONTEXT.remove();
	}
}
