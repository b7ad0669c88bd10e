/*
 * Builds a TextView's text from labelled parts joined by " · ", with a ClickableSpan over each
 * part that has an action, so a tap on that range runs the action.
 */
package family.mcd.admin

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

internal object EntityLinks {
    /**
     * Shows the non-blank labels joined by " · ", then [suffix]. A label with an action is tappable
     * and runs it.
     */
    fun text(view: TextView, labels: List<Pair<String, (() -> Unit)?>>, suffix: String = "") {
        val text = SpannableStringBuilder()
        var links = false
        // Blank labels are dropped before the separator check, so ["Ann", "", "Mac"] gives "Ann ·
        // Mac" with no doubled separator.
        labels.filter { it.first.isNotBlank() }.forEach { (label, action) ->
            if (text.isNotEmpty()) text.append(" · ")
            val start = text.length
            text.append(label)
            if (action != null) {
                links = true
                text.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) = action()
                }, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        text.append(suffix)
        view.text = text
        // Span taps reach onClick only through LinkMovementMethod, so it is set only when at least
        // one span exists.
        view.movementMethod = if (links) LinkMovementMethod.getInstance() else null
    }
}
