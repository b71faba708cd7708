package com.talvoro.just.net;

import android.os.Handler;

import java.util.concurrent.Executor;

// Adapts a Handler to an Executor so async proxy callbacks are posted to the
// handler's thread.
public final class HandlerExecutor implements Executor {
	public final Handler handler;

	public HandlerExecutor(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void execute(Runnable command) {
		// Always queued on the handler's looper thread, never run inline on the caller's thread.
		handler.post(command);
	}
}
