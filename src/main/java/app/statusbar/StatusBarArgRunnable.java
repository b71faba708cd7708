package app.statusbar;

import com.capacitorjs.plugins.statusbar.StatusBarPlugin;
import com.getcapacitor.PluginCall;

public final class StatusBarArgRunnable implements Runnable {

    public final int value;
    public final StatusBarPlugin plugin;
    public final String key;
    public final PluginCall call;

    public StatusBarArgRunnable(StatusBarPlugin plugin, String key, PluginCall call, int value) {
        this.value = value;
        this.plugin = plugin;
        this.key = key;
        this.call = call;
    }

    @Override
        public final void run() {
        switch (value) {

            case 0:
                {
                    StatusBarPlugin.setStyle(plugin, key, call);
                    return;

                }
            default:
                {
                    StatusBarPlugin.setBackgroundColor(plugin, key, call);
                    return;
                }

        }

    }

}
