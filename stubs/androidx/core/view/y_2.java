package androidx.core.view;

import android.view.View;

/** Stand-in for androidx.core's API-30 SoftwareKeyboardControllerCompat impl (R8 name y_2). */
public final class y_2 {
    public final int kind;
    public View d;

    public y_2(int kind, View view) {
        this.kind = kind;
        this.d = view;
    }
}
