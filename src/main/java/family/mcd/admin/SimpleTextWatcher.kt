/*
 * Adapts Android's three-callback TextWatcher to a single lambda that gets the full current text
 * on every change, with a null sequence passed as an empty string.
 */
package family.mcd.admin

import android.text.Editable
import android.text.TextWatcher

class SimpleTextWatcher(
    private val changed: (String) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(
        sequence: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) = Unit

    override fun onTextChanged(
        sequence: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) =
        changed(sequence?.toString().orEmpty())

    override fun afterTextChanged(editable: Editable?) = Unit
}
