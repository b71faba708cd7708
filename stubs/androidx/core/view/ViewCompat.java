package androidx.core.view;

import android.view.View;

/** Stand-in for androidx.core's ViewCompat. */
public final class ViewCompat {
    private ViewCompat() {}

    /** The platform insets reach the listener as WindowInsetsCompat. */
    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener == null ? null
                : (v, insets) -> listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets)).insets);
    }
}
