package menu;

/** Stand-in for CascadingMenuPopup.CascadingMenuInfo: one open menu. */
public class MenuInfo {
    public final MenuModel menu;

    public MenuInfo(MenuModel menu) {
        this.menu = menu;
    }
}
