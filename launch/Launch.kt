package launch

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible

import androidx.work.Configuration
import androidx.work.WorkManager
import family.mcd.admin.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start on this machine: Robolectric plays the host (no Android device here). It starts
 * MainActivity, lets its main looper run, then writes a PNG of the screen and prints the screen's
 * text. What a user does comes from -Dlaunch.steps: comma-separated view id names (or shown texts)
 * to tap, and `name=text` to type into a field, each followed by a run of the looper. README has
 * the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        // On a device the manifest's start-up provider initialises WorkManager; Robolectric doesn't run it.
        val context: Context = RuntimeEnvironment.getApplication()
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run()
        System.getProperty("launch.steps").orEmpty().split(',').filter(String::isNotBlank).forEach { step ->
            val name = step.substringBefore('=')
            val id = activity.resources.getIdentifier(name, "id", activity.packageName)
            val view = roots(activity).reversed().firstNotNullOfOrNull { if (id != 0) it.findViewById<View>(id) else find(it, name) }
                ?: error("No view $name on screen")
            if ('=' in step) (view as EditText).setText(step.substringAfter('=')) else view.performClick()
            run()
        }
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots(activity).forEachIndexed { index, root ->
            // The activity fills the screen; a dialog on top takes nine tenths of its width, as on a phone.
            val width = if (index == 0) 1080 else 972
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
            canvas.save()
            canvas.translate((1080 - root.measuredWidth) / 2f, (1920 - root.measuredHeight) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        val png = File(System.getProperty("launch.png", "target/screen.png")).absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $png")
        roots(activity).forEach { print(it) }
    }

    /** The activity's window, then a dialog on top of it if one shows. */
    private fun roots(activity: MainActivity): List<View> =
        listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    /** Runs the main looper in real time, so the relay's answers on other threads arrive. */
    private fun run() {
        val end = System.currentTimeMillis() + (System.getProperty("launch.seconds", "4").toDouble() * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /** The tappable view that shows [text]. */
    private fun find(view: View, text: String): View? {
        if (!view.isVisible) return null
        if (view is TextView && view.text.toString() == text) {
            var target: View? = view
            while (target != null && !target.isClickable) target = target.parent as? View
            return target ?: view
        }
        return (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), text) } }
    }

    private fun print(view: View) {
        if (!view.isVisible) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (index in 0 until view.childCount) print(view.getChildAt(index))
    }
}
