package nanoj.core.java.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for NanoJ's NanoJThreadExecutor, an outside library that can't be had here: runs tasks
 * on a pool with a thread per processor, and finish() waits for all of them.
 */
public class NanoJThreadExecutor {

	private final ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	// The boolean is not used by the stand-in; the only caller passes false.
	public NanoJThreadExecutor(boolean unused) {
	}

	public void execute(Runnable task) {
		pool.execute(task);
	}

	public void finish() {
		pool.shutdown();
		try {
			pool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
