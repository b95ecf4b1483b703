// Stand-in for the receiving-inspection backend server (a plain stand-in of the server, not the
// product's own): HTTPS on loopback with its own certificate, which runs in this JVM trust. It
// pairs a device for the code the run sets, records the native uploads and keeps the relay's live
// channel (Engine.IO 4 / Socket.IO 5 packets over a WebSocket) for paired devices: readings
// accepted and recorded, remote-support sessions started, driven, recorded and stopped.
package standin

import java.io.File
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves HTTPS on loopback through MockWebServer, with a one-day certificate for localhost that is
 * made once per JVM and written into the JVM's default trust store through system properties, so
 * start() must run before any client connects. dispatch sends "/socket.io/" to a new WebSocket
 * Channel and answers a pairing POST with a random credential for the deviceId when the code
 * matches. Any other native-device POST needs that credential as a Bearer token beside
 * X-Device-Id, and its body is kept under the path's last segment. A Channel joins channels only
 * after a connect packet carrying a paired deviceId and its credential. It acknowledges readings
 * (kept only while acceptReadings is true), frames and stops, and completes ask's future when the
 * device acknowledges the event's id.
 */
class StandInBackend private constructor() : Dispatcher() {
    private val server = MockWebServer()
    val address get() = "https://localhost:${server.port}"

    /** The pairing code the backend accepts; the run sets it. */
    @Volatile var pairingCode = "PAIR-2468"
    /** Whether readings are accepted; a run sets false to have the device keep them queued. */
    @Volatile var acceptReadings = true
    val credentials = ConcurrentHashMap<String, String>()
    val readings = CopyOnWriteArrayList<JSONObject>()
    val uploads = ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>()
    val frames = CopyOnWriteArrayList<JSONObject>()
    val stops = CopyOnWriteArrayList<JSONObject>()
    private val channels = ConcurrentHashMap<String, Channel>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        return when {
            path == "/socket.io/" -> MockResponse().withWebSocketUpgrade(Channel())
            path == "/api/native-device/pair" && request.method == "POST" -> {
                val body = JSONObject(request.body.readUtf8())
                if (body.optString("code") != pairingCode || body.optString("deviceId").isBlank()) {
                    json(403, JSONObject().put("error", "Invalid Pairing Code"))
                } else {
                    val credential = UUID.randomUUID().toString()
                    credentials[body.getString("deviceId")] = credential
                    json(200, JSONObject().put("credential", credential))
                }
            }
            path.startsWith("/api/native-device/") && request.method == "POST" -> {
                val device = request.getHeader("X-Device-Id").orEmpty()
                if (credentials[device] == null || request.getHeader("Authorization") != "Bearer ${credentials[device]}") {
                    json(401, JSONObject().put("error", "Not Paired"))
                } else {
                    uploads.getOrPut(path.substringAfterLast('/')) { CopyOnWriteArrayList() } += JSONObject(request.body.readUtf8()).put("deviceId", device)
                    json(200, JSONObject().put("ok", true))
                }
            }
            else -> MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>Receiving inspection</body></html>")
        }
    }

    private fun json(status: Int, body: JSONObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    /** Whether the device's live channel is open and authenticated. */
    fun connected(deviceId: String) = channels[deviceId] != null

    /** Sends an event to the device's live channel. */
    fun send(deviceId: String, event: String, data: JSONObject) = channel(deviceId).event(event, data, null)

    /** Sends an event that the device answers; the answer completes the future. */
    fun ask(deviceId: String, event: String, data: JSONObject): CompletableFuture<JSONObject> {
        val answer = CompletableFuture<JSONArray>()
        channel(deviceId).event(event, data, answer)
        return answer.thenApply { it.getJSONObject(0) }
    }

    private fun channel(deviceId: String) = channels[deviceId] ?: error("Device $deviceId is not connected")

    fun stop() {
        channels.values.forEach { it.socket?.close(1000, "shutdown") }
        server.shutdown()
    }

    /** One device's WebSocket: Engine.IO 4 framing around Socket.IO 5 packets on namespace "/". */
    private inner class Channel : WebSocketListener() {
        var socket: WebSocket? = null
        private var deviceId: String? = null
        private val nextAck = AtomicInteger()
        private val answers = ConcurrentHashMap<Int, CompletableFuture<JSONArray>>()

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            webSocket.send("0" + JSONObject().put("sid", UUID.randomUUID().toString()).put("upgrades", JSONArray())
                .put("pingInterval", 25_000).put("pingTimeout", 60_000).put("maxPayload", 1_000_000))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            when {
                text == "2" -> webSocket.send("3")
                text.startsWith("40") -> {
                    val auth = JSONObject(text.substring(2).ifEmpty { "{}" })
                    val device = auth.optString("deviceId")
                    if (credentials[device] != null && credentials[device] == auth.optString("credential")) {
                        deviceId = device
                        channels[device] = this
                        webSocket.send("40" + JSONObject().put("sid", UUID.randomUUID().toString()))
                    } else webSocket.send("44" + JSONObject().put("message", "Not Paired"))
                }
                text.startsWith("41") -> webSocket.close(1000, "disconnect")
                text.startsWith("42") -> {
                    val (id, body) = split(text.substring(2))
                    val name = body.getString(0)
                    val data = body.optJSONObject(1) ?: JSONObject()
                    val answer = when (name) {
                        "serial:reading" -> JSONObject().put("ok", acceptReadings).also { if (acceptReadings) readings += data }
                        "remote:frame" -> JSONObject().put("ok", true).also { frames += data }
                        "remote:stop" -> JSONObject().put("ok", true).also { stops += data }
                        else -> JSONObject().put("ok", false)
                    }
                    if (id != null) webSocket.send("43$id" + JSONArray().put(answer))
                }
                text.startsWith("43") -> {
                    val (id, body) = split(text.substring(2))
                    answers.remove(id)?.complete(body)
                }
            }
        }

        private fun split(packet: String): Pair<Int?, JSONArray> {
            val digits = packet.takeWhile(Char::isDigit)
            return digits.toIntOrNull() to JSONArray(packet.substring(digits.length))
        }

        fun event(name: String, data: JSONObject, answer: CompletableFuture<JSONArray>?) {
            val id = answer?.let { nextAck.incrementAndGet().also { id -> answers[id] = it } }
            checkNotNull(socket).send("42${id ?: ""}" + JSONArray().put(name).put(data))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = closed()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed()
        private fun closed() { deviceId?.let { channels.remove(it, this) } }
    }

    companion object {
        /**
         * One certificate for the JVM, kept in a system property: the default trust store is read
         * once, and each Robolectric sandbox loads this class anew.
         */
        private val certificate by lazy {
            System.getProperty("standin.certificate")?.let { return@lazy HeldCertificate.decode(it) }
            val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").duration(1, TimeUnit.DAYS).build()
            val store = File.createTempFile("standin-trust", ".p12").apply { deleteOnExit() }
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("standin", held.certificate)
                store.outputStream().use { store(it, "standin".toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", store.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "standin")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("standin.certificate", held.certificatePem() + held.privateKeyPkcs8Pem())
            held
        }

        fun start(): StandInBackend = StandInBackend().apply {
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            server.dispatcher = this
            server.start()
        }
    }
}
