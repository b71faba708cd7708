package androidx.activity;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Stand-in for androidx's posted runnable (R8 name m); kind 2 shows the soft keyboard for the view. */
public final class m implements Runnable {
    public final int kind;
    public final View view;

    public m(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void run() {
        view.getContext().getSystemService(InputMethodManager.class).showSoftInput(view, 0);
    }
}
