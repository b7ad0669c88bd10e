/*
 * Mirrors a duration spinner into the model's choices map under a fixed key, as the position
 * paired with the custom field's text.
 */
package family.mcd.admin

import android.view.View
import android.widget.AdapterView
import android.widget.EditText

class DurationControlsListener(
    private val custom: EditText,
    private val activity: MainActivity,
    private val key: String
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Only position 6 shows the custom text field.
        custom.visibility = if (position == 6) View.VISIBLE else View.GONE
        activity.model.choices[key] = position to custom.text.toString()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
