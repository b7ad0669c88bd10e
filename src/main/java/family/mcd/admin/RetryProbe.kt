package family.mcd.admin

/** One diagnostic retry: reads the overview through [relay], then closes it. */
class RetryProbe(private val relay: RelayClient) : Runnable {
    override fun run() {
        try {
            validateOverview(relay.read("/v1/admin/overview"))
        } finally {
            relay.close()
        }
    }
}
