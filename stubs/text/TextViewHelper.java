package text;

import android.widget.TextView;

/** Stand-in for androidx.emoji2's TextView helper: the TextView it serves. */
public final class TextViewHelper {
    public final TextView textView;

    public TextViewHelper(TextView textView) {
        this.textView = textView;
    }
}
