/*
 * Shows a dialog of transfer statistics that refreshes every 30 seconds while it is open. Each
 * refresh takes a snapshot on the meter worker thread, then updates the views on the main thread.
 * The active flag stops pending work and later reposts once the dialog is dismissed. Dismissal
 * also flushes all meters.
 */
package family.mcd.traffic

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

object TransferDialog {
    fun show(activity: AppCompatActivity, meter: TransferMeter?, view: View, coverage: TextView, values: List<TextView>) {
        val main = Handler(Looper.getMainLooper())
        val active = AtomicBoolean(true)
        val dialog = MaterialAlertDialogBuilder(activity).setTitle("Data transfer").setView(view).setPositiveButton(android.R.string.ok, null).create()
        val refresh = object : Runnable {
            override fun run() {
                if (!active.get()) return
                TrafficMeters.worker.execute {
                    // runCatching turns a failing snapshot into the unavailable text instead of
                    // crashing the worker; a null meter gives the same result.
                    val result = runCatching { meter?.snapshot() }
                    main.post {
                        if (!active.get()) return@post
                        val report = result.getOrNull()
                        coverage.text = report?.let {
                            "Estimated network transfer. App downloads excluded.\n" +
                                    "Collection started ${DateFormat.getDateTimeInstance().format(Date(it.first))}.\n" +
                                    "Partial periods include only collected data; daily averages divide by the full 7 or 30 days."
                        } ?: "Statistics unavailable. Connect this app to a relay first."
                        // Clears every cell first, so rows missing from the report show a dash
                        // rather than old figures.
                        values.forEach { it.text = "—" }
                        // values holds two cells per period, received then sent, so period 1's
                        // sent value goes to index 3.
                        report?.second?.forEachIndexed { index, stats ->
                            listOf(stats.received, stats.sent).forEachIndexed { offset, amount ->
                                values[index * 2 + offset].text = TransferMath.bytes(amount) +
                                        (if (stats.hours > 24) " (${TransferMath.bytes(amount / (stats.hours / 24))}/day)" else "") +
                                        (if (stats.partial) " · partial" else "")
                            }
                        }
                        // Reschedules only after this result is shown, so slow snapshots never
                        // overlap.
                        main.postDelayed(this, 30_000)
                    }
                }
            }
        }
        dialog.setOnDismissListener {
            active.set(false)
            // The flag is cleared first because a worker job that is already running would
            // otherwise post again.
            main.removeCallbacks(refresh)
            TrafficMeters.flush()
        }
        dialog.show()
        main.post(refresh)
    }
}
