package actionbar;

import android.view.Window;

/** Stand-in for appcompat's ToolbarActionBar menu callback: owner -> host -> window callback. */
public class ActionBarMenuCallback {
    public Owner owner;

    public static class Owner {
        public Host host;
    }

    public static class Host {
        public Window.Callback windowCallback;
    }
}
