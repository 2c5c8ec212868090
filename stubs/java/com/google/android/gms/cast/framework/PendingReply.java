/*
 * Stand-in for Google Play services' Cast host and a Cast device, which can't run here: the served
 * results come back from the Cast host. This one is set by the stand-in when the receiver has
 * answered.
 */
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.TimeUnit;

/**
 * A result delivered to its callback on the main thread. Waiting for it is not offered: the
 * receiver answers on the main thread, which a wait there would block.
 */
public final class PendingReply<R extends Result> extends PendingResult<R> {
	private final Handler main = new Handler(Looper.getMainLooper());
	private R result;
	private ResultCallback<? super R> callback;
	private boolean canceled;

	public void set(R value) {
		result = value;
		deliver();
	}

	@Override public void setResultCallback(ResultCallback<? super R> next) {
		callback = next;
		deliver();
	}

	@Override public void setResultCallback(ResultCallback<? super R> next, long time, TimeUnit unit) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Waiting throws UnsupportedOperationException here, whereas the library's pending results
	 * block in await until the result is ready.
	 */
	@Override public R await() { throw new UnsupportedOperationException(); }

	@Override public R await(long time, TimeUnit unit) { throw new UnsupportedOperationException(); }

	@Override public void cancel() { canceled = true; }

	@Override public boolean isCanceled() { return canceled; }

	private void deliver() {
		if (result == null || callback == null || canceled) return;
		ResultCallback<? super R> target = callback;
		R value = result;
		callback = null;
		main.post(() -> target.onResult(value));
	}
}
