package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import app.launch.ActivityRegistry;
import app.launch.RegisteredLaunch;
import app.statusbar.StatusBarArgRunnable;
import app.statusbar.StatusBarCallRunnable;
import com.capacitorjs.plugins.statusbar.StatusBarPlugin;
import com.getcapacitor.PluginCall;
import contract.ActivityResultContract;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppGlueTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void launchStartsContractIntentForRegisteredKey() {
        ActivityRegistry registry = new ActivityRegistry(activity);
        registry.requestCodes.put("pick", 42);
        ActivityResultContract contract = new ActivityResultContract() {
            @Override
            public Intent createIntent(Context context, Object input) {
                if (input == null) throw new IllegalArgumentException("no input");
                return new Intent(Intent.ACTION_PICK).putExtra("input", (String) input);
            }
        };
        RegisteredLaunch launch = new RegisteredLaunch(registry, "pick", contract, 0);
        launch.accept("photo");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(42, started.requestCode);
        assertEquals("photo", started.intent.getStringExtra("input"));
        assertEquals(List.of("pick"), registry.pendingKeys);

        registry.pendingKeys.clear();
        RegisteredLaunch otherMode = new RegisteredLaunch(registry, "pick", contract, 1);
        assertThrows(IllegalArgumentException.class, () -> otherMode.accept(null));
        assertTrue(registry.pendingKeys.isEmpty());

        otherMode.unregister();
        IllegalStateException unregistered = assertThrows(IllegalStateException.class, () -> launch.accept("photo"));
        assertEquals("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract
                + " and input photo. You must ensure the ActivityResultLauncher is registered before calling launch().",
                unregistered.getMessage());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void statusBarRunnablesApplyPluginActionsToWindow() {
        StatusBarPlugin plugin = new StatusBarPlugin(activity);
        View decor = activity.getWindow().getDecorView();
        PluginCall light = new PluginCall();
        new StatusBarArgRunnable(plugin, "LIGHT", light, 0).run();
        assertTrue(light.resolved);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        new StatusBarArgRunnable(plugin, "DARK", new PluginCall(), 0).run();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        PluginCall color = new PluginCall();
        new StatusBarArgRunnable(plugin, "#FF0000", color, 1).run();
        assertTrue(color.resolved);
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        PluginCall badColor = new PluginCall();
        new StatusBarArgRunnable(plugin, "crimson-ish", badColor, 1).run();
        assertFalse(badColor.resolved);
        assertEquals("Invalid color provided. Must be a hex string (ex: #ff0000)", badColor.rejectMessage);

        PluginCall hide = new PluginCall();
        new StatusBarCallRunnable(plugin, hide, 0).run();
        assertTrue(hide.resolved);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        new StatusBarCallRunnable(plugin, new PluginCall(), 1).run();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
