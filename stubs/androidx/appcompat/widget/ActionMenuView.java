package androidx.appcompat.widget;

import menu.MenuCallback;

/** Stand-in for appcompat's ActionMenuView: its menu-builder callback (w) and item-click listener (B). */
public class ActionMenuView {
    public MenuCallback w;
    public Object B;
}
