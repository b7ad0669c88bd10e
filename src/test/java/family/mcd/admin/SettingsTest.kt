package family.mcd.admin

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import relay.StandInRelay

@RunWith(RobolectricTestRunner::class)
@Config(application = ParentApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private lateinit var relay: StandInRelay
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        relay = StandInRelay(requestedPort = 0, trustStore = File("target/settings-truststore.p12")).start()
        System.setProperty("javax.net.ssl.trustStore", relay.trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", relay.trustStorePassword)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        view<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.settings
        idle()
    }

    @After
    fun stop() = relay.close()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!
    private fun click(id: Int) = view<View>(id).performClick().also { idle() }

    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    /** Pastes [code] into the setup dialog and presses connect. */
    private fun paste(code: String) {
        click(R.id.importCode)
        val shown = activity.dialog!!
        shown.findViewById<EditText>(R.id.code)!!.setText(code)
        shown.findViewById<View>(R.id.connect)!!.performClick()
    }

    private fun connect() {
        paste(relay.setupCode)
        until { activity.model.canWrite && view<LinearLayout>(R.id.childDevices).childCount > 0 }
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The model's store: the view-model factory may hold an earlier test's Application. */
    private fun saved() = CredentialStore(activity.model.getApplication()).load()

    private fun device(id: String) = synchronized(relay) { relay.family.state.getJSONObject("devices").getJSONObject(id).toString() }

    /** The child device row named [name]. */
    private fun row(name: String): View {
        val rows = view<LinearLayout>(R.id.childDevices)
        return (0 until rows.childCount).map(rows::getChildAt).single { it.findViewById<TextView>(R.id.name)!!.text == name }
    }

    @Test
    fun connectsWithThePastedCodeAndFillsTheFamily() {
        paste(relay.setupCode)
        until { activity.model.snapshot != null }
        assertFalse(activity.dialog!!.isShowing)
        assertEquals(relay.token, saved()!!.token)
        assertTrue(activity.children().map { it.second }.containsAll(listOf("Sam", "Leo")))
        until { view<LinearLayout>(R.id.childDevices).childCount == 3 }
        assertEquals(activity.getString(R.string.connected_short), view<TextView>(R.id.connectionBadge).text)
    }

    @Test
    fun invalidCodeShowsTheErrorAndKeepsTheSavedSetup() {
        connect()
        paste("MCD-ADMIN-SETUP:1:not-a-setup")
        val feedback = activity.dialog!!.findViewById<TextView>(R.id.feedback)!!
        until { feedback.visibility == View.VISIBLE }
        assertEquals(activity.getString(activity.model.message!!), feedback.text)
        assertTrue(activity.dialog!!.isShowing)
        assertTrue(activity.model.hasSetup)
        assertEquals(relay.token, saved()!!.token)
    }

    @Test
    fun forgetReturnsToTheUnconnectedState() {
        connect()
        click(R.id.forget)
        confirm()
        assertFalse(activity.model.hasSetup)
        assertEquals(null, saved())
        assertEquals(activity.getString(R.string.not_connected), view<TextView>(R.id.connection).text)
        assertEquals(0, view<LinearLayout>(R.id.childDevices).childCount)
    }

    @Test
    fun setupQrDecodesToTheSavedSetup() {
        connect()
        click(R.id.showQr)
        assertEquals(View.VISIBLE, view<View>(R.id.qrOverlay).visibility)
        val bitmap: Bitmap = (view<ImageView>(R.id.qr).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        val decoded = Setup.decode(text)
        val saved = saved()!!
        assertEquals(saved.token, decoded.token)
        assertEquals(saved.addresses, decoded.addresses)
        click(R.id.closeQr)
        assertEquals(View.GONE, view<View>(R.id.qrOverlay).visibility)
    }

    @Test
    fun computerSetupCodeFromTheRelayIsShown() {
        connect()
        click(R.id.windowsSetup)
        until { view<View>(R.id.qrOverlay).visibility == View.VISIBLE }
        assertTrue(view<TextView>(R.id.downloadLink).text.matches(Regex("[0-9]{4}-[0-9]{4}-[0-9]{4}")))
        assertTrue(view<ImageView>(R.id.qr).drawable != null)
    }

    @Test
    fun assigningAMemberReachesTheRelay() {
        connect()
        row("Study PC").findViewById<View>(R.id.assign)!!.performClick()
        idle()
        val member = activity.dialog!!.findViewById<Spinner>(R.id.member)!!
        member.setSelection(activity.children().indexOfFirst { it.second == "Leo" })
        idle()
        assertEquals("leo", activity.model.childAssignmentMember)
        confirm()
        until { device("pc-study").contains("\"user_id\":\"leo\"") }
    }

    @Test
    fun revokeRemovesTheDevice() {
        connect()
        row("Study PC").findViewById<View>(R.id.revoke)!!.performClick()
        idle()
        confirm()
        until { device("pc-study").contains("\"status\":\"revoked\"") }
        until { view<LinearLayout>(R.id.childDevices).childCount == 2 }
    }
}
