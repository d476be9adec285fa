/*
 * Runs a full-screen web UI in a transparent WebView stacked over a native video layer, so the
 * page draws its controls on top of playback. Every request goes through a WebAssets chain bound
 * to one origin and the current downloaded UI directory, and that chain is rebuilt whenever either
 * changes. HTML passing through the chain is rewritten to pin the viewport to layoutWidth and to
 * inject the shim script. The layout height is picked from the panel; width, height and the
 * WebView scale are derived from it and the panel aspect. Remote keys and native events reach the
 * page through guarded `window.__…` calls, and the page calls back through the `_stb` bridge and
 * the public methods here.
 */
package tv.overcast.player

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.io.File

import org.json.JSONObject

/** Hosts the Overcast web app in a WebView above a native video layer, for set-top boxes. */
class TvActivity : ComponentActivity() {
    private lateinit var web: WebView
    /**
     * Created in onCreate before the bridge and the key handler can use it; the bridge receives
     * this same instance.
     */
    private lateinit var video: TvVideo
    lateinit var prefs: Prefs
        private set
    val ticker = Ticker()
    private lateinit var assets: WebAssets // current ota/server chain; rebuilt when the origin or the UI directory changes
    var pendingLogin: String? = null // self-host login result to hand to the page once it reloads
    var layoutHeight = 1080 // CSS height the page lays out to; per-run, read when the page is built
        private set
    /**
     * Script text read once from the app assets and inserted into each served HTML page by the
     * rewrite in makeAssets.
     */
    private var shim: String = ""
    private var ota: File? = null // downloaded UI directory; switches the asset tiers

    /**
     * The height is clamped to at least 1 so a zero-height metric cannot divide by zero; a
     * 1920x1080 panel gives 1.7778.
     */
    private val aspect: Float
        get() { val m = resources.displayMetrics; return m.widthPixels.toFloat() / m.heightPixels.coerceAtLeast(1) }
    // CSS width: 1920 (1080 layout) or 1280 (720 layout), widened to the panel aspect when the panel is clearly wider than 16:9.
    val layoutWidth: Int get() { val scaled = Math.round(layoutHeight * aspect); val floor = if (layoutHeight == 1080) 1920 else 1280; return if (aspect > 1.7877778f) scaled else floor }
    // Reported viewport height: taller than the layout height when the panel is clearly narrower than 16:9.
    val pageHeight: Int get() = if (aspect < 1.7677778f) Math.round(layoutWidth / aspect) else layoutHeight

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppConfig.load(this)
        ota = Ota.dir(this)
        // The content is drawn edge to edge with the system bars hidden; a swipe shows them only
        // transiently.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
        prefs = Prefs(this)
        layoutHeight = chooseLayout()

        // video plane below, transparent web above
        val root = FrameLayout(this).apply { setBackgroundColor(PAGE_BG) }
        val videoLayer = FrameLayout(this).apply { setBackgroundColor(Color.TRANSPARENT) }
        root.addView(videoLayer, FrameLayout.LayoutParams(-1, -1))
        // The WebView has a transparent background so the video layer added beneath it shows
        // through wherever the page leaves pixels clear.
        web = WebView(this).apply { setBackgroundColor(Color.TRANSPARENT); isFocusable = true; isFocusableInTouchMode = true }
        root.addView(web, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)

        // The player gets this fixed agent string, while the WebView keeps its default agent with
        // a token appended.
        val ua = "OvercastTV/${BuildConfig.VERSION_NAME} (Linux; Android ${Build.VERSION.RELEASE})"
        video = TvVideo(this, videoLayer, prefs, ua)
        shim = applicationContext.assets.open("stb/android-stb.js").bufferedReader().use { it.readText() }
        // `ota` and `shim` are already set at this point; the rewrite lambda reads `shim` and
        // `layoutWidth` each time a page is served, not when the chain is built.
        assets = makeAssets(originNow())

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            useWideViewPort = true // the page defines its own viewport
            loadWithOverviewMode = true
            setTextZoom(100) // exact 100%: ignore system font scaling
            setSupportZoom(false) // no pinch-zoom; the scale is set by fitScale below
            userAgentString = "$userAgentString OvercastTV/${BuildConfig.VERSION_NAME}"
        }
        web.addJavascriptInterface(StbBridge(this, video), "_stb")
        web.webViewClient = object : WebViewClient() {
            // A null result from the chain lets the WebView fetch the URL itself.
            override fun shouldInterceptRequest(v: WebView, req: WebResourceRequest): WebResourceResponse? =
                assets.serve(req.url.toString())

            // Only URLs under our own asset prefix navigate in the WebView; anything else is blocked.
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean =
                !req.url.toString().startsWith(assets.prefix)

            // The scale is re-fitted after every page load, because the page width in CSS pixels
            // may have changed.
            override fun onPageFinished(v: WebView, url: String) = fitScale()

            override fun onRenderProcessGone(v: WebView, detail: RenderProcessGoneDetail): Boolean {
                Log.w(TAG, "WebView renderer gone (crash=${detail.didCrash()}); restarting")
                this@TvActivity.recreate()
                return true // handled; the app process keeps running
            }
        }
        web.webChromeClient = object : WebChromeClient() {}
        web.addOnLayoutChangeListener { _, l, t, r, b, pl, pt, pr, pb -> // only on a SIZE change, not every layout pass
            if (r - l != pr - pl || b - t != pb - pt) fitScale()
        }

        // Once Ota has settled the UI directory, load home; later updates are announced to the page.
        // Home is loaded only from this callback, so nothing is shown until Ota reports a
        // directory; a changed directory first rebuilds the chain for the current origin.
        Ota.start(this, root, PAGE_BG) { o ->
            if (o != ota) { ota = o; assets = makeAssets(originNow()) }
            web.loadUrl(assets.home)
            Ota.watch(this) { web.evaluateJavascript("window.dispatchEvent(new Event('oc-update'))", null) }
        }
        web.requestFocus()
        video.warm()
    }

    // The asset chain is bound to an origin and the UI directory, so either change needs a new one.
    private fun makeAssets(origin: String) = WebAssets(
        applicationContext.assets, origin, "tv", "_tv", ota,
        // Pin the page viewport to the layout width and inject the STB shim at the top of <head>.
        { html -> html.replace(Regex("<meta name=\"viewport\"[^>]*>"), "<meta name=\"viewport\" content=\"width=${layoutWidth}, user-scalable=no\">")
            .replaceFirst("<head>", "<head>\n<script>\n$shim\n</script>") },
    )

    // Origin for the page: the user's chosen server when one is set and the server may move, else the default.
    private fun originNow() = when {
        AppConfig.global -> prefs.server.ifEmpty { AppConfig.globalOrigin() }
        movable() -> prefs.server.ifEmpty { AppConfig.server }
        else -> AppConfig.server
    }

    // Whether the server may be changed at runtime (global build or a configured mnemonic).
    private fun movable() = AppConfig.global || AppConfig.mnemonic.isNotEmpty()

    // The default origin: the global origin on a global build, else the configured server.
    private fun homeOrigin() = if (AppConfig.global) AppConfig.globalOrigin() else AppConfig.server

    // Switch to a self-host origin, keep `login` for the reloaded page and reload home from the new origin.
    fun useServer(origin: String, login: String) {
        // Builds that cannot move the server ignore the call entirely.
        if (!movable()) return
        prefs.server = origin
        pendingLogin = login
        video.stop()
        // The chain is built for `origin` directly; since prefs.server now holds it, this matches
        // what originNow would return.
        assets = makeAssets(origin)
        web.loadUrl(assets.home)
    }

    // Clear the self-host back to the default origin. pendingLogin parks the error payload for the reloaded page;
    // the origin only changes when a self-host was actually set.
    fun forgetServer(error: String = "") {
        if (!movable()) return
        // An error such as "expired" is parked as {"error":"expired"}; an empty error clears any
        // earlier payload.
        pendingLogin = if (error.isEmpty()) null else JSONObject().put("error", error).toString()
        // With no self-host stored, the current chain is already on the default origin, so only a
        // reload is needed.
        if (prefs.server.isEmpty()) { web.loadUrl(assets.home); return }
        prefs.server = ""
        video.stop()
        assets = makeAssets(homeOrigin())
        web.loadUrl(assets.home)
    }

    // Hand a self-host redemption outcome to the page.
    fun redeemed(status: Int, body: String) {
        // The `&&` guard makes this a no-op when the page has not defined the handler; stbEvent
        // and the key forwarding use the same guard.
        web.evaluateJavascript("window.__ocRedeemed && window.__ocRedeemed(${Redeem.arg(status, body)})", null)
    }

    // 1080 when the panel's short edge is at least 1000 px, else 720; a stored 720 choice overrides.
    private fun chooseLayout(): Int {
        val m = resources.displayMetrics
        val shortEdge = Math.min(m.widthPixels, m.heightPixels) // short edge from display metrics; the physical mode wins when known
        val panel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display
            else @Suppress("DEPRECATION") windowManager.defaultDisplay
        // A 3840x2160 physical mode gives 2160 and a 1080 layout; a 1280x720 mode gives 720.
        // Without a mode, the metrics short edge is used.
        val phys = panel?.mode?.let { Math.min(it.physicalWidth, it.physicalHeight) } ?: shortEdge
        val byPanel = if (phys >= 1000) 1080 else 720
        val forced = getSharedPreferences("overcast", MODE_PRIVATE).getInt("graphicres", 0) // 0=auto,1080/720
        // Only a stored 720 overrides the panel; a stored 1080 or 0 both fall back to byPanel.
        return if (forced == 720) 720 else byPanel
    }

    // Map the CSS-px page to the view: scale = width_px * 100 / layoutWidth.
    private fun fitScale() {
        val w = web.width
        if (w <= 0) return // not laid out yet
        // The WebView's initial scale is a percentage. A 3840 px view with layoutWidth 1920 gives
        // 200; a 1280 px view gives 66. It is clamped to at least 1.
        web.setInitialScale((w * 100f / layoutWidth).toInt().coerceAtLeast(1))
    }

    // Store the graphic resolution choice; chooseLayout reads it on the next restartPage or launch.
    fun setGraphicRes(r1080: Boolean) {
        // Uses the same preference file and key that chooseLayout reads; nothing is reloaded here.
        getSharedPreferences("overcast", MODE_PRIVATE).edit().putInt("graphicres", if (r1080) 1080 else 720).apply()
    }

    // Re-pick the layout resolution and reload the page in the same WebView.
    fun restartPage() {
        video.stop()
        // The chain is not rebuilt; the new layoutWidth reaches the page because the HTML rewrite
        // reads it when the reloaded page is served.
        layoutHeight = chooseLayout()
        web.clearCache(false) // in-memory cache only; disk cache files stay
        web.loadUrl(assets.home)
    }

    // Forward a native event code to the page.
    fun stbEvent(code: Int) {
        web.evaluateJavascript("window.__stbEvent && window.__stbEvent($code)", null)
    }

    /**
     * Toggles the window flag that keeps the display awake, for example while video plays.
     */
    fun keepScreenOn(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // Show / hide the soft keyboard for the page's text inputs.
    fun showKeyboard() {
        web.requestFocus() // the IME attaches to the focused view
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Hiding goes by the WebView's window token, so it does not depend on which view holds
        // focus.
        imm.hideSoftInputFromWindow(web.windowToken, 0)
    }

    // Remote key -> (page key code, key class) passed to window.__stbKey on key down; unmapped keys go to the framework.
    private val remote = mapOf(
        KeyEvent.KEYCODE_BACK to (8 to ""), KeyEvent.KEYCODE_ESCAPE to (8 to ""),
        KeyEvent.KEYCODE_MENU to (122 to "c"), KeyEvent.KEYCODE_INFO to (89 to "a"),
        KeyEvent.KEYCODE_GUIDE to (119 to "c"), KeyEvent.KEYCODE_TV to (121 to "c"),
        KeyEvent.KEYCODE_CHANNEL_UP to (9 to ""), KeyEvent.KEYCODE_CHANNEL_DOWN to (9 to "s"),
        KeyEvent.KEYCODE_PAGE_UP to (33 to ""), KeyEvent.KEYCODE_PAGE_DOWN to (34 to ""),
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to (82 to "a"), KeyEvent.KEYCODE_MEDIA_PLAY to (82 to "a"), KeyEvent.KEYCODE_MEDIA_PAUSE to (82 to "a"),
        KeyEvent.KEYCODE_MEDIA_STOP to (83 to "a"), KeyEvent.KEYCODE_MEDIA_REWIND to (66 to "a"),
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to (70 to "a"), KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK to (71 to "a"),
        KeyEvent.KEYCODE_PROG_RED to (112 to "c"), KeyEvent.KEYCODE_PROG_GREEN to (113 to "c"),
        KeyEvent.KEYCODE_PROG_YELLOW to (114 to "c"), KeyEvent.KEYCODE_PROG_BLUE to (115 to "c"),
        KeyEvent.KEYCODE_WINDOW to (116 to "c"), KeyEvent.KEYCODE_TV_ZOOM_MODE to (117 to "c"),
        KeyEvent.KEYCODE_SETTINGS to (120 to "c"),
    )

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only keys in `remote` are diverted; every other key takes the normal framework path.
        val pair = remote[event.keyCode] ?: return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN)
            // Key repeats also arrive as ACTION_DOWN, so holding a key sends repeated calls to the
            // page.
            web.evaluateJavascript("window.__stbKey && window.__stbKey(${pair.first}, '${pair.second}')", null)
        // Mapped keys are consumed on both down and up, so the framework never acts on them; for
        // example, Back never finishes the activity.
        return true
    }

    override fun onResume() { super.onResume(); web.onResume(); Ota.poke() }

    // A newer build was downloaded: switch the asset tiers to it and reload the page.
    fun applyUpdate() {
        // A null result from Ota.apply leaves the current directory and page untouched.
        val d = Ota.apply(this) ?: return
        ota = d
        assets = makeAssets(assets.origin) // same origin, new OTA tier
        web.loadUrl(assets.home)
    }

    override fun onPause() { web.onPause(); super.onPause() }
    override fun onStop() { video.pause(); super.onStop() }
    /**
     * The Ota watch, whose callback evaluates script in the WebView, is removed first, and the
     * WebView is destroyed last.
     */
    override fun onDestroy() { Ota.unwatch(); ticker.release(); video.release(); web.destroy(); super.onDestroy() }

    companion object {
        private const val TAG = "OvercastTV"
        // Background behind the page and the video layer.
        val PAGE_BG = Color.rgb(0x0b, 0x12, 0x22)
    }
}
