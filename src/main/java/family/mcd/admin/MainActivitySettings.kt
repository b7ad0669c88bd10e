/*
 * Drives the settings page: connection setup, sharing codes, updates, and the list of child
 * devices. SettingsLaunchers owns the activity-result launchers for the QR scanner, the
 * notification permission and the install-source settings. bindSettings attaches the click
 * handlers, and renderSettings refreshes enabled and visible states from the model, rebuilding the
 * device rows only when their inputs change. The device actions open dialogs that send changes
 * through model.write with an action name, the device ID and a JSON fields object. QR codes appear
 * in an overlay in the main layout, not in a dialog.
 */
package family.mcd.admin

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.common.BitMatrix
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import family.mcd.admin.databinding.DialogChildAssignmentBinding
import family.mcd.admin.databinding.DialogPhoneConfigBinding
import family.mcd.admin.databinding.DialogSetupBinding
import family.mcd.admin.databinding.DialogSetupQrBinding
import family.mcd.admin.databinding.DialogTransferStatisticsBinding
import family.mcd.admin.databinding.RowChildDeviceBinding
import family.mcd.admin.databinding.RowPhoneSelectionBinding
import family.mcd.admin.databinding.ScreenSettingsBinding
import family.mcd.traffic.TrafficMeters
import family.mcd.traffic.TransferDialog
import family.mcd.updates.Updates

import org.json.JSONArray
import org.json.JSONObject

/** The settings page's activity results: the QR scanner and the permission screens. */
internal class SettingsLaunchers(private val activity: MainActivity) {
    /**
     * registerForActivityResult must be called before the activity is started, so this class has
     * to be constructed during the activity's creation. A cancelled scan has null contents and is
     * ignored.
     */
    private val scanner = activity.registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { activity.model.connect(it) {} }
    }
    private val notificationRequest = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The page is re-rendered after the permission answer so the notifications button can
        // hide.
        activity.render()
    }
    private val sourceSettings = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // On return, the model is told whether installs are now allowed.
        activity.model.finishInstallPermission(activity.packageManager.canRequestPackageInstalls())
    }

    /**
     * The scanner accepts only QR codes, without a beep, in SecureScanActivity.
     */
    fun scan() = scanner.launch(
        ScanOptions().setCaptureActivity(SecureScanActivity::class.java)
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE).setBeepEnabled(false)
    )

    /** Shown on API 33+ only, where the permission exists. */
    fun notifications() = notificationRequest.launch(Manifest.permission.POST_NOTIFICATIONS)

    fun installSource() = sourceSettings.launch(
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
    )
}

/** Installs the available update, or opens the install-source settings when installs are not allowed. */
internal fun MainActivity.installUpdate() {
    val allowed = packageManager.canRequestPackageInstalls()
    // The model is told whether installs are allowed. When they are not, the settings screen opens
    // and its result reaches finishInstallPermission.
    model.requestUpdate(allowed)
    if (!allowed) settingsLaunchers.installSource()
}

/**
 * Only listeners are attached here; enabled and visible states come from renderSettings.
 */
internal fun MainActivity.bindSettings(s: ScreenSettingsBinding) {
    s.scan.setOnClickListener { settingsLaunchers.scan() }
    s.importCode.setOnClickListener { showSetup() }
    s.forget.setOnClickListener {
        MaterialAlertDialogBuilder(this).setTitle(R.string.disconnect)
            .setPositiveButton(R.string.disconnect) { _, _ -> model.forget() }
            .setNegativeButton(R.string.cancel, null).show()
    }
    s.connectionDiagnostics.setOnClickListener { showDiagnostics() }
    s.permission.setOnClickListener { networkGate.request() }
    s.permissionSettings.setOnClickListener { networkGate.openSettings() }
    s.showQr.setOnClickListener {
        // Nothing opens without a shareable setup. This QR has no link text and no copy button.
        model.setupForSharing()?.let { showQr(s.showQr.text, text(R.string.share_qr_help), SetupQr.matrix(it), null, null) }
    }
    s.parentDownloadQr.setOnClickListener { showDownload(s.parentDownloadQr.text, false) }
    s.agentDownloadQr.setOnClickListener { showDownload(s.agentDownloadQr.text, true) }
    s.childSetup.setOnClickListener {
        model.setupForSharing()?.let { setup ->
            val code = SetupQr.childCode(setup)
            // The child code is shown as a QR and can also be copied as text.
            showQr(s.childSetup.text, text(R.string.child_setup_help), SetupQr.matrix(code), null, R.string.child_copy to code)
        }
    }
    // The callback may receive null, in which case showCode shows a toast.
    s.windowsSetup.setOnClickListener { model.deviceSetupCode("windows") { showCode(s.windowsSetup.text, null, it) } }
    s.moveDevice.setOnClickListener { model.deviceSetupCode("android") { showCode(s.moveDevice.text, null, it) } }
    // renderSettings sets isChecked, which fires this listener, so the controller is changed only
    // when the value actually differs.
    s.automaticUpdates.setOnCheckedChangeListener { _, checked ->
        if (checked != Updates.controller.enabled) Updates.controller.setEnabled(checked)
    }
    s.checkUpdate.setOnClickListener { model.requestUpdateCheck() }
    s.installUpdate.setOnClickListener { installUpdate() }
    s.installSource.setOnClickListener { settingsLaunchers.installSource() }
    s.updateNotifications.setOnClickListener { settingsLaunchers.notifications() }
    s.advancedTools.setOnClickListener { showTransferStatistics() }
}

internal fun MainActivity.renderSettings(s: ScreenSettingsBinding) {
    s.connectionBadge.text = text(if (model.connected) R.string.connected_short else R.string.disconnected_short)
    s.connection.text = connectionText()
    val supported = networkGate.supported()
    listOf(s.permission, s.permissionHelp, s.permissionSettings).forEach { it.isVisible = supported }
    // The request button is disabled once the permission is granted, while its help text switches
    // to the granted wording.
    s.permission.isEnabled = !networkGate.allowed()
    s.permissionHelp.text = text(if (networkGate.allowed()) R.string.network_permission_allowed else R.string.network_permission_help)
    s.scan.isEnabled = !model.busy
    s.importCode.isEnabled = !model.busy
    // Forgetting needs an existing setup, and like scan and import it is disabled while the model
    // is busy.
    s.forget.isEnabled = model.hasSetup && !model.busy
    val sharing = model.setupForSharing() != null
    // Every sharing button needs a setup that can be shared.
    listOf(s.showQr, s.childSetup, s.windowsSetup, s.moveDevice, s.parentDownloadQr, s.agentDownloadQr).forEach { it.isEnabled = sharing }
    s.installedVersion.text = getString(R.string.version_short, model.installedVersion)
    // A status resource from the model takes precedence over the controller's own text.
    s.updateStatus.text = model.updateStatus?.let(::getString) ?: Updates.controller.statusText
    s.automaticUpdates.isChecked = Updates.controller.enabled
    s.checkUpdate.isEnabled = !model.updateBusy
    s.installUpdate.isVisible = model.update != null
    s.installSource.isVisible = !packageManager.canRequestPackageInstalls()
    // The permission exists only from API 33, so older devices never show this button.
    s.updateNotifications.isVisible = Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    // Revoked devices are left out, and the rest are sorted by name.
    val devices = entries(state()?.optJSONObject("devices")).filter { it.second.optString("status") != "revoked" }
        .sortedBy { it.second.optString("name") }
    // The cache key covers the devices, the children and the write permission; an unchanged key
    // keeps the current rows and their listeners.
    val raw = "$devices${children()}${model.canWrite}"
    if (s.childDevices.tag == raw) return
    s.childDevices.tag = raw
    s.childDevices.removeAllViews()
    devices.forEach { (id, device) ->
        val row = RowChildDeviceBinding.inflate(layoutInflater, s.childDevices, false)
        val phone = device.optString("platform") == "android"
        // A device without a name shows its ID.
        row.name.text = device.optString("name").ifBlank { id }
        row.mode.text = text(if (phone) R.string.entity_phone else R.string.entity_computer)
        val user = device.optString("user_id")
        // The details show the assigned user's name, or the unassigned text, plus the version when
        // it is not blank.
        row.details.text = listOf(
            if (user.isEmpty()) text(R.string.child_unassigned) else userName(user),
            device.optString("version").takeIf(String::isNotBlank)?.let { getString(R.string.entity_version, it) }
        ).filterNotNull().joinToString(" · ")
        row.fingerprint.text = device.optString("fingerprint")
        // Configure and recovery appear only for phones.
        row.configure.isVisible = phone
        row.recovery.isVisible = phone
        listOf(row.assign, row.configure, row.revoke).forEach { it.isEnabled = model.canWrite }
        row.assign.setOnClickListener { showAssignment(id, device) }
        row.configure.setOnClickListener { showPhoneConfig(id, device) }
        row.recovery.setOnClickListener {
            // The recovery code is requested for this device's ID.
            model.deviceSetupCode("android", id) { showCode(text(R.string.phone_recovery), text(R.string.phone_recovery_help), it) }
        }
        // Revoking writes only after the confirmation dialog.
        row.revoke.setOnClickListener {
            MaterialAlertDialogBuilder(this).setTitle(row.name.text)
                .setPositiveButton(R.string.child_revoke) { _, _ -> model.write("revoke", id) }
                .setNegativeButton(R.string.cancel, null).show()
        }
        s.childDevices.addView(row.root)
    }
}

/** The pasted setup code; the dialog stays open with the reason when the code is not accepted. */
private fun MainActivity.showSetup() {
    val d = DialogSetupBinding.inflate(layoutInflater)
    val shown = MaterialAlertDialogBuilder(this).setView(d.root).create()
    d.connect.setOnClickListener {
        d.feedback.isVisible = false
        // The button stays disabled until the callback, so a second connect cannot start
        // meanwhile.
        d.connect.isEnabled = false
        model.connect(d.code.text.toString()) { ok ->
            d.connect.isEnabled = true
            if (ok) shown.dismiss() else {
                // A failure shows the model's message, or setup_error when it has none, and keeps
                // the dialog open.
                d.feedback.text = text(model.message ?: R.string.setup_error)
                d.feedback.isVisible = true
            }
        }
    }
    dialog = shown
    shown.show()
}

private fun MainActivity.showDiagnostics() {
    // The report is built once, so the copied text matches what is shown.
    val report = model.connectionDiagnostics()
    MaterialAlertDialogBuilder(this).setTitle(R.string.connection_diagnostics).setMessage(report)
        .setPositiveButton(R.string.copy_diagnostics) { _, _ ->
            copy(report)
            Toast.makeText(this, text(R.string.diagnostics_copied), Toast.LENGTH_SHORT).show()
        }
        .setNeutralButton(R.string.retry_connection) { _, _ -> model.retryDiagnosticConnection() }
        .setNegativeButton(R.string.close, null).show()
}

private fun MainActivity.copy(value: String) =
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(value, value))

private fun MainActivity.showDownload(title: CharSequence, agent: Boolean) {
    val url = model.downloadUrlForSharing(agent)
    // Without a URL there is no QR and no copy button, and the link text shows
    // download_link_unavailable.
    showQr(title, text(R.string.download_qr_help), url?.let(SetupQr::matrix), url ?: text(R.string.download_link_unavailable),
        url?.let { R.string.copy_download_link to it })
}

/** A code from the relay as QR and text, or qr_error when the relay gave none. */
private fun MainActivity.showCode(title: CharSequence, help: String?, code: String?) {
    // Toast.show returns Unit, so this also ends the function.
    if (code == null) return Toast.makeText(this, text(R.string.qr_error), Toast.LENGTH_LONG).show()
    showQr(title, help, SetupQr.matrix(code), code, R.string.child_copy to code)
}

/** Shows [matrix] over the main frame until closeQr; [copy] labels the copy button and gives what it copies. */
private fun MainActivity.showQr(title: CharSequence, help: String?, matrix: BitMatrix?, link: String?, copy: Pair<Int, String>?) {
    // Any previous QR content is cleared so that only one is shown.
    b.qrContainer.removeAllViews()
    val q = DialogSetupQrBinding.inflate(layoutInflater, b.qrContainer, true)
    q.title.text = title
    q.help.text = help
    q.help.isVisible = help != null
    q.qr.isVisible = matrix != null
    matrix?.let { q.qr.setImageBitmap(qrBitmap(it)) }
    q.downloadLink.text = link
    q.downloadLink.isVisible = link != null
    q.copyChildCode.isVisible = copy != null
    copy?.let { (label, value) ->
        q.copyChildCode.text = text(label)
        q.copyChildCode.setOnClickListener { copy(value) }
    }
    // Closing hides the overlay and drops its content.
    q.closeQr.setOnClickListener {
        b.qrOverlay.isVisible = false
        b.qrContainer.removeAllViews()
    }
    b.qrOverlay.isVisible = true
}

/** Eight pixels a module, unfiltered, so the code stays sharp. */
private fun qrBitmap(matrix: BitMatrix): Bitmap =
    BarcodeEncoder().createBitmap(matrix).let { Bitmap.createScaledBitmap(it, it.width * 8, it.height * 8, false) }

private fun MainActivity.showAssignment(id: String, device: JSONObject) {
    val d = DialogChildAssignmentBinding.inflate(layoutInflater)
    val members = children()
    // The device's current user is preselected when it is a child; otherwise the first child is,
    // or null when there are none.
    model.childAssignmentMember = device.optString("user_id").takeIf { user -> members.any { it.first == user } } ?: members.firstOrNull()?.first
    d.identity.text = getString(R.string.child_identity, device.optString("name").ifBlank { id })
    spinner(d.member, members.map { it.second }, members.indexOfFirst { it.first == model.childAssignmentMember },
        object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, row: Long) {
                model.childAssignmentMember = members[position].first
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        })
    // The positive button writes only when a member is chosen.
    val shown = MaterialAlertDialogBuilder(this).setTitle(R.string.child_assign).setView(d.root)
        .setPositiveButton(R.string.child_assign) { _, _ ->
            model.childAssignmentMember?.let { model.write("assign", id, JSONObject().put("user_id", it)) }
        }
        .setNegativeButton(R.string.cancel, null).create()
    dialog = shown
    shown.show()
}

private fun MainActivity.showPhoneConfig(id: String, device: JSONObject) {
    val d = DialogPhoneConfigBinding.inflate(layoutInflater)
    // A device without a phone object starts with every switch off and a reserve of 0.
    val phone = device.optJSONObject("phone") ?: JSONObject()
    d.monitoring.isChecked = phone.optBoolean("monitoring")
    d.limits.isChecked = phone.optBoolean("limits")
    d.guard.isChecked = phone.optBoolean("guard")
    d.browser.isChecked = phone.optBoolean("browser")
    d.wifiOnly.isChecked = phone.optBoolean("wifi_only")
    d.reserve.setText((phone.optLong("phone_reserved_seconds") / 60).toString())
    val selected = phone.optJSONArray("apps") ?: JSONArray()
    // The chosen apps form a mutable set of inventory keys that the row checkboxes add to and
    // remove from.
    val chosen = (0 until selected.length()).map(selected::getString).toMutableSet()
    val inventory = entries(phone.optJSONObject("inventory"))
    // A disabled placeholder row replaces an empty inventory.
    if (inventory.isEmpty()) d.apps.addView(RowPhoneSelectionBinding.inflate(layoutInflater, d.apps, false).apply {
        this.selected.text = text(R.string.phone_no_inventory)
        this.selected.isEnabled = false
    }.root)
    inventory.forEach { (app, info) ->
        val row = RowPhoneSelectionBinding.inflate(layoutInflater, d.apps, false)
        row.selected.text = info.optString("name").ifBlank { app }
        row.selected.isChecked = app in chosen
        row.selected.setOnCheckedChangeListener { _, checked -> if (checked) chosen += app else chosen -= app }
        // Each row's icon is looked up by its icon_hash.
        icon(row.icon, info.optString("icon_hash"))
        d.apps.addView(row.root)
    }
    val shown = MaterialAlertDialogBuilder(this).setTitle(R.string.phone_config).setView(d.root)
        .setPositiveButton(R.string.phone_save, null).setNegativeButton(R.string.cancel, null).create()
    dialog = shown
    shown.show()
    shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val pin = d.pin.text.toString()
        val minutes = d.reserve.text.toString().toIntOrNull()
        // The PIN must be blank or 4 to 8 digits, so "123" is rejected. The reserve must be a
        // whole number of minutes from 0 to 1440.
        if (!(pin.isEmpty() || pin.matches(Regex("[0-9]{4,8}"))) || minutes == null || minutes !in 0..1440) {
            d.error.text = text(R.string.phone_invalid)
            d.error.isVisible = true
            return@setOnClickListener
        }
        val fields = JSONObject().put("monitoring", d.monitoring.isChecked).put("limits", d.limits.isChecked)
            .put("guard", d.guard.isChecked).put("browser", d.browser.isChecked).put("wifi_only", d.wifiOnly.isChecked)
            .put("phone_reserved_seconds", minutes * 60L).put("apps", JSONArray(chosen.sorted()))
        // A blank PIN is left out of the fields.
        if (pin.isNotEmpty()) fields.put("pin", pin)
        model.write("configure", id, fields)
        shown.dismiss()
    }
}

private fun MainActivity.showTransferStatistics() {
    // Without a shareable setup, the stored credentials are tried; if loading them fails, the
    // setup is null.
    val setup = model.setupForSharing() ?: runCatching { CredentialStore(this).load() }.getOrNull()
    // With no setup the meter is null, and the dialog is still shown.
    val meter = setup?.let { TrafficMeters.forRelay(it.ca, it.addresses, it.familyId) }
    val d = DialogTransferStatisticsBinding.inflate(layoutInflater)
    TransferDialog.show(this, meter, d.root, d.coverage,
        listOf(d.last24Received, d.last24Sent, d.last7Received, d.last7Sent, d.last30Received, d.last30Sent))
}
