package display;

import android.view.Window;

/** Stand-in for androidx.core's WindowCompat API-30 outline. */
public final class WindowApi {
    private WindowApi() {}

    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}
