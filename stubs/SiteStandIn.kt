// Stand-in for the site's member API (the host of Config.WEB_URL), which cannot be had here.
// An HTTPS server on 127.0.0.1:443 that answers GET /api/notify from its own state: members
// by session cookie, their messages and VIP state, all set by its callers. The host name
// reaches 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file); its certificate, stubs/site.p12,
// is trusted through -Djavax.net.ssl.trustStore (see pom.xml).
package com.ralrodex.dakaapp

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class SiteStandIn : AutoCloseable {
    private class Message(val id: Long, val title: String)
    private class Member(val messages: MutableList<Message> = mutableListOf(), var grade: Int = 0, var end: String = "")

    private val members = HashMap<String, Member>()
    private var lastId = 0L
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    /** Requests answered so far. */
    @Volatile var requests = 0

    /** While not 0, the site is down and every request gets this HTTP status. */
    @Volatile var outage = 0

    init {
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/api/notify") { ex ->
            requests++
            if (outage != 0) {
                ex.sendResponseHeaders(outage, -1); ex.close(); return@createContext
            }
            val cookies = ex.requestHeaders.getFirst("Cookie").orEmpty().split(';').map { it.trim() }
            val body = synchronized(this) {
                val m = cookies.firstNotNullOfOrNull { members[it] }
                if (m == null) JSONObject().put("code", 901)
                else JSONObject().put("code", 0)
                    .put("list", JSONArray(m.messages.map { JSONObject().put("id", it.id).put("title", it.title).put("unread", 1) }))
                    .put("vip", JSONObject().put("grade", m.grade).put("end", m.end))
            }.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /** A member whose session cookie is [session] ("name=value"). */
    @Synchronized fun addMember(session: String) { members[session] = Member() }

    /** An unread message for the member; ids increase as messages are added. */
    @Synchronized fun addMessage(session: String, title: String) { members.getValue(session).messages.add(Message(++lastId, title)) }

    @Synchronized fun setVip(session: String, grade: Int, end: String) {
        members.getValue(session).apply { this.grade = grade; this.end = end }
    }

    override fun close() = server.stop(0)
}
