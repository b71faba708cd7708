package androidx.appcompat.widget;

import menu.MenuCallback;

/** Stand-in for appcompat's ActionMenuView: its menu-builder callback and item-click listener. */
public class ActionMenuView {
    public MenuCallback menuBuilderCallback;
    public Object onMenuItemClickListener;
}
