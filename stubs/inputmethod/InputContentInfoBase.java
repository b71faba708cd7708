package inputmethod;

import android.content.ClipDescription;
import android.net.Uri;

/** Stand-in for androidx.core's pre-25 InputContentInfoCompat impl. */
public final class InputContentInfoBase {
    public final Uri contentUri;
    public final ClipDescription description;
    public final Uri linkUri;

    public InputContentInfoBase(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.contentUri = contentUri;
        this.description = description;
        this.linkUri = linkUri;
    }
}
