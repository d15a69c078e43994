// Stand-in for the ad service's bid and tracking endpoints (not served here): one small HTTP server on 127.0.0.1.
package com.velvovik.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * POST /bid answers {"price", "markup"} with the placement's price, or 204 (no bid) when the
 * placement has no price or its price is under the request's floor; placements in [silent] are
 * held until the server stops. POST /track records the event body in [events].
 */
class LocalAdServer(port: Int, private val prices: Map<String, Double>) {
    val events: MutableList<String> = Collections.synchronizedList(ArrayList())
    val silent: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private val stopped = CountDownLatch(1)
    private var bids = 0
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/bid") { exchange -> handle(exchange) { bid(it) } }
        createContext("/track") { exchange -> handle(exchange) { events.add(it); null } }
    }

    fun start() = apply { server.start() }

    fun stop() {
        stopped.countDown()
        server.stop(0)
    }

    private fun bid(body: String): String? {
        val request = JSONObject(body)
        val placement = request.getString("placement")
        if (placement in silent) stopped.await()
        val price = prices[placement] ?: return null
        if (price < request.optDouble("floor", 0.0)) return null
        return JSONObject().put("price", price).put("markup", "$placement-bid-${++bids}").toString()
    }

    private fun handle(exchange: HttpExchange, answer: (String) -> String?) {
        exchange.use {
            val reply = answer(it.requestBody.bufferedReader().readText())?.toByteArray()
            if (reply == null) {
                it.sendResponseHeaders(204, -1)
            } else {
                it.sendResponseHeaders(200, reply.size.toLong())
                it.responseBody.write(reply)
            }
        }
    }
}
