package contract;

import android.content.Context;
import android.content.Intent;

/** Stand-in for androidx.activity's ActivityResultContract: the intent a launch starts. */
public abstract class ActivityResultContract {
    public abstract Intent createIntent(Context context, Object input);
}
