package widget;

import menu.MenuModel;
import menu.PresenterCallback;

/** Stand-in for appcompat's BaseMenuPresenter: its menu and callback. */
public class MenuPresenter {
    public MenuModel menu;
    public PresenterCallback callback;
}
