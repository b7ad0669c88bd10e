package family.mcd.admin

import android.content.Context
import android.text.format.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Dates and times in the user's locale, time zone and 12- or 24-hour setting. */
internal object DisplayTimes {
    /**
     * Within one year the start leaves the year out: "Jun 1 – Jun 7, 2025" in English.
     */
    fun dateRange(start: LocalDate, end: LocalDate): String {
        val full = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        val first = if (start.year == end.year) {
            DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd"))
        } else full
        return "${start.format(first)} – ${end.format(full)}"
    }

    fun clock(context: Context, date: Date): String = DateFormat.getTimeFormat(context).format(date)

    fun interval(context: Context, start: Instant, end: Instant): String =
        "${clock(context, Date.from(start))} – ${clock(context, Date.from(end))}"

    /** Changes whenever the text above would change for the same times. */
    fun configurationKey(context: Context): String =
        "${context.resources.configuration.locales[0]}|${DateFormat.is24HourFormat(context)}|" +
            TimeZone.getDefault().id
}
