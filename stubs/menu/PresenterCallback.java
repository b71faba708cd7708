package menu;

/** Stand-in for appcompat's MenuPresenter.Callback. */
public interface PresenterCallback {
    boolean dispatchSubMenu(MenuModel menu);

    void closeMenu(MenuModel menu, boolean allMenusAreClosing);
}
