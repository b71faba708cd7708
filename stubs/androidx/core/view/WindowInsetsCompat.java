package androidx.core.view;

import android.graphics.Insets;
import android.view.WindowInsets;

import graphics.InsetValues;

/** Stand-in for androidx.core's WindowInsetsCompat over the platform WindowInsets. */
public class WindowInsetsCompat {
    public final Impl a;

    public WindowInsetsCompat(WindowInsets insets) {
        a = new Impl(insets);
    }

    /** Top system-window inset. */
    public int d() {
        return a.f(WindowInsets.Type.systemBars()).top;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WindowInsetsCompat && a.insets.equals(((WindowInsetsCompat) o).a.insets);
    }

    @Override
    public int hashCode() {
        return a.insets.hashCode();
    }

    /** The API-30 implementation (R8 field a). */
    public static final class Impl {
        public final WindowInsets insets;

        Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /** getInsets(typeMask) */
        public InsetValues f(int typeMask) {
            Insets i = insets.getInsets(typeMask);
            return new InsetValues(i.left, i.top, i.right, i.bottom);
        }

        /** isConsumed */
        public boolean m() {
            return insets.isConsumed();
        }
    }
}
