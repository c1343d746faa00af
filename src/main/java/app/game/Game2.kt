/*
 * Builds a game offer record from a JSON object with short keys, copying each value into a
 * property that is mostly read-only from outside. A few flags are derived during construction from
 * other fields, so their order of assignment matters. After construction, the accessors choose
 * between image URLs, shorten the title, build a store intent and test whether a URL points to
 * this game's store page. The few public setters and setGxps let callers update level, unit and
 * GXP progress in place.
 */
package app.game

import app.model.Enableable
import app.util.getStringAt
import app.util.optBoolean
import app.util.optDouble
import app.util.optInt
import app.util.optIntOrDefault
import app.util.optJSONArray
import app.util.optLongOrDefault
import app.util.optNonEmptyString
import app.util.optUrlString
import android.content.Intent
import android.net.Uri
import java.util.ArrayList
import java.util.TimeZone
import org.json.JSONObject

open class Game2: Enableable {
    lateinit var offerId: String
        private set
    lateinit var networkId: String
        private set
    lateinit var did: String
        private set
    lateinit var packageNumber: String
        private set
    lateinit var title: String
        private set
    lateinit var desc: String
        private set
    private var ratingCount = 0
    var rating = 0.0
        private set
    var coolRank = 0.0
        private set
    var mlRank = 0.0
        private set
    var unitMultiplier = 0.0
        private set
    private var pxpMultiplier = 0.0

    lateinit var imgURL: String
        private set
    private lateinit var mixHigh: String
    lateinit var detailsHigh: String
        private set
    lateinit var loadImg: String
        private set
    private lateinit var portraitImg: String
    private lateinit var largePortraitImg: String
    lateinit var fullImg: String
    lateinit var videoURL: String
        private set
    lateinit var appLink: String
        private set
    lateinit var category: String
        private set
    private lateinit var categoryEnglish: String
    var isNewArrival = false
        private set
    var economyVersion = 0
        private set
    var gameLevel = 0
    var unitsRewardedAtLevelUp = 0
    var maxGameLevel = 0
    var gxp = 0
        private set
    var gxpForLevel = 0
        private set
    private var fpts = 0L
    var lpl = 0L
    var converted = false
        private set
    private var revenue = 0.0
    lateinit var imgList: List<String>
        private set
    var isInstall = false
    var unlockTime = 0L
    lateinit var appURL: String
        private set
    lateinit var impressionUrl: String
        private set
    var totalUnitsAvailable = 0
    var unitsForLevel = 0
    var isDiscover = false
        private set
    var isSecretDiscover = false
        private set
    private var isSearchResult = false
    private var frontEnd = false
    private var selected = false
    private var latestMessage: Long = 0
    var userLastSaw: Long = 0
    private var minChatLevel = 0
    private var gameTime: Long = 0
    private var gameTimeForLevel: Long = 0
    private var comingSoonUnlock: Long = 0
    lateinit var pinUrl: String
        private set
    lateinit var pinUrlWide: String
        private set
    var unitsDropped = false
        private set
    var isNew = false
    private var pxpForLevel = 0
    private var badgesStatus = 0
    private var badgesUnlocked = false
    private var timezone = 0
    private var numBadges = 0
    private var numCompleted = 0
    private lateinit var badgeUpdated: String
    private var isLoyalty = false

    @JvmOverloads
    constructor(jsonGame: JSONObject? = null) {
        offerId = optNonEmptyString(jsonGame, "oid")
        networkId = optNonEmptyString(jsonGame, "nid")
        did = optNonEmptyString(jsonGame, "did")
        packageNumber = optNonEmptyString(jsonGame, "pid")
        title = optNonEmptyString(jsonGame, "tit")
        desc = optNonEmptyString(jsonGame, "des")
        ratingCount = optInt(jsonGame, "rtc")
        rating = optDouble(jsonGame, "rt")
        coolRank = optDouble(jsonGame, "cr")
        mlRank = optDouble(jsonGame, "mlr")
        unitMultiplier = optDouble(jsonGame, "um")
        pxpMultiplier = optDouble(jsonGame, "pxpm")

        imgURL = optUrlString(jsonGame, "url_img")
        mixHigh = optUrlString(jsonGame, "tgimg_h")
        detailsHigh = optUrlString(jsonGame, "tdimg_h")
        loadImg = optUrlString(jsonGame, "tlimg_h")
        portraitImg = optUrlString(jsonGame, "port_img")
        largePortraitImg = optUrlString(jsonGame, "lport_img")
        fullImg = optUrlString(jsonGame, "full_img")
        videoURL = optUrlString(jsonGame, "vurl")
        appLink = optNonEmptyString(jsonGame, "app_link")
        category = optNonEmptyString(jsonGame, "cat")
        categoryEnglish = optNonEmptyString(jsonGame, "tcat")
        isNewArrival = optBoolean(jsonGame, "na")
        economyVersion = optInt(jsonGame, "e_ver")
        gameLevel = optInt(jsonGame, "clv")
        unitsRewardedAtLevelUp = optInt(jsonGame, "nlu")
        maxGameLevel = optInt(jsonGame, "mglv")
        gxp = optInt(jsonGame, "cgxp")
        gxpForLevel = optInt(jsonGame, "tgxp")
        fpts = optLongOrDefault(jsonGame, "fpts", 0)
        lpl = optLongOrDefault(jsonGame, "lpl", 0)
        // Only a status of exactly 2 counts as converted, so 0, 1 and 3 all leave converted false.
        converted = optInt(jsonGame, "sta") == 2
        revenue = optDouble(jsonGame, "rev")
        // Entries containing "undefined" anywhere are dropped, so ["a.png", "x/undefined.png",
        // "b.png"] gives ["a.png", "b.png"].
        imgList = ArrayList<String>().apply {
            val array = optJSONArray(jsonGame, "imgList")
            for (i in 0 until array.length()) {
                val url = array.getStringAt(i)
                if (!url.contains("undefined")) {
                    add(array.getStringAt(i))
                }
            }
        }
        // "uts" is read only for installed games; otherwise unlockTime keeps its initial 0.
        if (optInt(jsonGame, "kp") == 1) {
            isInstall = true
            unlockTime = optLongOrDefault(jsonGame, "uts", 0)
        } else {
            isInstall = false
        }
        appURL = optNonEmptyString(jsonGame, "trk")
        impressionUrl = optNonEmptyString(jsonGame, "imp_trk")
        isDiscover = optInt(jsonGame, "dw") == 1
        // Derived from the offer id text alone, independent of the "dw" flag, and relies on
        // offerId already being set above.
        isSecretDiscover = offerId.contains("discoverweekly")
        frontEnd = optInt(jsonGame, "fe") == 1
        latestMessage = optLongOrDefault(jsonGame, "gcgts", 0)
        userLastSaw = optLongOrDefault(jsonGame, "gcts", 0)
        // With Int.MAX_VALUE as the default, no real level can reach the minimum when the key
        // gives no value.
        minChatLevel = optIntOrDefault(jsonGame, "min_level", Int.MAX_VALUE)
        comingSoonUnlock = optLongOrDefault(jsonGame, "comingSoonUnlock", 0)
        pinUrl = optUrlString(jsonGame, "pinurl")
        pinUrlWide = optUrlString(jsonGame, "pinurlw")
        unitsDropped = optInt(jsonGame, "ud") == 1 && !isDiscover
        badgesStatus = optInt(jsonGame, "badge")
        // Status 0 or 1 means locked; 2 and above count as unlocked.
        badgesUnlocked = badgesStatus > 1
        // Missing or "-1" timezone falls back to the device's raw offset
        val tz = optNonEmptyString(jsonGame, "tz")
        timezone = if (tz.isEmpty() ||
                     tz == "-1") {
            // rawOffset is in milliseconds and does not include daylight saving time.
            TimeZone.getDefault().rawOffset
        } else {
            optInt(jsonGame, "tz")
        }
        numBadges = optInt(jsonGame, "bcount")
        numCompleted = optInt(jsonGame, "ccount")
        badgeUpdated = optNonEmptyString(jsonGame, "bupdated")
        isLoyalty = optInt(jsonGame, "lu") == 1
    }

    /**
     * Chooses the large portrait only when the caller asks for it, then the portrait, then the
     * plain image. For example, with both portraits empty, this returns imgURL whatever the flag
     * is.
     */
    fun getImageUrl(useBestImageAvailable: Boolean): String {
        return when {
            useBestImageAvailable && largePortraitImg.isNotEmpty() -> largePortraitImg
            portraitImg.isNotEmpty() -> portraitImg
            else -> imgURL
        }
    }

    // Title up to the first dash or colon, trimmed of control characters and spaces
    val shortTitle: String get() {
        // Each split keeps the text before the first separator. Example: "Star Quest – Legends:
        // Deluxe" passes the hyphen step unchanged, becomes "Star Quest" at the en dash, and the
        // later steps leave it as is.
        var shortTitle = title.split('-')[0].trim { it <= ' ' }
        shortTitle = shortTitle.split('–')[0].trim { it <= ' ' }
        shortTitle = shortTitle.split('—')[0].trim { it <= ' ' }
        shortTitle = shortTitle.split('―')[0].trim { it <= ' ' }
        shortTitle = shortTitle.split(':')[0].trim { it <= ' ' }

        return shortTitle
    }

    /**
     * Falls back to mixHigh ("tgimg_h") when there is no full image, and mixHigh can itself be
     * empty.
     */
    val bestImage: String get() {
        return if (fullImg.isNotEmpty()) {
            fullImg
        } else {
            mixHigh
        }
    }

    /**
     * Widens the stored Int so callers working with Long values can use it directly.
     */
    fun getGxpAsLong(): Long {
        return gxp.toLong()
    }

    fun getGxpForLevelAsLong(): Long {
        return gxpForLevel.toLong()
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-Activity context; the package
     * number is appended to the URI as is.
     */
    val marketIntent: Intent get() {
        return Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("market://details?id=" + packageNumber))
                .setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                )
    }

    /**
     * Long.toInt keeps only the low 32 bits, so values outside the Int range wrap around instead
     * of being clamped.
     */
    fun setGxps(gxpCurrent: Long, gxpForAnotherLevel: Long) {
        gxp = gxpCurrent.toInt()
        gxpForLevel = gxpForAnotherLevel.toInt()
    }

    fun isMarketLinkForThisGame(url: String?): Boolean {
        if (url == null) {
            return false
        }

        val isGooglePlayLink = url.contains("play.google.com") || url.contains("market")
        if (!isGooglePlayLink) {
            return false
        }

        val hasPidInUrl = url.contains("id=")
        return if (!hasPidInUrl) {
            true
        } else {
            url.contains(packageNumber)
        }
    }

    /**
     * Always false here; the class is open, so subclasses can override it.
     */
    override fun isEnabled(): Boolean {
        return false
    }
}
