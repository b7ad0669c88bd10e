package family.mcd.admin

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import relay.StandInRelay

/** MainActivity connected to a stand-in relay of its own, as a parent who pasted its setup code. */
@RunWith(RobolectricTestRunner::class)
abstract class RelayAppTest {
    protected lateinit var relay: StandInRelay
    protected lateinit var activity: MainActivity
    protected open val connect = true

    @Before
    fun launch() {
        relay = StandInRelay(requestedPort = 0, trustStore = File.createTempFile("relay", ".p12")).start()
        System.setProperty("javax.net.ssl.trustStore", relay.trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", relay.trustStorePassword)
        // The manifest's start-up provider does this on a device.
        if (!WorkManager.isInitialized()) WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build())
        // Lifecycle keeps the first Application it sees in a static factory; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (connect) {
            activity.model.connect(relay.setupCode) {}
            until { activity.model.canWrite }
        }
    }

    @After
    fun close() = relay.close()

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds, while the relay answers on other threads. */
    protected fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        idle()
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    protected fun <T : View> view(id: Int, root: View = activity.window.decorView): T = root.findViewById<T>(id)!!
    protected fun click(id: Int, root: View = activity.window.decorView) = view<View>(id, root).performClick().also { idle() }

    /** The visible texts under [root], in order. */
    protected fun texts(root: View = activity.window.decorView): List<String> = when {
        !root.isVisible -> emptyList()
        root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the tappable view that shows [text]. */
    protected fun tap(text: String, root: View = activity.window.decorView) {
        fun find(view: View): View? = when {
            !view.isVisible -> null
            view is TextView && view.text.toString() == text -> generateSequence(view as View) { it.parent as? View }.firstOrNull { it.isClickable }
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        checkNotNull(find(root)) { "$text is not shown" }.performClick()
        idle()
    }

    protected fun user(id: String) = relay.family.state.getJSONObject("users").getJSONObject(id)
}
