package com.dorlarex.feeds.core.sync

import java.net.URLEncoder
import java.util.Base64

/** String and HTTP helpers for the sync services. */
object Web {

    /** Percent-encode one component (application/x-www-form-urlencoded keeps spaces as '+'). */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    fun form(pairs: List<Pair<String, String>>): String =
        pairs.joinToString("&") { enc(it.first) + "=" + enc(it.second) }

    /** HTTP Basic credentials, UTF-8 encoded. */
    fun basic(user: String, password: String): String =
        "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray(Charsets.UTF_8))

    /** The service base URL as typed. An address without a scheme gets https:// prepended. */
    fun base(typed: String): String {
        val t = typed.trim().trimEnd('/')
        return if ("://" in t) t else "https://$t"
    }

    /** The next-page URL of a Link header, or null. */
    fun nextLink(link: String?): String? {
        if (link.isNullOrBlank()) return null
        return splitLinks(link).firstNotNullOfOrNull { entry ->
            val url = entry.substringAfter('<', "").substringBefore('>', "")
            val params = entry.substringAfter('>', "").split(';').map { it.trim() }
            if (url.isEmpty()) null
            else params.any { p ->
                p.startsWith("rel", true) &&
                    p.substringAfter('=').trim().trim('"').split(' ')
                        .any { it.equals("next", true) }
            }.let { if (it) url else null }
        }
    }

    /** Split a Link header on the commas BETWEEN entries, not the ones inside the <...> URL. */
    private fun splitLinks(link: String): List<String> {
        val out = ArrayList<String>()
        var depth = 0
        var start = 0
        for (i in link.indices) when (link[i]) {
            '<' -> depth++
            '>' -> depth--
            ',' -> if (depth == 0) { out.add(link.substring(start, i)); start = i + 1 }
        }
        out.add(link.substring(start))
        return out
    }

    /** A JSON string literal: quotes and backslashes are escaped, control characters replaced. */
    fun quote(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c.code < 0x20 -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }

    /** A JSON array of ids. Digit-only tokens pass bare, the rest are quoted. */
    fun idArray(ids: Collection<String>): String =
        ids.joinToString(",", "[", "]") { id ->
            if (id.isNotEmpty() && id.all { it in '0'..'9' }) id else quote(id)
        }

    /**
     * The response, or a typed error. 200-299 means OK; 401/403 means the credentials were not
     * accepted and raises an authentication error.
     */
    @Throws(SyncException::class)
    fun check(r: HttpResponse, service: String): HttpResponse {
        if (r.status in 200..299) return r
        if (r.status == 401 || r.status == 403)
            throw AuthException(r.status, "$service did not accept the sign-in (${r.status})")
        throw SyncException(r.status, "$service answered ${r.status}")
    }
}
