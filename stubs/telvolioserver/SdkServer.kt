// Stand-in for the SDK's servers, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers every endpoint the SDK calls, in the envelope the SDK reads ({"data":{...}} or
// {"err":{"code","domain","msg"}}). It works from what the requests send: users by huid, terms,
// age and gender, clicks, impressions, play time per game and day (stats, levels, streak badge,
// ledger, GXP history), installed apps, mars results, the auto-clicker list and the analytics
// records. Only its catalogue of games is fixed data (catalogue.json beside this file, or any JSON
// array a test hands in). Requests must be signed with the developer key the server is given.
package telvolioserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class SdkServer(private val signingKey: String, private val catalogue: JSONArray = defaultCatalogue()) {

    class Player(val uid: String, val huid: String) {
        var tos = false
        var saged = false
        var blocked = false
        var credits = 0
        var birthday: String? = null
        var gender = -1
        var firstClicker = ""
        var secondClicker = ""
        var marsResult = -1
        /** What the servers' own checks found on the player's device: "vpn", "root" or nothing. */
        var detected = ""
        val installedApps = JSONObject()
        val clicks = mutableListOf<String>()
        val clickFails = mutableListOf<String>()
        val impressions = mutableMapOf<String, Int>()
        /** pid -> day -> ms played that day */
        val playTime = mutableMapOf<String, MutableMap<String, Long>>()
        val ledger = mutableListOf<JSONObject>()
    }

    val players = mutableMapOf<String, Player>()
    /** Features the servers turn on for a user, by huid (e.g. "age_gender" -> {"is_enabled": true}). */
    val features = mutableMapOf<String, JSONObject>()
    val analyticsRecords = JSONArray()
    /** Hashes of the packages that count as auto-clickers. */
    val clickerHashes = mutableListOf<String>()
    /** Packed "yyyy-MM-dd" of now; tests move it to play on other days. */
    var today: () -> String = { day(System.currentTimeMillis()) }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): SdkServer {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val answer = try {
            if (path == "analytics") {
                JSONObject(body).getJSONArray("records").let { for (i in 0 until it.length()) analyticsRecords.put(it.get(i)) }
                JSONObject()
            } else {
                val params = parse(exchange.requestURI.rawQuery) + parse(body)
                if (!signed(params)) error(401, "Auth", "Bad signature") else route(path, params)
            }
        } catch (e: Exception) {
            error(500, "Server", e.toString())
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("content-type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parse(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /**
     * The SDK's rule: every param but hid, uid and did, sorted, as k=v&, then the key; characters
     * outside ASCII count as '0'; SHA-1 in lowercase hex.
     */
    fun signed(params: Map<String, String>): Boolean {
        val text = params.filterKeys { it != "hid" && it != "uid" && it != "did" }.toSortedMap()
            .entries.joinToString("") { "${it.key}=${it.value}&" } + signingKey
        val ascii = text.map { if (it.code < 128) it else '0' }.joinToString("")
        val hash = MessageDigest.getInstance("SHA-1").digest(ascii.toByteArray(Charsets.ISO_8859_1))
            .joinToString("") { "%02x".format(it) }
        return params["hid"] == hash
    }

    private fun error(code: Int, domain: String, msg: String) =
        JSONObject().put("err", JSONObject().put("code", code).put("domain", domain).put("msg", msg))

    private fun data(data: JSONObject) = JSONObject().put("data", data)

    private fun route(path: String, p: Map<String, String>): JSONObject {
        if (path == "login") {
            val huid = p.getValue("huid")
            val player = players.values.firstOrNull { it.huid == huid } ?: Player("u${players.size + 1}", huid).also { players[it.uid] = it }
            return data(JSONObject().put("user", user(player)).put("showTos", !player.tos)
                .put("mTelvoLioParams", JSONObject().put("currencyImage", "").put("currencyName", "coins"))
                .put("features", features[huid] ?: JSONObject()))
        }
        if (path == "valid") {
            val player = players.values.firstOrNull { it.huid == p["huid"] }
            return if (player?.blocked == true) error(403, "User", "Not eligible") else data(JSONObject())
        }
        val player = players[p["uid"]] ?: return error(401, "User", "Unknown user")
        return when (path) {
            "accepttos" -> { player.tos = p["setTerms"] == "true"; data(JSONObject()) }
            "age-gender" -> { player.birthday = p["bd"]; player.gender = p["gn"]?.toInt() ?: -1; player.saged = true; data(JSONObject()) }
            "sagelite" -> { if (!p["did"].isNullOrEmpty()) player.saged = true; data(JSONObject().put("user", user(player))) }
            "user/profile" -> data(JSONObject().put("user", user(player)).put("features", features[player.huid] ?: JSONObject()))
            "fetchgames" -> if (player.detected == "vpn") error(537, "Fraud", "VPN detected")
                else if (player.detected == "root") error(571, "User", "Rooted device") else {
                p["ins"]?.takeIf { it.startsWith("{") }?.let { ins -> JSONObject(ins).let { o -> o.keys().forEach { player.installedApps.put(it, o.get(it)) } } }
                data(fetchGames(player))
            }
            "fetchgames/moreinstalls" -> data(installedPage(player, p["lastKey"]?.takeIf { it.startsWith("{") }?.let { JSONObject(it).optString("pid") }))
            "click" -> { player.clicks += p.getValue("pid"); data(JSONObject()) }
            "clickfail" -> { player.clickFails += p.getValue("pid"); data(JSONObject()) }
            "impressions" -> {
                JSONObject(p.getValue("imp")).let { o -> o.keys().forEach { player.impressions[it] = (player.impressions[it] ?: 0) + o.getInt(it) } }
                data(JSONObject())
            }
            "mars" -> { player.marsResult = p.getValue("result").toInt(); data(JSONObject()) }
            "user/cs" -> {
                p["ac"]?.let { ac ->
                    if (player.firstClicker.isEmpty()) player.firstClicker = ac
                    else if (ac != player.firstClicker) { player.secondClicker = ac; player.blocked = true }
                }
                data(JSONObject().put("cs", JSONArray(clickerHashes)).put("fac", player.firstClicker).put("sac", player.secondClicker))
            }
            "badges/game/launch" -> data(JSONObject().put("stats", stats(player, p.getValue("pid"), JSONObject())))
            "install/addtime" -> data(addTime(player, p.getValue("pid"), p.getValue("time").toLong()))
            "user/apps/batchadd" -> {
                p["apps"]?.takeIf { it.startsWith("{") }?.let { apps -> JSONObject(apps).let { o -> o.keys().forEach { player.installedApps.put(it, o.get(it)) } } }
                data(JSONObject())
            }
            "userbadges" -> data(badges(player))
            "ledger" -> {
                val start = p["start"]?.toLong() ?: 0L
                val page = player.ledger.sortedByDescending { it.getLong("ts") }.filter { start == 0L || it.getLong("ts") < start }.take(10)
                data(JSONObject().put("ledger", JSONArray(page)))
            }
            "gxphistory" -> data(JSONObject().put("gxpHistory", JSONArray(
                (player.playTime[p.getValue("pid")] ?: emptyMap<String, Long>()).entries.sortedByDescending { it.key }
                    .map { JSONObject().put("date", it.key).put("gxp", gxp(it.value)) })))
            else -> error(404, "Server", "No such endpoint: $path")
        }
    }

    private fun user(player: Player) = JSONObject().put("uid", player.uid).put("huid", player.huid)
        .put("blocked", player.blocked).put("credits", player.credits).put("tos", player.tos).put("saged", player.saged)
        .put("tgxp", player.playTime.values.sumOf { days -> days.values.sumOf { gxp(it) } })

    private val catalogueGames get() = (0 until catalogue.length()).map { catalogue.getJSONObject(it) }

    private fun installedGames(player: Player) = catalogueGames
        .filter { player.installedApps.has(it.getString("pid")) }.map { game(player, it) }

    private fun game(player: Player, game: JSONObject): JSONObject {
        val copy = JSONObject(game.toString())
        val pid = copy.getString("pid")
        val gxp = player.playTime[pid]?.values?.sumOf { gxp(it) } ?: 0
        copy.put("kp", if (player.installedApps.has(pid)) 1 else 0)
            .put("clv", 1 + gxp / GXP_PER_LEVEL).put("cgxp", gxp % GXP_PER_LEVEL).put("tgxp", GXP_PER_LEVEL)
            .put("nlu", UNITS_PER_LEVEL)
        return copy
    }

    /** A page of the installed games after the one named by [after], with the key of the next page if there is one. */
    private fun installedPage(player: Player, after: String?): JSONObject {
        val installed = installedGames(player)
        val start = installed.indexOfFirst { it.getString("pid") == after } + 1
        val page = installed.drop(start).take(KEEP_PLAYING_PAGE)
        return JSONObject().put("games", JSONArray(page)).apply {
            if (start + page.size < installed.size) put("lastKey", JSONObject().put("pid", page.last().getString("pid")))
        }
    }

    private fun fetchGames(player: Player): JSONObject {
        val installed = installedPage(player, null)
        val others = catalogueGames.map { game(player, it) }.filter { it.getInt("kp") == 0 }
        val installedGames = installed.getJSONArray("games")
        val games = (0 until installedGames.length()).map { installedGames.getJSONObject(it) } + others
        return JSONObject().put("games", JSONArray(games)).put("countries", JSONArray()).put("lastKey", installed.optJSONObject("lastKey"))
            .put("bo_title", JSONObject().put("text", "Boosted games")).put("kp_title", JSONObject().put("text", "Keep playing"))
            .put("game_lists", JSONArray().put(JSONObject().put("type", "pop").put("title", "Popular").put("pids", JSONArray(others.map { it.getString("pid") }))))
    }

    /**
     * The client sends the game's play time it has not sent yet; it is added to the day's play and
     * turned into GXP, levels and units, and today's first minute of play completes the daily badge.
     */
    private fun addTime(player: Player, pid: String, playedMs: Long): JSONObject {
        val days = player.playTime.getOrPut(pid) { mutableMapOf() }
        val before = stats(player, pid, JSONObject())
        val playedBefore = player.playTime.values.sumOf { it[today()] ?: 0L }
        days[today()] = (days[today()] ?: 0L) + playedMs
        val after = stats(player, pid, JSONObject())
        val levelUnits = (after.getInt("glv") - before.getInt("glv")) * UNITS_PER_LEVEL
        val playedNow = player.playTime.values.sumOf { it[today()] ?: 0L }
        val dailyReward = if (playedBefore < TARGET_PER_DAY && playedNow >= TARGET_PER_DAY) DAILY_REWARD else 0
        val now = System.currentTimeMillis()
        if (levelUnits > 0) player.ledger += JSONObject().put("type", "gl_up").put("amount", levelUnits).put("ts", now)
            .put("title", pid).put("glvs", JSONArray(listOf(after.getInt("glv"))))
        if (dailyReward > 0) player.ledger += JSONObject().put("type", "dp").put("amount", dailyReward).put("ts", now)
        player.credits += levelUnits + dailyReward
        // only this game's play grew, so the game and the player gained the same XP
        val addedXp = after.getInt("tpxp") - before.getInt("tpxp")
        after.put("added_gxp", addedXp).put("added_pxp", addedXp).put("added_gl_units", levelUnits)
            .put("dpNewStreak", if (dailyReward > 0) streak(player) else 0).put("dpReward", dailyReward)
        val game = catalogueGames.firstOrNull { it.getString("pid") == pid }
        return JSONObject().put("stats", after).apply { game?.let { put("game", game(player, it)) } }
    }

    private fun stats(player: Player, pid: String, into: JSONObject): JSONObject {
        val gxp = player.playTime[pid]?.values?.sumOf { gxp(it) } ?: 0
        val pxp = player.playTime.values.sumOf { days -> days.values.sumOf { gxp(it) } }
        return into.put("glv", 1 + gxp / GXP_PER_LEVEL).put("gxp", gxp % GXP_PER_LEVEL).put("gxpfl", GXP_PER_LEVEL)
            .put("nlu", UNITS_PER_LEVEL).put("pxp", pxp).put("plv", 1 + pxp / PXP_PER_LEVEL).put("pxpfl", PXP_PER_LEVEL)
            .put("units", player.credits).put("tue", player.credits).put("tpxp", pxp)
            .put("ttime", player.playTime.values.sumOf { it.values.sum() })
    }

    private fun playedDays(player: Player) = player.playTime.values.flatMap { days -> days.filterValues { it >= TARGET_PER_DAY }.keys }.toSortedSet()

    /** Days in a row with the day's target met, up to today, or up to yesterday while today's is not. */
    private fun streak(player: Player): Int {
        val days = playedDays(player)
        var count = 0
        var day = DAY_FORMAT.parse(today())!!.time
        if (day(day) !in days) day -= DAY_MS
        while (day(day) in days) { count++; day -= DAY_MS }
        return count
    }

    private fun badges(player: Player): JSONObject {
        val todayMs = player.playTime.values.sumOf { it[today()] ?: 0L }
        val status = JSONObject().put("t_played", minOf(todayMs, TARGET_PER_DAY)).put("dir", streak(player))
            .put("maxStreak", streak(player))
        val badge = JSONObject().put("type", 5).put("state", if (todayMs >= TARGET_PER_DAY) 1 else 0).put("lastUpdated", System.currentTimeMillis())
            .put("status", status).put("name", "Daily play").put("uid", player.uid)
        return JSONObject().put("userBadges", JSONArray().put(badge)).put("syroRenParams", JSONObject()
            .put("tpd", TARGET_PER_DAY).put("type", "weekly").put("reward", JSONArray(listOf(DAILY_REWARD * 7))))
    }

    companion object {
        const val GXP_PER_LEVEL = 100
        const val PXP_PER_LEVEL = 500
        const val UNITS_PER_LEVEL = 10
        const val DAILY_REWARD = 5
        /** Installed games sent at a time: the list shows the first, the rest are loaded as the row is scrolled. */
        const val KEEP_PLAYING_PAGE = 1
        const val TARGET_PER_DAY = 60_000L
        private const val DAY_MS = 86_400_000L
        private val DAY_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getDefault() }

        fun day(millis: Long): String = DAY_FORMAT.format(Date(millis))

        /** 10 GXP a minute played. */
        fun gxp(ms: Long) = (ms / 6_000).toInt()

        fun defaultCatalogue() = JSONArray(
            SdkServer::class.java.getResourceAsStream("catalogue.json")!!.bufferedReader().use { it.readText() })
    }
}
