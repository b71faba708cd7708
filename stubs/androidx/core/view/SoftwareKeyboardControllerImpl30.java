package androidx.core.view;

import android.view.View;

/** Stand-in for androidx.core's API-30 SoftwareKeyboardControllerCompat impl. */
public final class SoftwareKeyboardControllerImpl30 {
    public final int kind;
    public final View view;

    public SoftwareKeyboardControllerImpl30(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }
}
