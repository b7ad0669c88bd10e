package family.mcd.admin

import android.util.LruCache

/** App icon bytes by SHA-256, in memory, bounded to 4 MiB. */
class IconCache {
    private val icons = object : LruCache<String, ByteArray>(4 shl 20) {
        override fun sizeOf(key: String, value: ByteArray) = value.size
    }

    fun get(hash: String): ByteArray? = icons.get(hash)

    fun put(hash: String, bytes: ByteArray) {
        icons.put(hash, bytes)
    }

    fun evictAll() = icons.evictAll()
}
