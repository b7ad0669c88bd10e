/*
 * Runs the barcode capture screen inside its own layout, and marks the window secure so its
 * content is kept out of screenshots.
 */
package family.mcd.admin

import android.os.Bundle
import android.view.WindowManager

import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

import family.mcd.admin.databinding.ScreenScanBinding

class SecureScanActivity : CaptureActivity() {
    override fun onCreate(savedInstanceState: Bundle?) { window.addFlags(WindowManager.LayoutParams.FLAG_SECURE); super.onCreate(savedInstanceState) }
    override fun initializeContent(): DecoratedBarcodeView {
        // The layout's scanner view is the one the capture activity drives.
        val binding = ScreenScanBinding.inflate(layoutInflater); setContentView(binding.root); return binding.scanner
    }
}
