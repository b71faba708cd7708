package menu;

/** Stand-in for appcompat's MenuItemImpl (no member is called here). */
public class MenuItemModel {
}
