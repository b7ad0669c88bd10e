// Part of the stand-in for the family relay (see StandInRelay.kt): the family it serves and its answers.
package relay

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/** One stretch of use (or a search, which has no length) on a device. */
class Event(val id: String, val user: String, val device: String, val start: Instant, val seconds: Long, val source: JSONObject) {
    val kind = when { source.has("search") -> "search"; source.has("site") -> "site"; else -> "app" }
    val idle = source.optBoolean("idle")
}

/**
 * The family the stand-in relay serves, loaded from family.json with its relative times made
 * absolute against [start]. Writes change [state]; every answer is computed from it and the events.
 */
class Family(file: File, private val start: Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)) {
    private val zone = ZoneId.systemDefault()
    private val source = JSONObject(file.readText())
    /** PNG bytes by their SHA-256. */
    val icons = mutableMapOf<String, ByteArray>()
    private val apps = source.getJSONObject("apps").let { apps ->
        apps.keys().asSequence().associateWith { id ->
            apps.getJSONObject(id).also { app ->
                val png = icon(Color.decode(app.getString("color")))
                icons[sha256(png)] = png
                app.put("icon_hash", sha256(png))
            }
        }
    }
    /** The overview's "state": users, accounts, devices and requests. */
    val state: JSONObject = source.getJSONObject("state").also { state ->
        resolve(state)
        // A phone's inventory of app ids becomes {id: {name, icon_hash}}.
        entries(state.getJSONObject("devices")).mapNotNull { it.second.optJSONObject("phone") }.forEach { phone ->
            val ids = phone.optJSONArray("inventory") ?: JSONArray()
            phone.put("inventory", JSONObject((0 until ids.length()).map(ids::getString).associateWith { id ->
                apps.getValue(id).let { JSONObject().put("name", it.getString("name")).put("icon_hash", it.getString("icon_hash")) }
            }))
        }
    }
    val events: List<Event> = source.getJSONArray("sessions").let { sessions ->
        (0 until sessions.length()).flatMap { index ->
            val session = sessions.getJSONObject(index)
            val days = session.getJSONArray("days")
            (0 until days.length()).map { day ->
                Event("e$index-${days.getInt(day)}", session.getString("user"), session.getString("device"),
                    start.minus(Duration.ofDays(days.getLong(day)).plusMinutes(session.getLong("ago"))),
                    session.optLong("minutes") * 60, session)
            }
        }.sortedByDescending { it.start }
    }

    fun today(): LocalDate = LocalDate.now(zone)
    fun asOf() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    fun day(event: Event): LocalDate = LocalDate.ofInstant(event.start, zone)
    fun app(event: Event): JSONObject = apps[event.source.optString("app")] ?: JSONObject()
    private fun users() = state.getJSONObject("users")
    private fun userName(id: String) = users().optJSONObject(id)?.let { it.optString("display_name").ifBlank { it.optString("name") } }.orEmpty()
    private fun devices() = state.getJSONObject("devices")
    private fun deviceName(id: String) = devices().optJSONObject(id)?.optString("name").orEmpty()

    /** Turns every `x_ago` (minutes before the start) into `x`, an ISO instant. */
    private fun resolve(value: JSONObject) {
        value.keys().asSequence().toList().forEach { key ->
            val item = value.get(key)
            if (item is JSONObject) resolve(item)
            if (key.endsWith("_ago")) {
                value.remove(key)
                value.put(key.removeSuffix("_ago"), start.minusSeconds((item as Number).toLong() * 60).toString())
            }
        }
    }

    /** The overview: the state and each user's usage today. */
    fun overview(): Map<String, Any?> {
        val today = today()
        val usage = users().keys().asSequence().associateWith { id ->
            val user = users().getJSONObject(id)
            val mine = events.filter { it.user == id && it.kind != "search" && day(it) == today }
            val used = mine.filter { !it.idle }
            val charged = used.filter { !app(it).optBoolean("free") }.sumOf { it.seconds }
            val policy = user.optJSONObject("policy") ?: JSONObject()
            val override = policy.optJSONObject("weekday_overrides")?.optJSONObject("${today.dayOfWeek.value % 7}")
            val extra = user.optJSONObject("extra")?.takeIf { it.optString("day") == today.toString() } ?: JSONObject()
            val limit = if (override?.has("daily_seconds") == true) override.getLong("daily_seconds") else policy.optLong("daily_seconds", -1)
            val phone = entries(devices()).firstOrNull { (_, device) ->
                device.optString("user_id") == id && device.has("phone") && device.optString("status") == "approved"
            }?.second?.getJSONObject("phone")
            linkedMapOf<String, Any?>(
                "paused" to user.optBoolean("paused"),
                "used_seconds" to used.sumOf { it.seconds },
                "idle_seconds" to mine.filter { it.idle }.sumOf { it.seconds },
                "remaining_seconds" to (limit + extra.optLong("seconds") - charged).coerceAtLeast(0),
                "unlimited" to (limit < 0 || extra.optBoolean("rest_of_day")),
            ).apply { phone?.let { put("phone_reserved_seconds", it.optLong("phone_reserved_seconds")) } }
        }
        return mapOf("state" to plain(state), "usage" to usage)
    }

    /** Apps, sites and browser coverage per day, as the person page's summary reads them. */
    fun activity(days: List<LocalDate>, user: String, device: String): Map<String, Any?> = mapOf(
        "as_of" to asOf(),
        "days" to days.map { day ->
            val used = events.filter { it.user == user && (device.isEmpty() || it.device == device) && day(it) == day && !it.idle && it.kind != "search" }
            val applications = linkedMapOf<String, MutableMap<String, Any?>>()
            val websites = linkedMapOf<String, Long>()
            val browser = linkedMapOf<String, Long>()
            var unidentified = 0L
            used.forEach { event ->
                val id = event.source.optString("app")
                applications.getOrPut(id) {
                    app(event).let { linkedMapOf("name" to it.optString("name"), "paths" to plain(it.getJSONArray("paths")), "icon_hash" to it.optString("icon_hash"), "seconds" to 0L) }
                }.let { it["seconds"] = it["seconds"] as Long + event.seconds }
                if (event.kind == "site") event.source.getString("site").let { websites[it] = (websites[it] ?: 0L) + event.seconds }
                event.source.optString("browser").takeIf { it.isNotEmpty() }?.let { key ->
                    if (key != "legacy") browser[key] = (browser[key] ?: 0L) + event.seconds
                    if (key == "legacy" || key == "document_address_unavailable") unidentified += event.seconds
                }
            }
            mapOf("day" to day.toString(), "used_seconds" to used.sumOf { it.seconds }, "applications" to applications,
                "websites" to websites, "browser_observation_seconds" to browser, "unidentified_browser_seconds" to unidentified)
        },
    )

    /** Timeline rows, newest first; a search is a row of its own kind with no length. */
    fun rows(events: List<Event>): List<Map<String, Any?>> = events.map { event ->
        val app = app(event)
        val title = event.source.optString("search").ifEmpty { event.source.optString("title") }
            .ifEmpty { event.source.optString("site") }.ifEmpty { app.optString("name") }
        linkedMapOf<String, Any?>(
            "id" to event.id, "kind" to event.kind, "title" to title,
            "context" to (event.source.optString("site").ifEmpty { app.optString("name") }.takeIf { it != title } ?: ""),
            "start" to event.start.toString(), "end" to event.start.plusSeconds(event.seconds).toString(),
            "duration_ms" to event.seconds * 1000, "icon_hash" to app.optString("icon_hash"),
            "user_id" to event.user, "member" to userName(event.user),
            "device_id" to event.device, "computer" to deviceName(event.device),
        ).apply {
            if (event.source.optBoolean("uncertain")) {
                put("uncertain", true)
                put("reason", event.source.optString("reason"))
            }
        }
    }

    /** The member, or the family's visible members when [user] is empty. */
    fun members(user: String) = if (user.isNotEmpty()) listOf(user) else entries(users())
        .filter { (_, it) -> it.optBoolean("family_member") && !it.optBoolean("hidden") }.map { it.first }

    /** The history report for [days] days from [first], for one member or the family, on one device or all. */
    fun history(first: LocalDate, days: Int, user: String, device: String): Map<String, Any?> {
        val range = (0 until days).map { first.plusDays(it.toLong()) }
        val members = members(user)
        val scope = events.filter { it.user in members && (device.isEmpty() || it.device == device) && day(it) in range && it.kind != "search" }
        val used = scope.filter { !it.idle }
        val elapsed = range.count { !it.isAfter(today()) }.coerceAtLeast(1)
        fun <K> sums(key: (Event) -> K) = used.groupBy(key).mapValues { (_, it) -> it.sumOf { event -> event.seconds } }
            .entries.sortedByDescending { it.value }
        return mapOf(
            "as_of" to asOf(),
            "usage_basis" to "active",
            "observations" to scope.size,
            "complete" to scope.none { it.source.optBoolean("uncertain") },
            "used_seconds" to used.sumOf { it.seconds },
            "charged_seconds" to used.filter { !app(it).optBoolean("free") }.sumOf { it.seconds },
            "average_seconds" to used.sumOf { it.seconds } / elapsed,
            "members" to members.map { id ->
                mapOf("id" to id, "name" to userName(id), "summary" to activity(range, id, device))
            },
            "buckets" to range.map { day ->
                val today = used.filter { day(it) == day }
                mapOf("day" to day.toString(), "used_seconds" to today.sumOf { it.seconds },
                    "members" to members.associateWith { id -> today.filter { it.user == id }.sumOf { it.seconds } })
            },
            "applications" to sums { it.source.optString("app") }.map { (id, seconds) ->
                mapOf("id" to id, "name" to apps[id]?.optString("name").orEmpty(), "seconds" to seconds, "icon_hash" to apps[id]?.optString("icon_hash").orEmpty())
            },
            "websites" to sums { it.source.optString("site") }.filter { it.key.isNotEmpty() }.map { mapOf("name" to it.key, "seconds" to it.value) },
            "devices" to scope.map { it.device }.distinct().map { id ->
                linkedMapOf<String, Any?>("id" to id, "name" to deviceName(id), "used_seconds" to used.filter { it.device == id }.sumOf { it.seconds }).apply {
                    // Phones do not measure idle time.
                    if (devices().optJSONObject(id)?.has("phone") != true) {
                        put("idle_seconds", scope.filter { it.device == id && it.idle }.sumOf { it.seconds })
                    }
                }
            },
        )
    }

    companion object {
        fun entries(value: JSONObject): List<Pair<String, JSONObject>> = value.keys().asSequence().map { it to value.getJSONObject(it) }.toList()

        /** Kotlin maps, lists and values for org.json ones. */
        fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** A 16 px square icon in [color] with a lighter centre. */
        private fun icon(color: Color): ByteArray {
            val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 16) for (y in 0 until 16) image.setRGB(x, y, if (x in 5..10 && y in 5..10) color.brighter().rgb else color.rgb)
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}
