package family.mcd.admin

import java.io.IOException

/** Thrown when an overview snapshot is invalid. */
class InvalidOverviewException(cause: Throwable? = null) :
    IOException("Invalid overview snapshot", cause)
