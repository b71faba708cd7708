package menu;

/** Stand-in for appcompat's SubMenuBuilder: its parent menu and the item that opened it. */
public class SubMenuModel extends MenuModel {
    public final MenuModel parent;
    public final MenuItemModel item;

    public SubMenuModel(MenuModel parent, MenuItemModel item) {
        this.parent = parent;
        this.item = item;
    }
}
