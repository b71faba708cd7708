package widget;

import menu.MenuItemModel;
import menu.MenuModel;

/** Stand-in for appcompat's MenuItemHoverListener. */
public interface HoverListener {
    void scheduleMenuUpdate(MenuModel menu, MenuItemModel item);

    void cancelMenuUpdate(MenuModel menu, MenuItemModel item);
}
