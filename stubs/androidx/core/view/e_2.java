package androidx.core.view;

import android.content.ClipData;
import android.view.ContentInfo;

/** Stand-in for androidx.core's ContentInfoCompat.Compat interface (R8 name e_2). */
public interface e_2 {
    ClipData getClip();

    /** getFlags */
    int i();

    /** getSource */
    int o();

    ContentInfo getWrapped();
}
