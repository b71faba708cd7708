package androidx.profileinstaller;

import android.content.BroadcastReceiver;

/** Stand-in for androidx.profileinstaller's ProfileInstallReceiver (profile installation is the device's). */
public abstract class ProfileInstallReceiver extends BroadcastReceiver {
}
