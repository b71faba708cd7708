package androidx.core.view;

import android.net.Uri;
import android.os.Bundle;

/** Stand-in for androidx.core's ContentInfoCompat builder interface (R8 name c_2). */
public interface c_2 {
    ContentInfoCompat build();

    void setExtras(Bundle extras);

    /** setFlags */
    void s(int flags);

    void setLinkUri(Uri linkUri);
}
