/*
 * Checks the bottom navigation without a connection. The app opens on the family page in its
 * empty, not-connected state. Selecting each item then sets model.page and shows a view that only
 * that page contains.
 */
package family.mcd.admin

import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class FrameTest : RelayAppTest() {
    override val connect = false

    @Test
    fun startsOnTheFamilyPageAndEachNavigationItemShowsItsPage() {
        assertEquals(R.id.family, view<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertNotNull(activity.findViewById(R.id.empty))
        assertEquals(activity.getString(R.string.not_connected), texts(view(R.id.status)).single())
        // Each item is paired with a view id that identifies its page; family comes last, so the
        // loop also checks returning to the starting page.
        mapOf(R.id.requests to R.id.pendingCount, R.id.history to R.id.chart, R.id.settings to R.id.scan, R.id.family to R.id.empty)
            .forEach { (item, shown) ->
                view<BottomNavigationView>(R.id.navigation).selectedItemId = item
                idle()
                assertEquals(item, activity.model.page)
                assertNotNull(activity.findViewById(shown))
            }
    }
}
