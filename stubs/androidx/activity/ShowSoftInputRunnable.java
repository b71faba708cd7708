package androidx.activity;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Stand-in for androidx's posted runnable; kind 2 shows the soft keyboard for the view. */
public final class ShowSoftInputRunnable implements Runnable {
    public final int kind;
    public final View view;

    public ShowSoftInputRunnable(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void run() {
        view.getContext().getSystemService(InputMethodManager.class).showSoftInput(view, 0);
    }
}
