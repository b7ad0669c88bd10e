/*
 * Sorts a connection error into one of five categories, each carrying the string resource shown to
 * the user.
 */
package family.mcd.admin

import javax.net.ssl.SSLException
import org.json.JSONException

enum class ConnectionFailure(val messageResource: Int) {
  PERMISSION(R.string.connection_permission_error),
  AUTHENTICATION(R.string.connection_authentication_error),
  TLS(R.string.connection_tls_error),
  SNAPSHOT(R.string.connection_snapshot_error),
  UNREACHABLE(R.string.connection_unreachable);

  companion object {
    /**
     * Checks the error and up to 11 of its causes, which also bounds a cyclic chain. Categories
     * are tried in order, so an SSL cause under a SecurityException still yields PERMISSION.
     */
    fun from(error: Throwable): ConnectionFailure {
      val causes = generateSequence(error) { it.cause }.take(12).toList()
      return when {
        causes.any { it is SecurityException } -> PERMISSION
        causes.any { it is RelayRejected && it.status in listOf(401, 403) } -> AUTHENTICATION
        causes.any { it is SSLException } -> TLS
        causes.any { it is InvalidOverviewException || it is JSONException } -> SNAPSHOT
        else -> UNREACHABLE
      }
    }
  }
}
