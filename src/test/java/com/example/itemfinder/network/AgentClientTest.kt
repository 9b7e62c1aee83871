/*
 * AgentClient and GroupApiService against a MockWebServer standing at ServerConfig.BASE_URL: the
 * availability envelope, one agent run's event stream, undo answers, the group list path, and
 * ServerConfig's image URL resolving.
 */
package com.example.itemfinder.network

import com.example.itemfinder.config.ServerConfig
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Application that AgentClient.getInstance needs.
 */
@RunWith(RobolectricTestRunner::class)
class AgentClientTest {
    /**
     * Each test instance gets its own MockWebServer. Responses are served in the order they are
     * enqueued.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        // Points the app's base URL at the mock server's /api/ path. The expected paths below all
        // begin with /api/ for this reason.
        System.setProperty(ServerConfig.BASE_URL_PROPERTY, server.url("/api/").toString())
        // Drops the cached network setup so it is rebuilt against the new base URL.
        NetworkConfig.clearCache()
    }

    @After
    fun tearDown() {
        // The property is cleared so a later test class does not keep this server's URL.
        System.clearProperty(ServerConfig.BASE_URL_PROPERTY)
        server.shutdown()
    }

    private fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    @Test
    fun availabilityRunAndUndo() = runBlocking {
        val client = AgentClient.getInstance(RuntimeEnvironment.getApplication())
        // The body uses the code/message/data envelope. The client hands back only the data part,
        // here the list of modes.
        server.enqueue(json("""{"code":200,"message":"ok","data":{"modes":["auto","solo"],"default":"auto","ttlSeconds":60}}"""))
        assertEquals(listOf("auto", "solo"), client.availability.get()!!.modes)
        assertEquals("/api/agent/availability", server.takeRequest().path)

        // The stream has three events: run_started, an unnamed data line of type "error", and
        // direct.
        server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
            "event: run_started\ndata: {\"runId\":\"r1\",\"mode\":\"auto\"}\n\n" +
                "data: {\"type\":\"error\",\"code\":1,\"retryable\":true}\n\n" +
                "event: direct\ndata: {\"intentResult\":{\"type\":\"QUERY_LOCATION\",\"itemName\":\"护照\"}}\n\n"))
        val events = client.run("护照在哪", "auto", "s1", false, null).toList()
        assertEquals(AgentEvent.RunStarted("r1", "auto"), events[0])
        assertEquals("护照", (events[1] as AgentEvent.Direct).intentResult!!.itemName)
        // Only 2 events come out, RunStarted and Direct, so the unnamed error line produces no
        // event.
        assertEquals(2, events.size)
        val run = server.takeRequest()
        assertEquals("/api/agent/runs", run.path)
        // The run request's JSON body carries the sentence under "text".
        assertTrue(run.body.readUtf8().contains("\"text\":\"护照在哪\""))

        server.enqueue(json("""{"code":200,"message":"ok","data":{"total":1,"undone":1,"merged":0,"stale":0,"partial":0,"failed":0,"names":["护照"]}}"""))
        // A 200 reply becomes UndoResult.Done, with the undone names taken from data.
        val done = client.undo("r1", null) as AgentClient.UndoResult.Done
        assertEquals(listOf("护照"), done.outcome.names)
        assertEquals("/api/agent/runs/r1/undo", server.takeRequest().path)
        // A 409 reply with a null data field becomes Rejected, carrying the server's message.
        server.enqueue(json("""{"code":409,"message":"已经撤回过了","data":null}""", 409))
        assertEquals(AgentClient.UndoResult.Rejected("已经撤回过了"), client.undo("r1", null))
    }

    @Test
    fun groupsListedByPage() = runBlocking {
        server.enqueue(json("""{"code":200,"message":"ok","data":{"records":[{"id":"g1","name":"家","myRole":1,"memberCount":2}],"total":1,"size":50,"current":1,"pages":1}}"""))
        val group = NetworkConfig.groupApiService.getGroups(1, 50).body()!!.data!!.records.single()
        // Paging goes into query parameters, page=1&size=50.
        assertEquals("/api/groups?page=1&size=50", server.takeRequest().path)
        assertEquals(1, group.myRole)
        // A path starting with /api/ and a relative "files/a.jpg" both resolve to the same
        // absolute URL on the configured server.
        assertEquals(server.url("/api/files/a.jpg").toString(), ServerConfig.resolveImageUrl("/api/files/a.jpg"))
        assertEquals(server.url("/api/files/a.jpg").toString(), ServerConfig.resolveImageUrl("files/a.jpg"))
    }
}
