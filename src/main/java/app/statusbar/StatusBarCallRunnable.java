package app.statusbar;

import com.capacitorjs.plugins.statusbar.StatusBarPlugin;
import com.getcapacitor.PluginCall;

public final class StatusBarCallRunnable implements Runnable {

    public final int value;
    public final StatusBarPlugin plugin;
    public final PluginCall call;

    public StatusBarCallRunnable(StatusBarPlugin plugin, PluginCall call, int value) {
        this.value = value;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
        public final void run() {
        switch (value) {
            case 0: {
                StatusBarPlugin.hide(plugin, call);
                return;

            }
            default: {
                StatusBarPlugin.show(plugin, call);
                return;
            }

        }

    }

}
