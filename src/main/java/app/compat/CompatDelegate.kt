/*
 * Wraps one of many unrelated objects behind a single class whose integer kind records which
 * constructor built it and which overridden callbacks apply. Methods cast target to the type they
 * expect, so calling a method meant for another kind throws ClassCastException. Secondary
 * constructors choose the wrapped object: content-info builders and values, WebView
 * support-library factories, proxy controllers, menu presenters, popups, layouts, keyboard helpers
 * and pools. WebView messages come in through onPostMessage, which rewraps ports, payload and
 * reply handler before handing them to MessageHandler. Menu callbacks forward to the callback held
 * by the wrapped presenter or view.
 */
package app.compat

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JsPromptResult
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.ActionMenuView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.SoftwareKeyboardControllerImpl30
import androidx.core.view.SubMenuHoverRunnable
import androidx.core.view.WindowInsetsCompat
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.webkit.ProxyConfig
import androidx.webkit.WebMessageCompat

import actionbar.ActionBarMenuCallback
import com.talvoro.just.net.HandlerExecutor
import com.talvoro.just.net.RouterTask
import com.getcapacitor.MessageHandler
import com.getcapacitor.WebMessageListener
import coordinator.ChildLayoutParams
import edit.EditTextHelper
import inputmethod.InputContentInfoApi25
import inputmethod.InputContentInfoBase

import menu.CascadingPopup
import menu.MenuCallback
import menu.MenuInfo
import menu.MenuItemModel
import menu.MenuModel
import menu.PresenterCallback
import menu.SubMenuModel

import pool.ConnectionPool
import profile.InstallCallback
import tasks.TaskRunner
import text.TextViewHelper
import threading.WorkerThreadFactory

import widget.HoverListener
import widget.MenuPresenter
import widget.ToolbarClickListener
import widget.WidgetListener

import java.io.Serializable
import java.lang.reflect.InvocationHandler
import java.util.Collections
import java.util.LinkedHashSet
import java.util.Objects
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.apache.cordova.G_2
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

/**
 * Multi-purpose delegate: [kind] tells which object [target] wraps and which of the
 * implemented callbacks apply to it.
 */
class CompatDelegate(val kind: Int, var target: Any?) :

    HoverListener, PresenterCallback, MenuCallback, WidgetListener, OnApplyWindowInsetsListener, ContentInfoCompat.BuilderCompat, ContentInfoCompat.Compat, G_2, InstallCallback, ProviderFactory,
    WebMessageListenerBoundaryInterface {

    /**
     * Starts with a null target; applyProxyOverride is the only method that fills a null target
     * itself, while hideKeyboard and focusEditor treat null as nothing to do.
     */
    constructor(kind: Int, flag: Boolean) : this(kind, null)

    /**
     * Kind 16 picks a keyboard helper by API level: from Android 11 (R) a
     * SoftwareKeyboardControllerImpl30, below it a kind 15 CompatDelegate holding the view
     * directly, which hideKeyboard and focusEditor can act on.
     */
    constructor(view: View) : this(16, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SoftwareKeyboardControllerImpl30(15, view) else CompatDelegate(15, view))

    constructor(kind: Int) : this(kind, null) {
        // Kind 9 gets an empty insertion-ordered set; every other kind, for example 7, gets a
        // ConnectionPool built on the shared TaskRunner.INSTANCE.
        target = when (kind) {
            9 -> LinkedHashSet<Any>()
            else -> ConnectionPool(TaskRunner.INSTANCE)
        }
    }

    constructor(view: TextView) : this(5, TextViewHelper(view))
    constructor(editText: EditText) : this(4, EditTextHelper(editText))
    /**
     * From API 25 (N_MR1) the platform-backed variant is used, below it the base variant; both get
     * the same three arguments.
     */
    constructor(contentUri: Uri, description: ClipDescription, linkUri: Uri) : this(2, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) InputContentInfoApi25(contentUri, description, linkUri) else InputContentInfoBase(contentUri, description, linkUri))

    /**
     * Zero core threads and no upper bound; the SynchronousQueue holds no tasks, so each
     * submission goes straight to an idle thread or a new one, and idle threads end after 60
     * seconds.
     */
    constructor(threadFactory: WorkerThreadFactory) : this(8, ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue<Runnable>(), threadFactory))

    /**
     * Kind 14 holds a finished ContentInfo, read by the getters below and toString; kind 13 holds
     * a builder that the setters change and build finishes.
     */
    constructor(info: ContentInfo) : this(14, info)
    constructor(clip: ClipData, source: Int) : this(13, ContentInfo.Builder(clip, source))

    override fun getClip(): ClipData = (target as ContentInfo).clip
    override fun getFlags(): Int = (target as ContentInfo).flags
    override fun getSource(): Int = (target as ContentInfo).source
    override fun getWrapped(): ContentInfo = target as ContentInfo

    /**
     * Reports the features of the wrapped factory, unlike getSupportedFeatures below, which
     * returns the fixed pair this listener handles.
     */
    override fun getFeatures(): Array<String> = (target as WebViewProviderFactoryBoundaryInterface).getSupportedFeatures()

    override fun getSupportedFeatures(): Array<String> = arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")

    /**
     * castToSuppLibClass turns the raw object returned by the factory into the boundary interface
     * so its methods can be called.
     */
    override fun getProxyController(): ProxyControllerBoundaryInterface =
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(ProxyControllerBoundaryInterface::class.java, (target as WebViewProviderFactoryBoundaryInterface).getProxyController())

    override fun createWebView(webview: WebView): WebViewProviderBoundaryInterface {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebViewProviderBoundaryInterface::class.java, (target as WebViewProviderFactoryBoundaryInterface).createWebView(webview))
    }

    /**
     * Each incoming port is wrapped as a kind 11 delegate in the same order, so port i of the
     * boundary message is element i of the array given to WebMessageCompat. With typed payloads,
     * type 0 is read as a string and type 1 as an array buffer; any other type leaves payload null
     * and the message reaches no handler. The reply handler becomes a ReplyProxy through
     * getOrCreatePeer, and target must be a WebMessageListener whose handler receives the message.
     */
    override fun onPostMessage(webview: WebView, message: InvocationHandler, sourceOrigin: Uri, isMainFrame: Boolean, replyHandler: InvocationHandler) {
        val boundary = BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageBoundaryInterface::class.java, message)
        val ports = boundary.getPorts()
        val portDelegates = arrayOfNulls<CompatDelegate>(ports.size)
        for (i in ports.indices) {
            portDelegates[i] = CompatDelegate(11, BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessagePortBoundaryInterface::class.java, ports[i]))
        }
        // Typed payloads are read only when the feature is available, plain data otherwise
        val payload = if (Features.messagePayload.isSupported()) {
            val payloadBoundary = BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessagePayloadBoundaryInterface::class.java, boundary.getMessagePayload())
            when (payloadBoundary.getType()) {
                0 -> WebMessageCompat(payloadBoundary.getAsString(), portDelegates)
                1 -> WebMessageCompat(payloadBoundary.getAsArrayBuffer(), portDelegates)
                else -> null
            }
        } else {
            WebMessageCompat(boundary.getData(), portDelegates)
        }

        if (payload != null) {
            val reply = BoundaryInterfaceReflectionUtil.castToSuppLibClass(JsReplyProxyBoundaryInterface::class.java, replyHandler)
            val replyProxy = reply.getOrCreatePeer(ReplyProxyFactory(reply)) as ReplyProxy
            MessageHandler.handleWebMessage((target as WebMessageListener).handler, webview, payload, sourceOrigin, isMainFrame, replyProxy)
        }
    }

    /**
     * Flattens each proxy rule into a two-element array of scheme then url, so two rules give
     * [[scheme1, url1], [scheme2, url2]]. Without reverse bypass only the proxy-override feature
     * is needed; with reverse bypass both features are needed, otherwise the call throws. The
     * controller is fetched into target on first use and reused afterwards.
     */
    fun applyProxyOverride(config: ProxyConfig, executor: HandlerExecutor, listener: RouterTask) {
        val proxyOverride = Features.proxyOverride
        val reverseBypassOverride = Features.proxyOverrideReverseBypass
        val list = Collections.unmodifiableList(config.rules)
        val rules = Array(list.size) { arrayOfNulls<String>(2) }
        for (i in list.indices) {
            rules[i][0] = list[i].scheme
            rules[i][1] = list[i].url
        }
        val bypassRules = Collections.unmodifiableList(config.bypassRules).toTypedArray()
        if (proxyOverride.isSupported() && !config.reverseBypass) {
            if (target == null) target = FactoryHolder.factory.getProxyController()
            (target as ProxyControllerBoundaryInterface).setProxyOverride(rules, bypassRules, listener, executor)
        } else if (proxyOverride.isSupported() && reverseBypassOverride.isSupported()) {
            if (target == null) target = FactoryHolder.factory.getProxyController()
            (target as ProxyControllerBoundaryInterface).setProxyOverride(rules, bypassRules, listener, executor, config.reverseBypass)
        } else {
            throw UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK")
        }
    }

    /**
     * Does nothing for a null target; otherwise asks the input method service to hide the keyboard
     * for the view's window with no extra flags.
     */
    fun hideKeyboard() {
        val view = target as View?
        if (view != null) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Returns false for the presenter's own root menu so only submenus are forwarded; checkNotNull
     * throws IllegalStateException if the submenu has no item, and the result is false when the
     * presenter has no callback.
     */
    override fun dispatchSubMenu(menu: MenuModel): Boolean {
        val presenter = target as MenuPresenter
        if (menu === presenter.menu) return false
        checkNotNull((menu as SubMenuModel).item)
        val callback = presenter.callback
        return callback != null && callback.dispatchSubMenu(menu)
    }
    /**
     * Closing a submenu first closes its whole root menu, then the presenter's callback, if any,
     * gets the original arguments.
     */
    override fun closeMenu(menu: MenuModel?, allMenusAreClosing: Boolean) {
        if (menu is SubMenuModel) menu.parent.getRootMenu().close(false)
        val callback = (target as MenuPresenter).callback
        callback?.closeMenu(menu, allMenusAreClosing)
    }

    /**
     * Codes 6, 7 and 8 are logged as errors with data as the cause; code 9 and unknown codes get
     * an empty name. Every code, logged or not, becomes the receiver's result code.
     */
    override fun onInstallResult(resultCode: Int, data: Serializable?) {
        val resultName = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            Log.e("ProfileInstaller", resultName, data as Throwable?)
        }
        (target as ProfileInstallReceiver).setResultCode(resultCode)
    }

    /**
     * Clears every pending post on the popup handler, then finds the entry whose menu is this
     * exact instance; if none matches it returns with nothing scheduled. With three entries and
     * the menu at index 1, index 2 becomes nextInfo; at index 2, nextInfo stays null. The task is
     * posted with the menu as token 200 ms ahead, so cancelMenuUpdate for the same menu can remove
     * it.
     */
    override fun scheduleMenuUpdate(menu: MenuModel?, item: MenuItemModel?) {
        val popup = target as CascadingPopup
        popup.handler.removeCallbacksAndMessages(null)
        var nextInfo: MenuInfo? = null
        val list = popup.menuInfos
        var index = -1
        for (i in list.indices) {
            if (menu === (list[i] as MenuInfo).menu) {
                index = i
                break
            }
        }
        if (index == -1) return
        if (index + 1 < list.size) nextInfo = list[index + 1] as MenuInfo
        val updateTask = SubMenuHoverRunnable(this, nextInfo, item, menu)
        popup.handler.postAtTime(updateTask, menu, SystemClock.uptimeMillis() + 200)
    }
    /**
     * Removes only callbacks posted with this menu as token, leaving those of other menus.
     */
    override fun cancelMenuUpdate(menu: MenuModel?, item: MenuItemModel?) {
        (target as CascadingPopup).handler.removeCallbacksAndMessages(menu)
    }

    /**
     * These three state callbacks have no effect for any kind.
     */
    override fun onStateChanged(state: Int) {}

    override fun onFlagChanged(flag: Int) {}

    override fun onOffsetChanged(position: Int, offset: Float) {}

    /**
     * Work runs only when the insets differ from the stored ones; Objects.equals also copes with
     * no stored insets yet. A top system inset above 0 turns on the status bar background, and
     * drawing is skipped only with no top inset and no background. The layout is re-requested
     * after a change, and the insets are always returned as received.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val coordinatorLayout = target as CoordinatorLayout
        if (!Objects.equals(coordinatorLayout.lastInsets, insets)) {
            coordinatorLayout.lastInsets = insets
            val isTop = insets.getSystemWindowInsetTop() > 0
            coordinatorLayout.drawStatusBarBackground = isTop
            coordinatorLayout.setWillNotDraw(!isTop && coordinatorLayout.background == null)
            if (!insets.isConsumed()) {
                var i = 0
                val count = coordinatorLayout.childCount
                while (i < count) {
                    val child = coordinatorLayout.getChildAt(i)
                    if (child.getFitsSystemWindows()) {
                        child.layoutParams as ChildLayoutParams
                    }
                    i++
                }
            }
            coordinatorLayout.requestLayout()
        }
        return insets
    }

    /**
     * Forwards to the ActionMenuView's builder callback only when one is set.
     */
    override fun onSubMenuOpened(menu: MenuModel?) {
        val callback = (target as ActionMenuView).menuBuilderCallback
        callback?.onSubMenuOpened(menu)
    }

    /**
     * The three setters need kind 13, whose target is a ContentInfo.Builder.
     */
    override fun setExtras(extras: Bundle?) {
        (target as ContentInfo.Builder).setExtras(extras)
    }

    override fun setFlags(flags: Int) {
        (target as ContentInfo.Builder).setFlags(flags)
    }

    override fun setLinkUri(linkUri: Uri?) {
        (target as ContentInfo.Builder).setLinkUri(linkUri)
    }

    /**
     * A confirmed prompt returns input to the page; otherwise the prompt is cancelled and input is
     * not used.
     */
    fun confirmPrompt(input: String, confirm: Boolean) {
        val result = target as JsPromptResult
        if (confirm) {
            result.confirm(input)
        } else {
            result.cancel()
        }
    }

    /**
     * A view in edit mode or acting as a text editor requests focus itself; otherwise the
     * currently focused view of its hierarchy is used, falling back to the android.R.id.content
     * view. The keyboard is shown only if the chosen view has window focus, posted to run on that
     * view's queue.
     */
    fun focusEditor() {
        val view = target as View?
        if (view != null) {
            var v: View? = view
            if (!v!!.isInEditMode && !v.onCheckIsTextEditor()) {
                v = v.rootView.findFocus()
            } else {
                v.requestFocus()
            }
            if (v == null) {
                v = view.rootView.findViewById(android.R.id.content)
            }
            if (v != null && v.hasWindowFocus()) {
                v.post(androidx.activity.ShowSoftInputRunnable(2, v))
            }
        }
    }

    /**
     * The built ContentInfo is wrapped in a new kind 14 delegate, so the result's getters and
     * toString read it.
     */
    override fun build(): ContentInfoCompat {
        return ContentInfoCompat(CompatDelegate((target as ContentInfo.Builder).build()))
    }

    /**
     * Returns false when the ActionMenuView has no listener. Otherwise the toolbar's menu host
     * helper gets the item first, and only if it does not handle it does the window callback of
     * the toolbar listener's owner, called with feature id 0.
     */
    override fun onMenuItemClick(menu: MenuModel, item: MenuItem): Boolean {
        val listener = (target as ActionMenuView).onMenuItemClickListener
        if (listener != null) {
            val toolbar = (listener as ToolbarClickListener).toolbar
            var handled = toolbar.menuHostHelper.onMenuItemSelected(item)
            if (!handled) {
                val toolbarCallback = toolbar.onMenuItemClickListener
                if (toolbarCallback != null) {
                    handled = (toolbarCallback as ActionBarMenuCallback).owner.host.windowCallback.onMenuItemSelected(0, item)
                }
            }
            return handled
        }
        return false
    }

    /**
     * Only kind 14 prints its wrapped ContentInfo; other kinds use the default Object text.
     */
    override fun toString(): String {
        return when (kind) {
            14 -> "ContentInfoCompat{$target}"
            else -> super.toString()
        }
    }
}
