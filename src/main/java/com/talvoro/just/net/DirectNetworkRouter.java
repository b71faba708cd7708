package com.talvoro.just.net;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** No-op: every load goes to the network stack normally — no socket layer, no interception. */
final class DirectNetworkRouter implements NetworkRouter {

    // Not used for connecting; only reported through getServerUrl().
    private final String serverUrl;

    public DirectNetworkRouter(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public boolean isActive() {
        // Always false, since this router never sets up a socket layer or intercepts anything.
        return false;
    }

    /**
     * Posting rather than running inline means onReady always runs later on the main thread, even
     * when engage is called from the main thread.
     */
    @Override
    public void engage(@NonNull Runnable onReady) {
        // Nothing to set up; run the callback on the main thread.
        new Handler(Looper.getMainLooper()).post(onReady);
    }

    @Nullable
    @Override
    public String getServerUrl() {
        return serverUrl;
    }

    @NonNull
    @Override
    public ErrorAction onMainFrameError() {
        // Without a socket layer, a failed main-frame load is reported as offline.
        return ErrorAction.OFFLINE;
    }

    /**
     * There is no state to reset, react to or release, so these hooks are empty.
     */
    @Override
    public void resetForRetry() {}

    @Override
    public void onAppLoaded() {}

    @Override
    public void shutdown() {}
}
