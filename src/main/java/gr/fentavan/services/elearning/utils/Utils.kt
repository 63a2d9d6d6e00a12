/*
 * Helpers for copying a nullable map, decoding Base64 as UTF-8 and building random passport
 * strings.
 */
package gr.fentavan.services.elearning.utils

import java.util.Base64
import java.util.HashMap
import java.util.concurrent.ThreadLocalRandom

fun <K, V> Map<K, out V>?.toMutableMap(): MutableMap<K, V>?
        = if (this == null) null else HashMap(this)

/**
 * Invalid Base64 input makes decode throw IllegalArgumentException.
 */
fun base64(base64: String): String
        = Base64.getDecoder().decode(base64).toString(Charsets.UTF_8)

/**
 * The lower bounds keep the length fixed: 3 digits, a dot, then 14 digits, e.g.
 * "123.45678901234567".
 */
fun generatePassport(): String {
    return buildString {
        append(ThreadLocalRandom.current().nextLong(100, 1000))
        append('.')
        append(ThreadLocalRandom.current().nextLong(1000000, 10000000))
        append(ThreadLocalRandom.current().nextLong(1000000, 10000000))
    }
}
