/*
 * Converts a policy JSON object between a plain-text weekly schedule, a flat list of day windows,
 * and a form with one daily schedule plus per-day overrides. Text parsed into windows can be
 * formatted back into the same line form. dailyRules folds the windows into the daily form.
 * parseDaily checks that form and rebuilds the flat windows from it. Times are minutes of the day
 * and days run 0 to 6, and the builders work on copies of base. duration maps a selection number
 * to seconds and a flag.
 */
package family.mcd.admin

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

private fun parseDailySeconds(value: String): Int {
    // Minutes from 0 to 1440 become seconds, so "90" gives 5400, and any other text throws.
    val minutes = value.toIntOrNull()?.takeIf { it in 0..1440 } ?: throw IllegalArgumentException("Failed requirement.")
    return minutes * 60
}

/**
 * At most 36 windows are allowed, each inside the day with start before end. After sorting by
 * start, windows may touch but not overlap, so 60-120 followed by 120-180 passes.
 */
private fun JSONArray.validate() {
    require(length() <= 36)
    val windows = (0 until length()).map { index -> getJSONObject(index) }.map {
        val start = it.getInt("start")
        val end = it.getInt("end")
        require(start in 0..1439 && end in 1..1440 && start < end)
        start to end
    }.sortedBy { it.first }
    require(windows.zipWithNext().none { (left, right) -> left.second > right.first })
}

private fun JSONArray.toWindows(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

object Rules {
    fun parse(base: JSONObject, minutes: String, schedule: String): JSONObject {
        val value = minutes.toIntOrNull()?.takeIf { it in 0..1440 } ?: throw IllegalArgumentException("Failed requirement.")
        val windows = JSONArray(); val byDay = mutableMapOf<Int, MutableList<Pair<Int, Int>>>()
        schedule.lineSequence().filter(String::isNotBlank).forEach { line ->
            val parts = line.trim().split(Regex("\\s+")); require(parts.size == 3)
            val day = parts[0].toInt(); require(day in 0..6)
            // Accepts HH:MM, with hour 24 allowed only as 24:00, so "07:30" gives 450 and "24:00"
            // gives 1440.
            fun time(value: String): Int { require(value.matches(Regex("\\d{2}:\\d{2}"))); val hour = value.substring(0, 2).toInt(); val minute = value.substring(3).toInt(); require(hour in 0..24 && minute in 0..59 && (hour < 24 || minute == 0)); return hour * 60 + minute }
            val start = time(parts[1]); val end = time(parts[2]); require(start < end)
            // Windows on one day must not overlap, though touching ones such as 08:00-09:00 and
            // 09:00-10:00 pass.
            val existing = byDay.getOrPut(day) { mutableListOf() }; require(existing.none { start < it.second && end > it.first })
            existing += start to end; windows.put(JSONObject().put("day", day).put("start", start).put("end", end))
        }
        // The toString round trip copies base, so the caller's object is not changed.
        return JSONObject(base.toString()).put("daily_seconds", value * 60).put("windows", windows)
    }

    fun format(policy: JSONObject): String {
        // Each window becomes one line of day, start and end in the form parse reads, and a
        // missing windows array gives empty text.
        val windows = policy.optJSONArray("windows") ?: return ""
        return (0 until windows.length()).joinToString("\n") { index ->
            val item = windows.getJSONObject(index)
            "${item.getInt("day")} ${"%02d:%02d".format(Locale.ROOT, item.getInt("start") / 60, item.getInt("start") % 60)} ${"%02d:%02d".format(Locale.ROOT, item.getInt("end") / 60, item.getInt("end") % 60)}"
        }
    }

    fun dailyRules(base: JSONObject): JSONObject {
        val output = JSONObject(base.toString())
        // If daily_schedule is already present, a copy is returned without rebuilding it.
        if (output.has("daily_schedule")) return output
        val days = (0..6).map { day ->
            (base.optJSONArray("windows") ?: JSONArray()).toWindows().filter { it.optInt("day") == day }.sortedBy { it.getInt("start") }
                .fold(mutableListOf<Pair<Int, Int>>()) { result, item ->
                    val start = item.getInt("start"); val end = item.getInt("end")
                    // Overlapping or touching windows merge, so 60-120 and 120-180 become 60-180.
                    if (result.isNotEmpty() && start <= result.last().second) {
                        val last = result.removeAt(result.lastIndex); result.add(last.first to maxOf(last.second, end))
                    } else result.add(start to end)
                    result
                }.fold(JSONArray()) { array, window -> array.put(JSONObject().put("start", window.first).put("end", window.second)) }
        }
        val counts = days.groupingBy { it.toString() }.eachCount()
        // The schedule shared by the most days becomes the daily one. Ties go to the earliest day
        // in the order 1 to 6, then 0.
        val dailyDay = listOf(1, 2, 3, 4, 5, 6, 0).maxByOrNull { counts[days[it].toString()] ?: 0 }!!
        output.put("daily_schedule", JSONArray(days[dailyDay].toString()))
        val overrides = JSONObject(output.optJSONObject("weekday_overrides")?.toString() ?: "{}")
        // Days whose schedule differs from the most common one keep their own schedule as an override.
        days.indices.forEach { day -> if (days[day].toString() != days[dailyDay].toString()) overrides.put(day.toString(), (overrides.optJSONObject(day.toString()) ?: JSONObject()).put("schedule", days[day])) }
        return output.put("weekday_overrides", overrides)
    }

    fun parseDaily(base: JSONObject, draft: JSONObject, minutes: String, weekdayMinutes: Map<Int, String>): JSONObject {
        val output = JSONObject(base.toString()).put("daily_seconds", parseDailySeconds(minutes))
        // The draft schedule is copied so that validation and output don't share it with draft.
        val defaultSchedule = JSONArray(draft.getJSONArray("daily_schedule").toString())
        val overrides = JSONObject(draft.optJSONObject("weekday_overrides")?.toString() ?: "{}")
        defaultSchedule.validate()
        overrides.keys().forEach { key ->
            val day = key.toInt(); require(day in 0..6)
            val limit = overrides.getJSONObject(key)
            // New minutes come from weekdayMinutes when given, or else from the stored seconds,
            // floored to minutes and checked again, so 5430 becomes "90" and then 5400.
            if (limit.has("daily_seconds")) limit.put("daily_seconds", parseDailySeconds(weekdayMinutes[day] ?: (limit.getLong("daily_seconds") / 60).toString()))
            limit.optJSONArray("schedule")?.validate()
        }
        // The flat window list gives each day its override schedule, or the default one.
        return output.put("daily_schedule", defaultSchedule)
            .put("weekday_overrides", overrides)
            .put("windows", JSONArray().also { flat -> repeat(7) { day -> (overrides.optJSONObject(day.toString())?.optJSONArray("schedule") ?: defaultSchedule).let { schedule -> repeat(schedule.length()) { index -> flat.put(JSONObject(schedule.getJSONObject(index).toString()).put("day", day)) } } } })
    }

    fun duration(selection: Int, custom: String) = when (selection) {
        // Selections 1 to 4 are fixed minute counts, 5 gives zero seconds with the flag true, and
        // 6 takes custom minutes from 1 to 1440.
        1 -> 15L * 60 to false; 2 -> 30L * 60 to false; 3 -> 60L * 60 to false; 4 -> 120L * 60 to false; 5 -> 0L to true
        6 -> (custom.toLongOrNull()?.takeIf { it in 1..1440 }?.times(60) ?: throw IllegalArgumentException("Failed requirement.")) to false; else -> throw IllegalArgumentException("Choose duration")
    }
}
