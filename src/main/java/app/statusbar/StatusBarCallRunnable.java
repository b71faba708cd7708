package app.statusbar;

import com.capacitorjs.plugins.statusbar.StatusBarPlugin;
import com.getcapacitor.PluginCall;

public final class StatusBarCallRunnable implements Runnable {

    public final int kind;
    public final StatusBarPlugin plugin;
    public final PluginCall call;

    public StatusBarCallRunnable(StatusBarPlugin plugin, PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
        public final void run() {
        switch (kind) {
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
