package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.core.view.WindowInsetsCompat;

/** Stand-in for androidx's CoordinatorLayout: its last insets (l) and whether it draws the status bar (m). */
public class CoordinatorLayout extends FrameLayout {
    public WindowInsetsCompat l;
    public boolean m;

    public CoordinatorLayout(Context context) {
        super(context);
    }
}
