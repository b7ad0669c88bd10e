/*
 * Turns a spinner pick into an activity-device scope change on the model, and skips picks that
 * repeat the current device.
 */
package family.mcd.admin

import android.view.View
import android.widget.AdapterView

class ActivityDeviceSelectionListener(
    private val options: List<Pair<String, String>>,
    private val activity: MainActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A position outside the options gives an empty string instead of failing.
        val selected = options.getOrNull(position)?.first.orEmpty()
        if (selected != activity.model.activityDevice) {
            activity.lastActivity = ""
            activity.model.activityScope(device = selected)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
