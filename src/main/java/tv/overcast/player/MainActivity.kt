/*
 * Hosts a web UI in a fullscreen WebView, stacked above a native player overlay, and routes remote
 * keys, back presses and lifecycle calls between the two. Every page request is answered by the
 * current WebAssets. That object is rebuilt whenever the origin or the over-the-air update
 * directory changes. Its HTML hook pins the viewport to a width taken from the screen's aspect
 * ratio and the preferred UI height. fitPage scales the WebView to that same pageWidth, so the two
 * always agree. Native code reaches the page through window.__oc* functions via
 * evaluateJavascript, and the page reaches native code through the OvercastNative bridge.
 */
package tv.overcast.player

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewCompat
import java.io.File
import org.json.JSONObject

/** Single-activity host: the web UI in a fullscreen WebView above the native player overlay. */
class MainActivity : ComponentActivity() {
    /** Always true. */
    val isTv = true

    private lateinit var prefs: Prefs
    private lateinit var web: WebView
    /**
     * Assigned once in onCreate, after the overlay is inflated; other classes can read it but only
     * this class sets it.
     */
    lateinit var player: PlayerController
        private set
    private lateinit var webHolder: FrameLayout

    // Over-the-air update directory (see [Ota])
    private var ota: File? = null
    /**
     * Reassigned on the main thread in onCreate, useServer, forgetServer and applyUpdate; the
     * volatile write lets the request thread see the new instance.
     */
    @Volatile private lateinit var assets: WebAssets // shouldInterceptRequest runs off the main thread
    /**
     * Non-null exactly while an HTML5 fullscreen view is attached; customCallback is set and
     * cleared alongside it.
     */
    private var customView: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null
    /** Page width the current page was laid out at; 0 until the first page is served. */
    @Volatile private var laidOut = 0
    /** Login payload queued by [useServer] or [forgetServer], handed to the page once through
     *  [takeLogin]. Guarded by the activity's monitor. */
    private var pendingLogin: String? = null

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface", "SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The configuration is read by everything that follows, so load it first.
        AppConfig.load(this)
        // Read before makeAssets below, which passes it as the overlay root for served files.
        ota = Ota.dir(this)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideBars()

        prefs = Prefs(this)
        // Must follow the Prefs setup, because originNow reads the saved server from prefs.
        assets = makeAssets(originNow())

        webHolder = FrameLayout(this)
        web = WebView(this).apply {
            setBackgroundColor(getColor(R.color.bg))
            isFocusable = true
            isFocusableInTouchMode = true
        }
        // -1 is MATCH_PARENT, so the WebView fills its holder in both directions.
        webHolder.addView(web, FrameLayout.LayoutParams(-1, -1))
        val root = FrameLayout(this).apply {
            setBackgroundColor(getColor(R.color.bg))
            addView(webHolder, FrameLayout.LayoutParams(-1, -1))
        }

        // Inflated without attaching and then added after webHolder, so the overlay draws above
        // the WebView.
        val overlay = layoutInflater.inflate(R.layout.player_overlay, root, false) as FrameLayout
        root.addView(overlay)
        setContentView(root)

        val ua = "Overcast/${BuildConfig.VERSION_NAME} (Linux; Android ${Build.VERSION.RELEASE})"
        // emitToWeb is passed as the player's event sink, so player events reach the page through
        // window.__ocNative.
        player = PlayerController(this, overlay, prefs, ua, ::emitToWeb)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            loadWithOverviewMode = true
            useWideViewPort = true
            textZoom = 100 // ignore the system font scale
            setSupportZoom(false)
            // Appends app tokens to the engine's default user agent instead of replacing it.
            userAgentString = "$userAgentString OvercastApp/${BuildConfig.VERSION_NAME} OvercastTV"
        }
        // Scale the page to the view width; refit only when the width changes (the soft keyboard
        // changes only the height).
        fitPage(screenPx().first)
        web.addOnLayoutChangeListener { _, l, _, r, _, ol, _, or, _ ->
            val w = r - l
            // For example, the keyboard shrinking the height from 1080 to 600 at width 1920 leaves
            // the width unchanged, so no refit happens.
            if (w != or - ol) fitPage(w)
        }
        // Bridge methods are called on a WebView background thread, which is why takeLogin
        // synchronizes on the activity.
        web.addJavascriptInterface(NativeBridge(this, prefs), "OvercastNative")

        web.webViewClient = object : WebViewClient() {
            // Returning null lets the WebView load the URL itself; which URLs get a response is up
            // to WebAssets.serve.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assets.serve(request.url.toString())

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (url.startsWith(assets.prefix)) return false // our origin stays in the WebView
                try { // external links -> OS
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: Exception) { /* no handler installed */ }
                return true
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Recreate the activity instead of taking the app down with the renderer.
                Log.w(TAG, "WebView renderer gone (crash=${detail.didCrash()}); restarting")
                recreate()
                return true
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second request while a view is already shown is refused at once by reporting
                // it hidden, so at most one custom view is attached.
                if (customView != null) { callback.onCustomViewHidden(); return }
                customView = view
                customCallback = callback
                view.setBackgroundColor(Color.BLACK)
                view.keepScreenOn = true
                // Added to root after the overlay, so it covers both the web UI and the player.
                root.addView(view, FrameLayout.LayoutParams(-1, -1))
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    hide(WindowInsetsCompat.Type.systemBars())
                }
            }

            override fun onHideCustomView() {
                val v = customView ?: return
                root.removeView(v)
                customView = null
                // The callback is notified before being cleared; a repeated hide then returns
                // early because customView is already null.
                customCallback?.onCustomViewHidden()
                customCallback = null
            }

            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                Log.d(TAG, "web: ${m.message()} (${m.sourceId()}:${m.lineNumber()})")
                // Returning true marks the message as handled, after it has been copied to logcat.
                return true
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBack()
        })

        // After a recreate, the restored state brings back the page URL, so the OTA startup and
        // first load below run only on a fresh start; the update watch, dropped at onDestroy, is
        // registered again either way.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        // Update ready -> tell the page, which decides when to apply it.
        val announceUpdate = { web.evaluateJavascript("window.dispatchEvent(new Event('oc-update'))", null) }
        if (web.url == null) {
            // First load: let the OTA startup finish, then load the home page and watch for updates.
            Ota.start(this, root, getColor(R.color.bg)) { installed ->
                if (installed != ota) {
                    ota = installed
                    assets = makeAssets(originNow())
                }
                web.loadUrl(assets.home)
                Ota.watch(this, announceUpdate)
            }
        } else Ota.watch(this, announceUpdate)
        web.requestFocus()
        checkWebView()
    }

    // Back = close the player; in fullscreen HTML5 video = exit it; otherwise the page's own back, then background.
    private fun onBack() {
        // The order matters: an open player takes the back press first, then fullscreen video, and
        // only then the page.
        when {
            player.onBack() -> Unit
            customView != null -> web.webChromeClient?.onHideCustomView()
            else -> web.evaluateJavascript("window.__ocBack ? window.__ocBack() : false") {
                // The script result arrives as JSON text, so only a literal true keeps the app in
                // front; a missing __ocBack yields false and the task moves to the background.
                if (it != "true") moveTaskToBack(true)
            }
        }
    }

    // The guide button always goes to the web UI: it closes the player if open and is delivered to
    // the focused element as a 'Guide' keydown. Other keys go to the open player first.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_GUIDE) {
            // Acts only on the first key-down; repeats and key-ups are still consumed so that no
            // other handler sees them.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                if (player.isOpen()) player.close()
                web.evaluateJavascript("(function(){var a=document.activeElement||document.body;a.dispatchEvent(new KeyboardEvent('keydown',{key:'Guide',bubbles:true,cancelable:true}))})()", null)
            }
            return true
        }
        // The player sees every key except Guide while open; whatever it declines falls through to
        // the menu check and then to the WebView.
        if (player.isOpen() && player.dispatchKey(event)) return true
        if (event.keyCode == KeyEvent.KEYCODE_MENU) { // menu key -> a contextmenu event on the focused element
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                web.evaluateJavascript("(function(){var a=document.activeElement||document.body;a.dispatchEvent(new MouseEvent('contextmenu',{bubbles:true,cancelable:true}))})()", null)
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The hook runs on served HTML, on the request thread; it records laidOut so later
     * configuration changes can compare against it.
     */
    private fun makeAssets(origin: String) = WebAssets(applicationContext.assets, origin, overlayRoot = ota) { html ->
        // Pin the viewport to the computed page width and remember it for onConfigurationChanged.
        laidOut = pageWidth()
        val w = laidOut
        // With w = 1280, every viewport meta becomes width=1280, user-scalable=no; a page without
        // a viewport meta is left unpinned.
        val meta = Regex("<meta name=\"viewport\"[^>]*>")
            .replace(html, "<meta name=\"viewport\" content=\"width=$w, user-scalable=no\">")
        // Name the install in the page; the name is HTML-escaped so it can't reach the page as markup.
        if (AppConfig.name.isNotEmpty())
            // The application-name meta goes right after the first exact "<head>" text in the
            // page.
            meta.replaceFirst("<head>", "<head>\n" +
                "<meta name=\"application-name\" content=\"${TextUtils.htmlEncode(AppConfig.name)}\">")
        else meta
    }

    private fun originNow(): String = when {
        // Example: a global build with no saved host gets globalOrigin(); after useServer saves a
        // host, that host is used on every later start.
        AppConfig.global -> prefs.server.ifEmpty { AppConfig.globalOrigin() } // a saved host wins over the global origin
        movable() -> prefs.server.ifEmpty { AppConfig.server } // a saved host wins over the baked-in one
        else -> AppConfig.server
    }

    /** This install may move off its baked-in host: global builds, or builds with a mnemonic. */
    private fun movable(): Boolean = AppConfig.global || AppConfig.mnemonic.isNotEmpty()

    /** Origin to fall back to when the saved host is dropped. */
    private fun homeOrigin(): String = if (AppConfig.global) AppConfig.globalOrigin() else AppConfig.server

    /** One-shot login payload for the page: "" when nothing is queued. Called from the JS bridge's
     *  thread, hence the monitor. */
    @Synchronized fun takeLogin(): String { val v = pendingLogin ?: ""; pendingLogin = null; return v }

    /** Move to [origin] and queue [login] for the page. Only movable installs; the origin must be
     *  http(s), name a host and have no path. */
    fun useServer(origin: String, login: String) {
        if (!movable()) return
        val u = Uri.parse(origin)
        // A trailing slash gives the path "/", so such an origin is rejected, as are schemes other
        // than http and https; rejected calls change nothing.
        if ((u.scheme != "http" && u.scheme != "https") || u.host.isNullOrEmpty() || !u.path.isNullOrEmpty()) return
        // Saving first makes originNow pick this host on the next start as well.
        prefs.server = origin
        synchronized(this) { pendingLogin = login }
        player.close()
        assets = makeAssets(origin)
        web.loadUrl(assets.home)
    }

    /** Drop the saved host, queue [error] (if any) for the landing page and reload from the home origin. */
    fun forgetServer(error: String) {
        if (!movable()) return
        // An empty error clears any queued login; otherwise the page receives a JSON object with a
        // single error field.
        synchronized(this) { pendingLogin = if (error.isEmpty()) null else JSONObject().put("error", error).toString() }
        prefs.server = ""
        player.close()
        // homeOrigin ignores prefs, which were cleared just above.
        assets = makeAssets(homeOrigin())
        web.loadUrl(assets.home)
    }

    /** Hands a redemption result to the page as an argument of window.__ocRedeemed. */
    fun redeemed(status: Int, body: String) {
        // The text from Redeem.arg is pasted into the script as the call's argument.
        web.evaluateJavascript("window.__ocRedeemed && window.__ocRedeemed(${Redeem.arg(status, body)})", null)
    }

    /** (long side, short side) of the screen in physical px; the short side is at least 1. */
    private fun screenPx(): Pair<Int, Int> {
        // Both branches measure the whole display rather than the current window, so the system
        // bars being shown or hidden does not change the result.
        val (sw, sh) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) windowManager.maximumWindowMetrics.bounds.let { it.width() to it.height() }
            else DisplayMetrics().also { @Suppress("DEPRECATION") windowManager.defaultDisplay.getRealMetrics(it) }.let { it.widthPixels to it.heightPixels }
        // The result is orientation-independent, and the short side's floor of 1 keeps the
        // division in pageWidth from being by zero.
        return maxOf(sw, sh) to minOf(sw, sh).coerceAtLeast(1)
    }

    /** Layout-viewport width: the UI height scaled to the screen's aspect ratio, never narrower than 16:9. */
    private fun pageWidth(): Int {
        val (long, short) = screenPx()
        val uiH = prefs.uiHeight
        // At 1920x1080 with uiHeight 720, both terms give 1280. A 1024x768 screen gives 960, so
        // the 16:9 floor of 1280 wins. A 2560x1080 screen gives round(1706.67) = 1707.
        return maxOf(Math.round(uiH.toFloat() * long / short), uiH * 16 / 9)
    }

    /** Sets the initial scale so the page width fits `px`. No-op while `px` is unknown. */
    private fun fitPage(px: Int) {
        // The scale is a percentage: a 1920 px view showing a 1280 px page gets 150. The floor of
        // 1 keeps it above 0, which the WebView treats as its default scale.
        if (px > 0) web.setInitialScale((100.0f * px / pageWidth()).toInt().coerceAtLeast(1))
    }

    /** Refit the scale for the current width and reload, so the viewport is rewritten. */
    fun relayout() {
        // Before the first layout, web.width is 0, so the screen's long side stands in.
        fitPage(web.width.takeIf { it > 0 } ?: screenPx().first)
        // Reloading sends the HTML through the makeAssets hook again, rewriting the viewport and
        // updating laidOut.
        web.reload()
    }

    private fun hideBars() {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-lay out only when the page width the page was served with no longer matches.
        if (laidOut > 0 && pageWidth() != laidOut) relayout()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-hide the system bars when the window regains focus.
        if (hasFocus) hideBars()
    }

    /** Push a native event into the web UI. */
    fun emitToWeb(ev: JSONObject) {
        // A JSONObject prints as an object literal, which is a valid JavaScript argument.
        web.evaluateJavascript("window.__ocNative && window.__ocNative($ev)", null)
    }

    fun focusWeb() {
        web.requestFocus()
    }

    private fun checkWebView() {
        // Uses only the major number before the first dot; a missing package or a non-numeric name
        // skips the check.
        val engine = WebViewCompat.getCurrentWebViewPackage(this)?.versionName
            ?.substringBefore('.')?.toIntOrNull() ?: return
        if (engine < MIN_WEBVIEW) AlertDialog.Builder(this, R.style.Theme_Overcast_Dialog)
            .setTitle("Update Android System WebView")
            .setMessage("This device's web engine is version $engine. " +
                "Overcast needs version $MIN_WEBVIEW or newer, or some screens may look wrong. " +
                "Update \"Android System WebView\" (or Chrome) from the app store.")
            .setPositiveButton("OK", null).show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onStart() {
        super.onStart()
        player.onStart()
    }

    override fun onStop() {
        // The player stops before the activity's own onStop, mirroring onStart, where it starts
        // after.
        player.onStop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        Ota.poke()
    }

    /** Switch to a downloaded update, if one is ready, and reload the home page from it. */
    fun applyUpdate() {
        // Ota.apply returns null when no update is ready, which makes this a no-op.
        val file = Ota.apply(this) ?: return
        ota = file
        // Keeps the current origin; only the overlay directory changes.
        assets = makeAssets(assets.origin)
        web.loadUrl(assets.home)
    }

    override fun onPause() {
        web.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Ends the watch registered in onCreate, whose callback evaluates script in this WebView.
        Ota.unwatch() // Ota outlives this Activity
        player.close()
        // The WebView is destroyed after the watch and the player are stopped, just before the
        // activity itself.
        web.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Compared against the major number of the installed WebView package in checkWebView.
         */
        private const val MIN_WEBVIEW = 105
        private const val TAG = "Overcast"
    }
}
