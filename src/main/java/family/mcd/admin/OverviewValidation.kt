/*
 * Throws InvalidOverviewException unless the JSON has the objects state, state.users,
 * state.accounts, state.devices and usage.
 */
package family.mcd.admin

import org.json.JSONObject

fun validateOverview(data: JSONObject) {
  val state = data.optJSONObject("state") ?: throw InvalidOverviewException()
  listOf("users", "accounts", "devices").forEach { key ->
    state.optJSONObject(key) ?: throw InvalidOverviewException()
  }
  data.optJSONObject("usage") ?: throw InvalidOverviewException()
}
