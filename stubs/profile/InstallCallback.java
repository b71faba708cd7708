package profile;

import java.io.Serializable;

/** Stand-in for androidx.profileinstaller's DiagnosticsCallback result. */
public interface InstallCallback {
    void onInstallResult(int resultCode, Serializable data);
}
