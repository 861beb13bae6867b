// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it runs one Loadable at a time on its own thread and reports on the thread that started it.
package com.google.android.exoplayer2.upstream;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Loader {

	public static final int RETRY = 0;
	public static final int RETRY_RESET_ERROR_COUNT = 1;
	public static final int DONT_RETRY = 2;
	public static final int DONT_RETRY_FATAL = 3;

	public interface Callback<T extends Loadable> {
		void onLoadCompleted(T loadable, long elapsedRealtimeMs, long loadDurationMs);

		void onLoadCanceled(T loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released);

		int onLoadError(T loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error);
	}

	public interface Loadable {
		void cancelLoad();

		boolean isLoadCanceled();

		void load() throws IOException, InterruptedException;
	}

	public interface ReleaseCallback {
		void onLoaderReleased();
	}

	private final ExecutorService executor;
	private Task<? extends Loadable> currentTask;
	private IOException fatalError;

	public Loader(final String threadName) {
		executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, threadName);
			}
		});
	}

	public <T extends Loadable> long startLoading(T loadable, Callback<T> callback, int minRetryCount) {
		Looper looper = Looper.myLooper();
		if (looper == null) {
			throw new IllegalStateException("startLoading needs a Looper thread");
		}
		long startTimeMs = SystemClock.elapsedRealtime();
		new Task<T>(looper, loadable, callback, minRetryCount, startTimeMs).start(0);
		return startTimeMs;
	}

	public boolean isLoading() {
		return currentTask != null;
	}

	public void cancelLoading() {
		currentTask.cancel(false);
	}

	public void maybeThrowError() throws IOException {
		if (fatalError != null) {
			throw fatalError;
		}
		if (currentTask != null && currentTask.currentError != null
				&& currentTask.errorCount > currentTask.minRetryCount) {
			throw currentTask.currentError;
		}
	}

	// returns true if the callback ran before returning
	public boolean release(final ReleaseCallback callback) {
		boolean callbackInvoked = false;
		if (currentTask != null) {
			currentTask.cancel(true);
			if (callback != null) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						callback.onLoaderReleased();
					}
				});
			}
		} else if (callback != null) {
			callback.onLoaderReleased();
			callbackInvoked = true;
		}
		executor.shutdown();
		return callbackInvoked;
	}

	private final class Task<T extends Loadable> extends Handler implements Runnable {
		private final T loadable;
		private final Loader.Callback<T> callback;
		private final int minRetryCount;
		private final long startTimeMs;
		private IOException currentError;
		private int errorCount;
		private volatile boolean released;

		Task(Looper looper, T loadable, Loader.Callback<T> callback, int minRetryCount, long startTimeMs) {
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
			// The loading thread is not interrupted here, unlike in the library, so a load() that
			// is blocked keeps running until it returns.
			loadable.cancelLoad();
			// On release the callback never receives onLoadCanceled with released set to true
			// here; the library calls it at once.
			if (released) {
				currentTask = null;
				removeCallbacksAndMessages(null);
			}
		}

		@Override
		public void run() {
			IOException error = null;
			try {
				if (!loadable.isLoadCanceled()) {
					loadable.load();
				}
			} catch (IOException e) {
				error = e;
			} catch (InterruptedException e) {
				loadable.cancelLoad();
			} catch (Exception e) {
				// Other exceptions become a plain IOException here; the library wraps them in its
				// own UnexpectedLoaderException.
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
			if (loadable.isLoadCanceled()) {
				callback.onLoadCanceled(loadable, nowMs, durationMs, false);
			} else if (error == null) {
				callback.onLoadCompleted(loadable, nowMs, durationMs);
			} else {
				currentError = error;
				int retryAction = callback.onLoadError(loadable, nowMs, durationMs, error);
				if (retryAction == DONT_RETRY_FATAL) {
					fatalError = error;
				} else if (retryAction != DONT_RETRY) {
					errorCount = retryAction == RETRY_RESET_ERROR_COUNT ? 1 : errorCount + 1;
					start(Math.min((errorCount - 1) * 1000, 5000));
				}
			}
		}
	}
}
