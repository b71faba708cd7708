package app.launch;

import android.app.Activity;

import contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Stand-in for androidx.activity's ActivityResultRegistry of an activity. */
public class ActivityRegistry {
    public final LinkedHashMap<String, Integer> requestCodes = new LinkedHashMap<>();
    public final ArrayList<String> pendingKeys = new ArrayList<>();
    public final Activity activity;

    public ActivityRegistry(Activity activity) {
        this.activity = activity;
    }

    public void dispatch(int requestCode, ActivityResultContract contract, Object input) {
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode);
    }

    public void removeKey(String key) {
        requestCodes.remove(key);
    }
}
