/*
 * Wraps an executor so that each task clears its thread's operation context when it ends.
 * Lifecycle methods pass straight through to the wrapped executor. Because AbstractExecutorService
 * builds submit and invokeAll on execute, tasks given that way get the same cleanup.
 */
package kd.bos.thread;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.OperationContextCreator;

public class ThreadLifeCycleManager {
	/**
	 * Each task run by the returned executor ends by removing its thread's operation context.
	 */
	public static ExecutorService wrapExecutorService(ExecutorService es) {
		return new AbstractExecutorService() {
			@Override
			public void execute(Runnable command) {
				es.execute(() -> {
					try {
						command.run();
					} finally {
						// The finally runs even when the command throws, so a pooled thread never
						// carries one task's context into the next task.
						OperationContextCreator.remove();
					}
				});
			}

			@Override
			public void shutdown() {
				es.shutdown();
			}

			@Override
			public List<Runnable> shutdownNow() {
				return es.shutdownNow();
			}

			@Override
			public boolean isShutdown() {
				return es.isShutdown();
			}

			@Override
			public boolean isTerminated() {
				return es.isTerminated();
			}

			@Override
			public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
				return es.awaitTermination(timeout, unit);
			}
		};
	}
}
