package app.statusbar;

import com.capacitorjs.plugins.statusbar.StatusBarPlugin;
import com.getcapacitor.PluginCall;

public final class StatusBarArgRunnable implements Runnable {

    public final int kind;
    public final StatusBarPlugin plugin;
    public final String argument;
    public final PluginCall call;

    public StatusBarArgRunnable(StatusBarPlugin plugin, String argument, PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.argument = argument;
        this.call = call;
    }

    @Override
        public final void run() {
        switch (kind) {

            case 0:
                {
                    StatusBarPlugin.setStyle(plugin, argument, call);
                    return;

                }
            default:
                {
                    StatusBarPlugin.setBackgroundColor(plugin, argument, call);
                    return;
                }

        }

    }

}
