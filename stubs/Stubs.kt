// Stands in for the network: HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80, routed by Host to the replacement servers.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The listeners, started once per JVM. The build maps the host names below to 127.0.0.1
 * (-Djdk.net.hosts.file) and makes the certificate the JVM trusts (-Djavax.net.ssl.trustStore),
 * which the TLS listener also serves. Robolectric loads test classes once per sandbox, so the
 * routes live in the copy of this object that the system class loader holds.
 */
object Stubs {
    const val FEEDBIN = "api.feedbin.com"
    const val NEWSBLUR = "www.newsblur.com"
    const val INSTAPAPER = "www.instapaper.com"
    const val READWISE = "readwise.io"
    const val PINBOARD = "api.pinboard.in"
    const val RAINDROP = "api.raindrop.io"
    const val MINIFLUX = "miniflux.test"
    const val READER = "reader.test"
    const val WALLABAG = "wallabag.test"
    const val WEB = "web.test"

    /** The plain web server on [WEB], over https and http. */
    val web = WebStub()

    private val routes = ConcurrentHashMap<String, HttpHandler>()
    private var servers: List<HttpServer> = emptyList()

    /** Starts the listeners (once) and serves [web]; safe to call from every test. */
    fun start() = mount(WEB, web)

    /** Serves [handler] for requests to [host], in place of what was there. */
    @JvmStatic fun mount(host: String, handler: HttpHandler) {
        val home = runCatching { Class.forName(Stubs::class.java.name, true, ClassLoader.getSystemClassLoader()) }
            .getOrDefault(Stubs::class.java)
        if (home != Stubs::class.java) {
            home.getMethod("mount", String::class.java, HttpHandler::class.java).invoke(null, host, handler)
            return
        }
        listen()
        routes[host] = handler
    }

    @Synchronized private fun listen() {
        if (servers.isNotEmpty()) return
        val router = HttpHandler { ex ->
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val to = routes[host]
            // A host that no stub has mounted gets a 404 from this loopback listener, and the
            // request never reaches the real service of that name.
            if (to != null) to.handle(ex) else { ex.sendResponseHeaders(404, -1); ex.close() }
        }
        val tls = HttpsServer.create().apply { httpsConfigurator = HttpsConfigurator(tls()) }
        servers = listOf(tls to 443, HttpServer.create() to 80).map { (server, port) ->
            server.createContext("/", router)
            // Another JVM on this machine may hold the port for a while: wait for it.
            for (i in 1..180) try {
                server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0); break
            } catch (e: BindException) { if (i == 180) throw e; Thread.sleep(1000) }
            server.start()
            server
        }
    }

    private fun tls(): SSLContext {
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
}

/** One request as a replacement reads it, and its answer. */
class Call(val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.toString().substringBefore('?')  // "//v1" stays as sent
    val query = params(ex.requestURI.rawQuery)
    val body = ex.requestBody.readBytes().decodeToString()
    val form by lazy { params(body) }

    fun header(name: String): String = ex.requestHeaders.getFirst(name).orEmpty()
    fun q(name: String): String? = query[name]?.firstOrNull()

    fun reply(status: Int, body: Any = "", type: String = "application/json", headers: Map<String, String> = emptyMap()) {
        val bytes = when (body) {
            is ByteArray -> body
            is Map<*, *> -> org.json.JSONObject(body).toString().toByteArray()
            is List<*> -> org.json.JSONArray(body).toString().toByteArray()
            else -> body.toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val empty = bytes.isEmpty() || status == 304 || method == "HEAD"
        ex.sendResponseHeaders(status, if (empty) -1 else bytes.size.toLong())
        if (!empty) ex.responseBody.write(bytes)
        ex.close()
    }

    companion object {
        fun enc(s: String): String = java.net.URLEncoder.encode(s, "UTF-8")

        fun params(raw: String?): Map<String, List<String>> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.groupBy(
                { URLDecoder.decode(it.substringBefore('='), "UTF-8") },
                { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") })
    }
}

/** A replacement server: one request at a time, with what went wrong answered as 500. */
abstract class Stub : HttpHandler {
    abstract fun serve(c: Call)

    override fun handle(ex: HttpExchange) = synchronized(this) {
        val c = Call(ex)
        try { serve(c) } catch (e: Exception) { e.printStackTrace(); c.reply(500, e.toString(), "text/plain") }
    }
}

/** A subscription of a replacement sync server; [folders] are its folder (tag, label, category) names. */
class Sub(val id: Long, val url: String, val title: String, val site: String, val folders: List<String>)

/** An entry of a replacement sync server; [time] is when it was published and fetched, epoch ms. */
class Item(val id: Long, val sub: Sub, val title: String, val url: String, val time: Long,
           val content: String, val summary: String, val author: String, val image: String)

/** What the four sync replacements share: one account, subscriptions, entries, unread and starred ids. */
abstract class SyncStub(val user: String, val password: String) : Stub() {
    val subs = ArrayList<Sub>()
    val items = ArrayList<Item>()
    val unread = HashSet<Long>()
    val starred = HashSet<Long>()

    @Synchronized fun sub(url: String, title: String, vararg folders: String) =
        Sub(subs.size + 1L, url, title, url.substringBeforeLast('/') + "/", folders.toList()).also { subs.add(it) }

    /** A new unread entry of [sub]; ids rise with each one added. */
    @Synchronized fun item(sub: Sub, title: String, time: Long, content: String = "<p>$title</p>", summary: String = "",
                           author: String = "", image: String = "") =
        Item(items.size + 1L, sub, title, "${sub.site}${items.size + 1}.html", time, content, summary, author, image)
            .also { items.add(it); unread.add(it.id) }

    fun item(id: Long?): Item? = items.firstOrNull { it.id == id }

    /** Whether [header] is HTTP Basic for this account. */
    fun basic(header: String) = header == "Basic " + java.util.Base64.getEncoder().encodeToString("$user:$password".toByteArray())

    fun iso(ms: Long): String = java.time.Instant.ofEpochMilli(ms).toString()
}
