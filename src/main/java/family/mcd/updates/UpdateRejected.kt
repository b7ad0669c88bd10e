package family.mcd.updates

import java.io.IOException

/** The downloaded file does not match the artifact's size or SHA-256. */
class UpdateRejected(message: String) : IOException(message)
