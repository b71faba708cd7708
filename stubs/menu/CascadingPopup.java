package menu;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for appcompat's CascadingMenuPopup: its handler and the open menus, outermost first. */
public class CascadingPopup {
    public final Handler handler;
    public final List<MenuInfo> menuInfos = new ArrayList<>();

    public CascadingPopup(Handler handler) {
        this.handler = handler;
    }
}
