/*
 * Parses, normalises, hashes and merges JSON held as plain Kotlin values: maps, lists, strings,
 * booleans, null and Number. parse builds that tree from strict JSON text. canonical writes the
 * tree back compactly, with keys sorted and numbers kept as their source text. revision hashes
 * that canonical form, so content that differs only in key order or whitespace gets the same
 * revision. merge applies one tree to another as a merge patch.
 */
package family.mcd.admin

import org.json.JSONTokener
import java.security.MessageDigest

internal object OverviewJson {
    // Orders keys by their UTF-8 bytes, compared as unsigned values.
    private val keyOrder = Comparator<String> { a, b ->
        val left = a.toByteArray()
        val right = b.toByteArray()
        val common = minOf(left.size, right.size)
        for (i in 0 until common) {
            val value = (left[i].toInt() and 0xff) - (right[i].toInt() and 0xff)
            if (value != 0) return@Comparator value
        }
        // When one key is a prefix of the other, the shorter key comes first, so "a" precedes
        // "ab"; unsigned bytes put "Z" (0x5A) before "a" (0x61) and every non-ASCII key after all
        // ASCII ones.
        left.size - right.size
    }

    /**
     * Throws on nesting of 128 or more levels, duplicate object keys, raw control characters in
     * strings, malformed numbers and trailing text such as the 2 in "1 2". Objects keep their
     * source key order.
     */
    fun parse(text: String): Any? {
        var at = 0
        fun ws() { while (at < text.length && text[at].isWhitespace()) at++ }
        // Only locates the closing quote, skipping the character after each backslash so that \"
        // does not end the string, then lets JSONTokener decode the escapes in that slice.
        fun string(): String {
            val start = at
            at++
            while (at < text.length) {
                val char = text[at++]
                if (char == '\\') {
                    check(at < text.length) { "escape" }
                    at++
                } else if (char == '"') {
                    return JSONTokener(text.substring(start, at)).nextValue() as String
                } else check(char >= ' ') { "control character" }
            }
            error("short string")
        }
        fun value(depth: Int): Any? {
            require(depth < 128)
            ws()
            require(at < text.length)
            return when (text[at]) {
                '{' -> {
                    at++; ws(); val result = linkedMapOf<String, Any?>()
                    if (text.getOrNull(at) == '}') { at++; result } else {
                        while (true) {
                            ws(); require(text[at] == '"')
                            val key = string(); ws()
                            require(text[at++] == ':')
                            require(!result.containsKey(key))
                            result[key] = value(depth + 1); ws()
                            when (text[at++]) { '}' -> return result; ',' -> Unit; else -> throw IllegalArgumentException("Failed requirement.") }
                        }
                    }
                }
                '[' -> {
                    at++; ws(); val result = mutableListOf<Any?>()
                    if (text.getOrNull(at) == ']') { at++; result } else { while (true) {
                        result += value(depth + 1); ws(); when (text[at++]) { ']' -> return result; ',' -> Unit; else -> throw IllegalArgumentException("Failed requirement.") } } }
                }
                '"' -> string()
                else -> {
                    val start = at
                    // Bare tokens run until a delimiter or whitespace, so "truex" is read whole
                    // and fails the number pattern rather than parsing as true.
                    while (at < text.length && text[at] !in ",]} \r\n\t") at++
                    when (val raw = text.substring(start, at)) {
                        "null" -> null
                        "true" -> true
                        "false" -> false
                        else -> {
                            // Numbers stay as text, so "1.0" and "1" remain distinct and lose no
                            // precision; "01" and "1." are refused.
                            require(Regex("""-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?""").matches(raw))
                            Number(raw)
                        }
                    }
                }
            }
        }
        return value(0).also { ws(); require(at == text.length) }
    }

    fun canonical(v: Any?): String = when (v) {
        null -> "null"
        is Boolean -> v.toString()
        is Number -> v.raw
        is String -> quote(v)
        is List<*> -> v.joinToString(",", "[", "]") { canonical(it) }
        is Map<*, *> -> v.keys.map { it as String }.sortedWith(keyOrder).joinToString(",", "{", "}") {
            quote(it) + ":" + canonical(v[it])
        }
        else -> error("Unsupported JSON")
    }

    fun revision(v: Any?): String {
        // Hashes the canonical text's UTF-8 bytes into 64 lowercase hex characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical(v).toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Applies the JSON merge-patch rule. A non-object patch replaces base, a null member deletes
     * its key, and nested objects merge recursively. A non-object base counts as empty, so
     * merge(5, {"a":1}) gives {"a":1}. base itself is never modified.
     */
    fun merge(base: Any?, patch: Any?): Any? {
        if (patch !is Map<*, *>) return patch
        val merged = (base as? Map<*, *>)?.entries?.associate { it.key as String to it.value }.orEmpty().toMutableMap()
        patch.forEach { (key, value) ->
            key as String
            if (value == null) merged.remove(key) else merged[key] = merge(merged[key], value)
        }
        return merged
    }

    private fun quote(value: String): String {
        val result = StringBuilder("\"")
        value.forEach { char -> when (char) {
            '"' -> result.append("\\\"")
            '\\' -> result.append("\\\\")
            '\b' -> result.append("\\b")
            '\u000c' -> result.append("\\f")
            '\n' -> result.append("\\n")
            '\r' -> result.append("\\r")
            '\t' -> result.append("\\t")
            '&' -> result.append("\\u%04x".format(char.code))
            '<' -> result.append("\\u%04x".format(char.code))
            '>' -> result.append("\\u%04x".format(char.code))
            '\u2028' -> result.append("\\u%04x".format(char.code))
            '\u2029' -> result.append("\\u%04x".format(char.code))
            else -> if (char.code < 32) result.append("\\u%04x".format(char.code)) else result.append(char)
        } }
        return result.append('"').toString()
    }

    data class Number(val raw: String)
}
