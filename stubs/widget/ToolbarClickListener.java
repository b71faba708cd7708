package widget;

import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for appcompat's Toolbar menu-item click listener: its toolbar. */
public class ToolbarClickListener {
    public final Toolbar toolbar = new Toolbar();

    /** The toolbar's menu host helper and its own item-click listener (the action bar's menu callback). */
    public static class Toolbar {
        public final MenuHostHelper menuHostHelper = new MenuHostHelper();
        public Object onMenuItemClickListener;
    }

    /** androidx.core's MenuHostHelper: offers an item to each provider. */
    public static class MenuHostHelper {
        public final List<MenuItem.OnMenuItemClickListener> providers = new ArrayList<>();

        public boolean onMenuItemSelected(MenuItem item) {
            for (MenuItem.OnMenuItemClickListener provider : providers) {
                if (provider.onMenuItemClick(item)) return true;
            }
            return false;
        }
    }
}
