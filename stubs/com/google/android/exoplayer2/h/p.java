// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// h.p = upstream.Loader: runs one Loadable at a time on its own thread and reports on the thread that
// started it. p.a_2 = Loader.Callback, p.c = Loader.Loadable, p.d = Loader.ReleaseCallback.
package com.google.android.exoplayer2.h;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class p {

	public interface a_2<T extends c> {
		// onLoadCompleted
		void a(T loadable, long elapsedRealtimeMs, long loadDurationMs);

		// onLoadCanceled
		void a(T loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released);

		// onLoadError: 0 retry, 1 retry and reset the error count, 2 don't retry, 3 don't retry (fatal)
		int a(T loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error);
	}

	public interface c {
		// cancelLoad
		void a();

		// isLoadCanceled
		boolean b();

		// load
		void c() throws IOException, InterruptedException;
	}

	public interface d {
		// onLoaderReleased
		void b();
	}

	private final ExecutorService executor;
	private Task<? extends c> currentTask;
	private IOException fatalError;

	public p(final String threadName) {
		executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, threadName);
			}
		});
	}

	// startLoading
	public <T extends c> long a(T loadable, a_2<T> callback, int minRetryCount) {
		Looper looper = Looper.myLooper();
		if (looper == null) {
			throw new IllegalStateException("startLoading needs a Looper thread");
		}
		long startTimeMs = SystemClock.elapsedRealtime();
		new Task<T>(looper, loadable, callback, minRetryCount, startTimeMs).start(0);
		return startTimeMs;
	}

	// isLoading
	public boolean a() {
		return currentTask != null;
	}

	// cancelLoading
	public void b() {
		currentTask.cancel(false);
	}

	// maybeThrowError
	public void c() throws IOException {
		if (fatalError != null) {
			throw fatalError;
		}
		if (currentTask != null && currentTask.currentError != null
				&& currentTask.errorCount > currentTask.minRetryCount) {
			throw currentTask.currentError;
		}
	}

	// release: true if the callback ran before returning
	public boolean a(final d callback) {
		boolean callbackInvoked = false;
		if (currentTask != null) {
			currentTask.cancel(true);
			if (callback != null) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						callback.b();
					}
				});
			}
		} else if (callback != null) {
			callback.b();
			callbackInvoked = true;
		}
		executor.shutdown();
		return callbackInvoked;
	}

	private final class Task<T extends c> extends Handler implements Runnable {
		private final T loadable;
		private final a_2<T> callback;
		private final int minRetryCount;
		private final long startTimeMs;
		private IOException currentError;
		private int errorCount;
		private volatile boolean released;

		Task(Looper looper, T loadable, a_2<T> callback, int minRetryCount, long startTimeMs) {
			super(looper);
			this.loadable = loadable;
			this.callback = callback;
			this.minRetryCount = minRetryCount;
			this.startTimeMs = startTimeMs;
		}

		void start(long delayMs) {
			currentTask = this;
			if (delayMs > 0) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						executor.execute(Task.this);
					}
				}, delayMs);
			} else {
				executor.execute(this);
			}
		}

		void cancel(boolean released) {
			this.released = released;
			currentError = null;
			loadable.a();
			if (released) {
				currentTask = null;
				removeCallbacksAndMessages(null);
			}
		}

		@Override
		public void run() {
			IOException error = null;
			try {
				if (!loadable.b()) {
					loadable.c();
				}
			} catch (IOException e) {
				error = e;
			} catch (InterruptedException e) {
				loadable.a();
			} catch (Exception e) {
				error = new IOException(e);
			}
			final IOException result = error;
			if (!released) {
				post(new Runnable() {
					@Override
					public void run() {
						finish(result);
					}
				});
			}
		}

		private void finish(IOException error) {
			if (released) {
				return;
			}
			currentTask = null;
			long nowMs = SystemClock.elapsedRealtime();
			long durationMs = nowMs - startTimeMs;
			if (loadable.b()) {
				callback.a(loadable, nowMs, durationMs, false);
			} else if (error == null) {
				callback.a(loadable, nowMs, durationMs);
			} else {
				currentError = error;
				int retryAction = callback.a(loadable, nowMs, durationMs, error);
				if (retryAction == 3) {
					fatalError = error;
				} else if (retryAction != 2) {
					errorCount = retryAction == 1 ? 1 : errorCount + 1;
					start(Math.min((errorCount - 1) * 1000, 5000));
				}
			}
		}
	}
}
