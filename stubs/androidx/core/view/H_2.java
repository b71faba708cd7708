package androidx.core.view;

import android.view.View;

/** Stand-in for androidx.core's ViewCompat (R8 name H_2). */
public final class H_2 {
    private H_2() {}

    /** setOnApplyWindowInsetsListener: the platform insets reach the listener as WindowInsetsCompat. */
    public static void u(View view, OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener == null ? null
                : (v, insets) -> listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets)).a.insets);
    }
}
