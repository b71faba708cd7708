package app.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.EditText;

import actionbar.ActionBarMenuCallback;
import androidx.appcompat.widget.ActionMenuView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.profileinstaller.ProfileInstallReceiver;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.WebMessageListener;
import menu.CascadingPopup;
import menu.MenuCallback;
import menu.MenuInfo;
import menu.MenuItemModel;
import menu.MenuModel;
import menu.PresenterCallback;
import menu.SubMenuModel;
import widget.MenuPresenter;
import widget.ToolbarClickListener;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.chromium.support_lib_glue.WebViewGlue;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CompatDelegateTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> glueFeatures = new ArrayList<>(WebViewGlue.features);

    @After
    public void tearDown() {
        WebViewGlue.features.clear();
        WebViewGlue.features.addAll(glueFeatures);
    }

    @Test
    public void providerFactoryHandsOnToWebViewGlue() {
        assertArrayEquals(glueFeatures.toArray(), FactoryHolder.factory.getFeatures());
        ProxyControllerBoundaryInterface controller = FactoryHolder.factory.getProxyController();
        controller.setProxyOverride(new String[][] {{"*", "127.0.0.1:1"}}, new String[0], () -> { }, Runnable::run);
        assertEquals("127.0.0.1:1", WebViewGlue.proxyController.rules[0][1]);
        WebView webView = new WebView(app);
        assertEquals(webView.toString(), FactoryHolder.factory.createWebView(webView).toString());
    }

    /** A web message of the given payload type; getData() gives "plain". */
    private static InvocationHandler message(int payloadType) {
        InvocationHandler payload = (proxy, m, args) -> switch (m.getName()) {
            case "getType" -> payloadType;
            case "getAsString" -> "text";
            case "getAsArrayBuffer" -> new byte[] {1, 2};
            default -> null;
        };
        InvocationHandler port = (proxy, m, args) -> null;
        return (proxy, m, args) -> switch (m.getName()) {
            case "getPorts" -> new InvocationHandler[] {port};
            case "getMessagePayload" -> payload;
            case "getData" -> "plain";
            default -> null;
        };
    }

    @Test
    public void webMessagesReachCapacitorsHandler() {
        MessageHandler handler = new MessageHandler();
        CompatDelegate listener = new CompatDelegate(3, new WebMessageListener(handler));
        WebView webView = new WebView(app);
        Uri origin = Uri.parse("https://helix.talvoro.com");
        InvocationHandler reply = (proxy, m, args) -> ((Callable<?>) args[0]).call();
        listener.onPostMessage(webView, message(0), origin, true, reply);
        assertEquals("text", handler.message.data);
        assertEquals(11, handler.message.ports[0].getKind()); // the transferred port comes along
        assertSame(origin, handler.sourceOrigin);
        assertTrue(handler.isMainFrame);
        assertNotNull(handler.replyProxy);
        listener.onPostMessage(webView, message(1), origin, false, reply);
        assertArrayEquals(new byte[] {1, 2}, handler.message.arrayBuffer);
        assertFalse(handler.isMainFrame);
        handler.message = null;
        listener.onPostMessage(webView, message(7), origin, true, reply);
        assertNull(handler.message); // unknown payload type: dropped
        WebViewGlue.features.remove("WEB_MESSAGE_ARRAY_BUFFER");
        listener.onPostMessage(webView, message(1), origin, true, reply);
        assertEquals("plain", handler.message.data);
    }

    @Test
    public void softKeyboardShowsForFocusedEditorAndHides() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        EditText editor = new EditText(activity);
        activity.setContentView(editor);
        controller.windowFocusChanged(true);
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        CompatDelegate keyboard = new CompatDelegate(15, editor);
        keyboard.focusEditor();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFocused());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        keyboard.hideKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void promptIsConfirmedWithInputOrCancelled() {
        JsPromptResult confirmed = new JsPromptResult(result -> { });
        new CompatDelegate(0, confirmed).confirmPrompt("typed", true);
        assertTrue(confirmed.getResult());
        assertEquals("typed", confirmed.getStringResult());
        JsPromptResult cancelled = new JsPromptResult(result -> { });
        new CompatDelegate(0, cancelled).confirmPrompt("typed", false);
        assertFalse(cancelled.getResult());
    }

    @Test
    public void menuCallbacks() {
        List<Object> calls = new ArrayList<>();
        MenuPresenter presenter = new MenuPresenter();
        presenter.menu = new MenuModel();
        presenter.callback = new PresenterCallback() {
            @Override
            public boolean dispatchSubMenu(MenuModel menu) {
                return calls.add(menu);
            }

            @Override
            public void closeMenu(MenuModel menu, boolean allMenusAreClosing) {
                calls.add(allMenusAreClosing);
            }
        };
        CompatDelegate presenterCallback = new CompatDelegate(0, presenter);
        assertFalse(presenterCallback.dispatchSubMenu(presenter.menu));
        SubMenuModel subMenu = new SubMenuModel(presenter.menu, new MenuItemModel());
        assertTrue(presenterCallback.dispatchSubMenu(subMenu));
        presenterCallback.closeMenu(subMenu, true);
        assertTrue(presenter.menu.closed);
        assertEquals(List.of(subMenu, true), calls);

        CascadingPopup popup = new CascadingPopup(new Handler(Looper.getMainLooper()));
        MenuModel first = new MenuModel();
        MenuModel next = new MenuModel();
        popup.menuInfos.add(new MenuInfo(first));
        popup.menuInfos.add(new MenuInfo(next));
        CompatDelegate hover = new CompatDelegate(0, popup);
        hover.scheduleMenuUpdate(first, new MenuItemModel());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertFalse(next.closed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(next.closed);
        next.closed = false;
        hover.scheduleMenuUpdate(first, new MenuItemModel());
        hover.cancelMenuUpdate(first, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(next.closed);

        ActionMenuView menuView = new ActionMenuView();
        ToolbarClickListener toolbarListener = new ToolbarClickListener();
        menuView.onMenuItemClickListener = toolbarListener;
        CompatDelegate menuCallback = new CompatDelegate(0, menuView);
        MenuItem item = new RoboMenuItem(7);
        assertFalse(menuCallback.onMenuItemClick(first, item));
        toolbarListener.toolbar.menuHostHelper.providers.add(clicked -> clicked == item);
        assertTrue(menuCallback.onMenuItemClick(first, item));
        toolbarListener.toolbar.menuHostHelper.providers.clear();
        ActionBarMenuCallback actionBar = new ActionBarMenuCallback();
        actionBar.owner = new ActionBarMenuCallback.Owner();
        actionBar.owner.host = new ActionBarMenuCallback.Host();
        actionBar.owner.host.windowCallback = new Activity() {
            @Override
            public boolean onMenuItemSelected(int featureId, MenuItem selected) {
                return selected.getItemId() == 7;
            }
        };
        toolbarListener.toolbar.onMenuItemClickListener = actionBar;
        assertTrue(menuCallback.onMenuItemClick(first, item));
        menuView.menuBuilderCallback = new MenuCallback() {
            @Override
            public boolean onMenuItemClick(MenuModel menu, MenuItem clicked) {
                return false;
            }

            @Override
            public void onSubMenuOpened(MenuModel menu) {
                calls.add(menu);
            }
        };
        menuCallback.onSubMenuOpened(subMenu);
        assertSame(subMenu, calls.get(2));
    }

    @Test
    public void coordinatorLayoutTakesNewInsetsOnly() {
        CoordinatorLayout layout = new CoordinatorLayout(app);
        WindowInsets platform = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 30, 0, 0)).build();
        WindowInsetsCompat insets = new WindowInsetsCompat(platform);
        CompatDelegate delegate = new CompatDelegate(0, layout);
        assertSame(insets, delegate.onApplyWindowInsets(layout, insets));
        assertSame(insets, layout.lastInsets);
        assertTrue(layout.drawStatusBarBackground);
        assertFalse(layout.willNotDraw());
        assertTrue(layout.isLayoutRequested());
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        layout.layout(0, 0, 10, 10);
        delegate.onApplyWindowInsets(layout, new WindowInsetsCompat(platform));
        assertSame(insets, layout.lastInsets);
        assertFalse(layout.isLayoutRequested());
    }

    @Test
    public void contentInfoBuilderAndWrapper() {
        ClipData clip = ClipData.newPlainText("label", "text");
        Bundle extras = new Bundle();
        Uri link = Uri.parse("https://helix.talvoro.com/a");
        CompatDelegate builder = new CompatDelegate(clip, ContentInfo.SOURCE_CLIPBOARD);
        builder.setExtras(extras);
        builder.setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT);
        builder.setLinkUri(link);
        ContentInfoCompat info = builder.build();
        assertSame(clip, info.compat.getClip());
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, info.compat.getFlags());
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, info.compat.getSource());
        assertSame(extras, info.compat.getWrapped().getExtras());
        assertEquals(link, info.compat.getWrapped().getLinkUri());
        assertEquals("ContentInfoCompat{" + info.compat.getWrapped() + "}", info.compat.toString());
    }

    @Test
    public void profileInstallResultBecomesReceiverResultCode() {
        List<Integer> codes = new ArrayList<>();
        app.registerReceiver(new ProfileInstallReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new CompatDelegate(0, this).onInstallResult(7, new IOException("disk full"));
            }
        }, new IntentFilter("androidx.profileinstaller.action.INSTALL_PROFILE"), Context.RECEIVER_NOT_EXPORTED);
        app.sendOrderedBroadcast(new Intent("androidx.profileinstaller.action.INSTALL_PROFILE"), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        codes.add(getResultCode());
                    }
                }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(7), codes);
        assertEquals("RESULT_IO_EXCEPTION", ShadowLog.getLogsForTag("ProfileInstaller").get(0).msg);
    }
}
