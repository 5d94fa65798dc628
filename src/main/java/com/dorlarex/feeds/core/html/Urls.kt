package com.dorlarex.feeds.core.html

import java.net.URI
import java.net.URL

/** URL helpers: resolving, normalizing, parsing and query splitting. */
object Urls {

    private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")

    /** Resolve [relative] against [base]. Returns "" for empty/garbage. */
    fun resolve(base: String, relative: String): String {
        val rel = Regex("[\\t\\n\\r]").replace(relative, "").trim()
        if (rel.isEmpty()) return ""
        // Already absolute with a scheme.
        if (SCHEME.containsMatchIn(rel) && !rel.startsWith("//")) {
            val scheme = rel.substringBefore(':').lowercase()
            if (scheme == "http" || scheme == "https") return normalizeHttp(rel)
            // javascript:, mailto:, etc. -> leave the resolved string as-is
        } else {
            if (base.isNotBlank()) {
                return try {
                    val b = URL(base)
                    // Query-only references ("?p=2") resolve against the base PATH,
                    // not the whole base URL.
                    val ref = if (rel.startsWith("?")) b.path + rel else rel
                    normalizeHttp(URL(b, ref).toExternalForm())
                } catch (e: Exception) {
                    ""
                }
            }
            // This is reached only with a blank base, so a protocol-relative reference defaults to
            // https.
            if (rel.startsWith("//")) return "https:$rel"
        }
        return rel
    }

    private fun normalizeHttp(url: String): String {
        return try {
            val u = URL(url)
            val host = u.host.lowercase()
            // An explicit port is kept even when it is the scheme default; -1 means no port was
            // given.
            val port = if (u.port == -1) "" else ":${u.port}"
            val path = u.path.ifEmpty { "/" }
            val q = if (u.query != null) "?${u.query}" else ""
            val frag = if (u.ref != null) "#${u.ref}" else ""
            "${u.protocol.lowercase()}://$host$port$path$q$frag"
        } catch (e: Exception) {
            url
        }
    }

    fun isHttp(url: String): Boolean =
        url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)

    fun parse(url: String): URI? = try {
        // URI rejects raw spaces and pipes, so they are escaped first. If URI still rejects the
        // string, it is rebuilt from URL parts with the multi-argument constructor, which quotes
        // illegal characters.
        URI(url.trim().replace(" ", "%20").replace("|", "%7C"))
    } catch (e: Exception) {
        try {
            val u = URL(url.trim())
            URI(u.protocol, u.userInfo, u.host, u.port, u.path, u.query, u.ref)
        } catch (e2: Exception) {
            null
        }
    }

    /** Parse the raw query string into a map; first value wins, blank values are kept. */
    fun query(uri: URI): Map<String, String> {
        val q = uri.rawQuery ?: return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (part in q.split('&')) {
            if (part.isEmpty()) continue
            val eq = part.indexOf('=')
            val k = if (eq >= 0) part.substring(0, eq) else part
            val v = if (eq >= 0) part.substring(eq + 1) else ""
            // Keys and values stay percent-encoded. A key without "=" maps to "".
            if (!out.containsKey(k)) out[k] = v
        }
        return out
    }
}
