/*
 * Exposes the activity's ViewModelStore as a function with no arguments, reading the store on each
 * call.
 */
package family.mcd.admin

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
