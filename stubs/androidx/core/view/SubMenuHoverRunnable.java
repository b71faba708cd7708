package androidx.core.view;

import app.compat.CompatDelegate;
import menu.MenuInfo;
import menu.MenuItemModel;
import menu.MenuModel;

/** Stand-in for appcompat's cascading-menu hover runnable: closes the next menu. */
public final class SubMenuHoverRunnable implements Runnable {
    public final CompatDelegate delegate;
    public final MenuInfo nextInfo;
    public final MenuItemModel item;
    public final MenuModel menu;

    public SubMenuHoverRunnable(CompatDelegate delegate, MenuInfo nextInfo, MenuItemModel item, MenuModel menu) {
        this.delegate = delegate;
        this.nextInfo = nextInfo;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void run() {
        if (nextInfo != null) {
            nextInfo.menu.close(false);
        }
    }
}
