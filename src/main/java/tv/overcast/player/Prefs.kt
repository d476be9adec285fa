package tv.overcast.player

import android.content.Context

class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("overcast", Context.MODE_PRIVATE)
    // VLC is only offered when it is available on this device.
    val engines: Map<String, String> = Engine.NAMES.filterKeys { it != Engine.VLC || vlcAvailable(ctx) }

    var engine: String
        get() = sp.getString("engine", Engine.EXO)?.takeIf { it in engines.keys } ?: Engine.EXO
        set(v) { if (v in engines.keys) sp.edit().putString("engine", v).apply() }

    /** The persisted server link; empty when none is set. */
    var server: String
        get() = sp.getString("server", "") ?: ""
        set(v) { sp.edit().putString("server", v).apply() }

    // The saved stream format for live channels, or the configured default when none valid is saved.
    var liveFormat: String
        get() {
            val saved = sp.getString("live_format", null) ?: return AppConfig.liveFormat
            return if (saved in LIVE_FORMATS) saved else AppConfig.liveFormat
        }
        set(v) { if (v in LIVE_FORMATS) sp.edit().putString("live_format", v).apply() }

    /**
     * The live format to use right now: a saved P2P HLS pick is demoted to plain HLS unless
     * [serverP2P] is set.
     */
    val liveFormatNow: String get() =
        liveFormat.let { if (it == LIVE_P2P && !serverP2P) LIVE_HLS else it }

    /** Live formats offered in Settings: the fixed three, with P2P HLS only while [serverP2P] is set. */
    val liveFormats: Map<String, String> get() =
        LIVE_FORMATS.filterKeys { it != LIVE_P2P || serverP2P }

    companion object {
        // Whether the active session allows P2P HLS; set from the page.
        @Volatile
        var serverP2P: Boolean = false

        // Live stream formats, in display order.
        const val LIVE_TS = "ts"
        const val LIVE_HLS = "hls"
        const val LIVE_P2P = "p2p"
        val LIVE_FORMATS = linkedMapOf(LIVE_TS to "MPEG-TS", LIVE_HLS to "HLS", LIVE_P2P to "P2P HLS")

        // UI scale choices.
        const val UI_DEFAULT = "standard"
        val UI_SIZES = linkedMapOf(          // id -> (label, mirror viewport height source px)
            "large" to ("Large" to 600),
            "standard" to ("Standard" to 720),
            "small" to ("Small" to 864),
        )
    }

    val uiSize: String get() = sp.getString("ui_size", UI_DEFAULT)?.takeIf { it in UI_SIZES.keys } ?: UI_DEFAULT
    fun setUiSize(v: String) { if (v in UI_SIZES.keys) sp.edit().putString("ui_size", v).apply() }

    /** Mirror viewport source height in px (see UI_SIZES above). */
    val uiHeight: Int get() = UI_SIZES.getValue(uiSize).second

}
