package edit;

import android.widget.EditText;

/** Stand-in for androidx.emoji2's EditText helper: the EditText it serves. */
public final class EditTextHelper {
    public final EditText editText;

    public EditTextHelper(EditText editText) {
        this.editText = editText;
    }
}
