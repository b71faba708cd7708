package widget;

import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for appcompat's Toolbar menu-item click listener: its toolbar. */
public class ToolbarClickListener {
    public final Toolbar toolbar = new Toolbar();

    /** The toolbar's menu host (H_3) and action-bar menu callback (J). */
    public static class Toolbar {
        public final MenuHost H_3 = new MenuHost();
        public Object J;
    }

    /** androidx.core's MenuHostHelper: offers an item to each provider. */
    public static class MenuHost {
        public final List<MenuItem.OnMenuItemClickListener> providers = new ArrayList<>();

        public boolean a(MenuItem item) {
            for (MenuItem.OnMenuItemClickListener provider : providers) {
                if (provider.onMenuItemClick(item)) return true;
            }
            return false;
        }
    }
}
