// Entry point of the stand-ins for the smart-home cloud and the home's hub: starts a real MQTT broker (Moquette,
// WebSocket listener on /wss/), the REST cloud stand-in (CloudRest) and the hub stand-in (HubStandIn) on 127.0.0.1,
// all sharing one in-memory seed home (CloudState, seed-home.json). Not app code.
//
// The app reaches them only through its stored server choice: SharedPreferences "host" = Running.baseUrl
// (scheme and port included, e.g. "http://127.0.0.1:41234") and "mqtt_host" = Running.mqttUrl
// (e.g. "ws://127.0.0.1:41235/wss/"); see Running.host / Running.mqttHost.
package cloud

import com.sun.net.httpserver.HttpServer
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Properties

object StandIns {
    class Running internal constructor(
        /** REST base URL, e.g. http://127.0.0.1:41234 (no trailing slash, as RetrofitFactory.baseUrl). */
        val baseUrl: String,
        /** MQTT over WebSocket URL, e.g. ws://127.0.0.1:41235/wss/ (as RetrofitFactory.mqttServerUrl). */
        val mqttUrl: String,
        val state: CloudState,
        val hub: HubStandIn,
        private val http: HttpServer,
        private val broker: Server
    ) {
        /** The value to store under SharedPreferences "host". */
        val host get() = baseUrl
        /** The value to store under SharedPreferences "mqtt_host". */
        val mqttHost get() = mqttUrl

        fun stop() {
            hub.stop()
            http.stop(0)
            broker.stopServer()
        }
    }

    /** Starts broker, REST and hub; port 0 picks a free port. */
    @JvmStatic
    @JvmOverloads
    fun start(httpPort: Int = 0, wsPort: Int = 0, seedResource: String = "cloud/seed-home.json"): Running {
        val seed = StandIns::class.java.classLoader?.getResourceAsStream(seedResource)?.use { String(it.readBytes(), Charsets.UTF_8) }
            ?: File("stubs/$seedResource").takeIf { it.exists() }?.readText()
            ?: error("seed data $seedResource not found on the class path or under stubs/")
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0)
        val baseUrl = "http://127.0.0.1:${http.address.port}"
        val state = CloudState(seed, baseUrl)

        val ws = if (wsPort != 0) wsPort else ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val broker = Server()
        broker.startServer(MemoryConfig(Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", "disabled")
            setProperty("websocket_port", ws.toString())
            setProperty("websocket_path", "/wss/")
            setProperty("allow_anonymous", "true")
            setProperty("persistence_enabled", "false")
            setProperty("telemetry_enabled", "false")
            setProperty("netty.epoll", "false")
            // a loaded machine may take longer than the default 10 s between the socket and CONNECT
            setProperty("netty.channel_timeout.seconds", "60")
        }))
        val mqttUrl = "ws://127.0.0.1:$ws/wss/"
        val hub = HubStandIn(state, mqttUrl)
        try {
            // the broker's WebSocket listener may drop the very first connection while it starts
            runCatching { hub.start() }.recoverCatching { Thread.sleep(500); hub.start() }.getOrThrow()
        } catch (e: Exception) {
            broker.stopServer()
            http.stop(0)
            throw e
        }
        CloudRest(state, hub).attach(http)
        http.start()
        // the camera SDK stand-in's open platform (com.videogo.openapi.EZOpenSDK) is this cloud
        System.setProperty("ezviz.apiServer", baseUrl)
        return Running(baseUrl, mqttUrl, state, hub, http, broker)
    }

    /** For a person: `StandIns [httpPort] [wsPort]` runs until killed and prints the values to store. */
    @JvmStatic
    fun main(args: Array<String>) {
        val running = start(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.toInt() ?: 0)
        println("REST: ${running.baseUrl}   MQTT: ${running.mqttUrl}")
        println("SharedPreferences host=${running.host} mqtt_host=${running.mqttHost}")
        Runtime.getRuntime().addShutdownHook(Thread { running.stop() })
        Thread.currentThread().join()
    }
}
