package family.mcd.admin

import java.io.IOException

/** The relay answered with a non-success HTTP status. */
class RelayRejected(val status: Int) : IOException("Relay rejected request ($status)")
