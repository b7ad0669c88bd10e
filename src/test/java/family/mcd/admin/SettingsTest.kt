/*
 * Tests the settings page, starting unconnected, since each test connects itself through the setup
 * dialog. It covers pasting a code, the saved credentials, forgetting, diagnostics after the relay
 * stops, the setup QR code and the child device actions. connect pastes the relay's own code and
 * waits for write access and at least one device row. The device tests then read the relay's
 * device records. Native graphics mode gives the QR bitmap real pixels to decode.
 */
package family.mcd.admin

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : RelayAppTest() {
    /**
     * Each test connects through the pasted setup code, so the base class does not connect first.
     */
    override val connect = false

    @Before
    fun settings() {
        view<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.settings
        idle()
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
        // Waits for device rows as well, since row() and the device actions need them.
        until { activity.model.canWrite && view<LinearLayout>(R.id.childDevices).childCount > 0 }
    }

    /**
     * Presses the positive button of the newest dialog, such as a forget, assign or revoke
     * confirmation.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * A new store reads what is persisted, and returns null when nothing is saved.
     */
    private fun saved() = CredentialStore(activity).load()

    private fun device(id: String) = relay.family.state.getJSONObject("devices").getJSONObject(id)

    /** The child device row named [name]. */
    private fun row(name: String): View {
        val rows = view<LinearLayout>(R.id.childDevices)
        // single fails unless exactly one device row carries that name.
        return (0 until rows.childCount).map(rows::getChildAt).single { it.findViewById<TextView>(R.id.name)!!.text == name }
    }

    @Test
    fun connectsWithThePastedCodeAndFillsTheFamily() {
        paste(relay.setupCode)
        until { activity.model.snapshot != null }
        assertFalse(activity.dialog!!.isShowing)
        // The saved token is the relay's own, which shows the pasted code was stored.
        assertEquals(relay.token, saved()!!.token)
        assertTrue(activity.children().map { it.second }.containsAll(listOf("Sam", "Leo")))
        // The relay's family yields three child device rows.
        until { view<LinearLayout>(R.id.childDevices).childCount == 3 }
        assertEquals(activity.getString(R.string.connected_short), view<TextView>(R.id.connectionBadge).text)
    }

    @Test
    fun invalidCodeShowsTheErrorAndKeepsTheSavedSetup() {
        connect()
        // A code that cannot connect leaves the dialog open with an error, and the setup saved
        // earlier stays in place.
        paste("MCD-ADMIN-SETUP:1:not-a-setup")
        val feedback = activity.dialog!!.findViewById<TextView>(R.id.feedback)!!
        until { feedback.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.connection_snapshot_error), feedback.text)
        assertTrue(activity.dialog!!.isShowing)
        assertEquals(relay.token, saved()!!.token)
    }

    @Test
    fun forgetReturnsToTheUnconnectedState() {
        connect()
        // Forget asks for confirmation first; confirm() presses its positive button.
        click(R.id.forget)
        confirm()
        assertFalse(activity.model.hasSetup)
        assertEquals(null, saved())
        assertEquals(activity.getString(R.string.not_connected), view<TextView>(R.id.connection).text)
        assertEquals(0, view<LinearLayout>(R.id.childDevices).childCount)
    }

    @Test
    fun diagnosticsNameTheFailureAfterTheRelayStops() {
        connect()
        // With the relay closed, the next refresh fails, and the diagnostics report records that
        // failure.
        relay.close()
        activity.model.manualRefresh()
        until { activity.model.connectionFailure != null }
        click(R.id.connectionDiagnostics)
        val report = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(report.contains("Latest connection failure:"))
        assertTrue(report.contains("Result: failed"))
        assertEquals(activity.getString(R.string.connection_unreachable), view<TextView>(R.id.connection).text)
    }

    @Test
    fun setupQrDecodesToTheSavedSetup() {
        connect()
        click(R.id.showQr)
        assertEquals(View.VISIBLE, view<View>(R.id.qrOverlay).visibility)
        val bitmap: Bitmap = (view<ImageView>(R.id.qr).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Decodes the shown bitmap with ZXing and compares the setup it carries with the saved one
        // through their JSON.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertEquals(saved()!!.json(), Setup.decode(text).json())
        click(R.id.closeQr)
        assertEquals(View.GONE, view<View>(R.id.qrOverlay).visibility)
    }

    @Test
    fun loopbackRelayHasNoDownloadLink() {
        connect()
        click(R.id.parentDownloadQr)
        assertEquals(activity.getString(R.string.download_link_unavailable), view<TextView>(R.id.downloadLink).text.toString())
        assertFalse(view<ImageView>(R.id.qr).isShown)
    }

    @Test
    fun computerSetupCodeFromTheRelayIsShown() {
        connect()
        click(R.id.windowsSetup)
        until { view<View>(R.id.qrOverlay).visibility == View.VISIBLE }
        // The computer setup code appears as three groups of four digits.
        assertTrue(view<TextView>(R.id.downloadLink).text.matches(Regex("[0-9]{4}-[0-9]{4}-[0-9]{4}")))
        assertTrue(view<ImageView>(R.id.qr).drawable != null)
    }

    @Test
    fun assigningAMemberReachesTheRelay() {
        connect()
        click(R.id.assign, row("Study PC"))
        val member = activity.dialog!!.findViewById<Spinner>(R.id.member)!!
        // Leo's index in children() is used as the spinner position, so the test relies on both
        // lists having the same order.
        member.setSelection(activity.children().indexOfFirst { it.second == "Leo" })
        idle()
        confirm()
        until { device("pc-study").optString("user_id") == "leo" }
    }

    @Test
    fun phoneConfigurationIsSavedAndAnInvalidPinRefused() {
        connect()
        click(R.id.configure, row("Sam's phone"))
        val dialog = activity.dialog!! as AlertDialog
        // A two-digit PIN is refused in place, and the dialog stays open until a valid one is
        // given.
        dialog.findViewById<EditText>(R.id.pin)!!.setText("12")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(activity.getString(R.string.phone_invalid), dialog.findViewById<TextView>(R.id.error)!!.text)
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.pin)!!.setText("4321")
        dialog.findViewById<EditText>(R.id.reserve)!!.setText("45")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // 45 reserved minutes are saved as 45 * 60 = 2700 seconds.
        until { device("phone-sam").getJSONObject("phone").optLong("phone_reserved_seconds") == 45 * 60L }
        assertEquals("4321", device("phone-sam").getJSONObject("phone").getString("pin"))
    }

    @Test
    fun revokeRemovesTheDevice() {
        connect()
        click(R.id.revoke, row("Study PC"))
        confirm()
        // The revoked device leaves the list, so two of the three rows remain.
        until { device("pc-study").optString("status") == "revoked" && view<LinearLayout>(R.id.childDevices).childCount == 2 }
    }
}
