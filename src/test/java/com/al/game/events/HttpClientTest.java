/*
 * Runs HttpClient against an HTTP server in the same process, on a free loopback port. For every
 * request the handler records the X-Test and Cookie headers and each message's name and first
 * field. It answers every message with a context holding "42", and sets a session cookie only when
 * the request carried none. The helper exchange queues a request, starts the client and polls
 * drainResponses until answers arrive. The last test holds the client's monitor while the client's
 * worker has an answer in hand, to show the answer is added under that lock.
 */
package com.al.game.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.al.game.MidpSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpClientTest {

    private HttpServer server;
    /**
     * One entry per request: the X-Test and Cookie values joined by a space, with "null" for a
     * missing header.
     */
    private final List<String> headers = new ArrayList<String>();
    private final List<String> received = new ArrayList<String>();
    private HttpClient client;

    @Before
    public void startServer() throws Exception {
        MidpSetup.init();
        // Port 0 lets the system pick a free port, which is read back below to build the client's
        // URL; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    // getFirst returns null for a missing header, and string concatenation prints
                    // that as "null".
                    headers.add(exchange.getRequestHeaders().getFirst("X-Test") + " " + exchange.getRequestHeaders().getFirst("Cookie"));
                    GameContext[] requests = GameContext.readAll(new DataInputStream(exchange.getRequestBody()));
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    GameContext[] answers = new GameContext[requests.length];
                    for (int i = 0; i < requests.length; i++) {
                        // Reads the first field of each request as a string; for example, "Request
                        // Map" with payload "0" is recorded as "Request Map:0".
                        received.add(requests[i].getName() + ":" + requests[i].readString());
                        answers[i] = new GameContext(1, "Answer " + requests[i].getName(), "42".getBytes(), null);
                    }
                    GameContext.writeAll(new DataOutputStream(body), answers);
                    if (exchange.getRequestHeaders().getFirst("Cookie") == null) { // the session is set once
                        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=abc123; Path=/");
                    }
                    // The body is built in memory first, so its exact length can be sent with the
                    // headers.
                    exchange.sendResponseHeaders(200, body.size());
                    OutputStream out = exchange.getResponseBody();
                    out.write(body.toByteArray());
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        server.start();
        client = new HttpClient("http://127.0.0.1:" + server.getAddress().getPort() + "/game");
        // A 20 ms poll delay keeps each round trip well inside the wait that exchange allows.
        client.setPollDelay(20);
    }

    @After
    public void stopServer() {
        client.stop();
        server.stop(0);
    }

    /**
     * Queues one request, starts the client, and calls drainResponses every 20 ms up to 250 times,
     * about five seconds. Returns the first non-empty batch, or an empty array on timeout.
     */
    private GameContext[] exchange(GameContext request) throws InterruptedException {
        client.addRequest(request);
        client.start();
        for (int i = 0; i < 250; i++) {
            GameContext[] answers = client.drainResponses();
            if (answers.length > 0) {
                return answers;
            }
            Thread.sleep(20);
        }
        return new GameContext[0];
    }

    @Test
    public void requestArrivesWithHeadersAndAnswersAreDrainedWithTheCookieSentBack() throws Exception {
        client.addHeader("X-Test", "1");
        // There is no cookie before the first answer arrives.
        assertNull(client.getCookie());

        GameContext[] answers = exchange(new GameContext(1, "Request Map", "0".getBytes(), null));
        assertEquals(1, answers.length);
        assertEquals("Answer Request Map", answers[0].getName());
        assertEquals(42, answers[0].readInt());
        // Only the name=value part of Set-Cookie is kept; "Path=/" is dropped.
        assertEquals("JSESSIONID=abc123", client.getCookie());

        exchange(new GameContext(1, "Score", "1".getBytes(), null));
        assertEquals("[Request Map:0, Score:1]", received.toString());
        // The first request carried no cookie; the second sends back the one the first answer set.
        assertEquals("[1 null, 1 JSESSIONID=abc123]", headers.toString());
        // The answers were already drained inside exchange, so nothing is left to hand out.
        assertEquals(0, client.drainResponses().length);
    }

    @Test
    public void theSessionCookieIsKeptWhenLaterAnswersSetNone() throws Exception {
        exchange(new GameContext(1, "Request Map", "0".getBytes(), null));
        exchange(new GameContext(1, "Score", "1".getBytes(), null));
        exchange(new GameContext(1, "Score", "2".getBytes(), null));
        // The server sets the cookie only on the first answer, yet the client keeps sending it on
        // every later request.
        assertEquals("[null null, null JSESSIONID=abc123, null JSESSIONID=abc123]", headers.toString());
        assertEquals("JSESSIONID=abc123", client.getCookie());
    }

    @Test
    public void anAnswerIsAddedUnderTheClientsLockSoADrainLosesNone() throws Exception {
        final CountDownLatch read = new CountDownLatch(1);
        final CountDownLatch go = new CountDownLatch(1);
        // Replaces the client made in startServer with one at the same URL whose log hook can
        // block; stopServer then stops this one.
        client = new HttpClient(client.getUrl()) {
            protected void log(String s) {
                if (s.startsWith("E<")) { // the answer is read, not yet handed over
                    read.countDown();
                    // The worker thread waits here until the test counts go down, so the answer
                    // sits read but not yet handed over.
                    try {
                        go.await();
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        client.setPollDelay(20);
        client.addRequest(new GameContext(1, "Score", "1".getBytes(), null));
        client.start();
        // Waits, up to five seconds, until the worker has read the answer and is parked in log.
        assertTrue(read.await(5, TimeUnit.SECONDS));
        synchronized (client) { // as drainResponses holds it between its copy and its clear
            go.countDown();
            // While the test holds the monitor, the released worker cannot add its answer, so
            // responses stays empty for the whole 300 ms.
            Thread.sleep(300);
            assertEquals(0, client.responses.size());
        }
        // Once the monitor is released the worker adds the answer, and the drain returns exactly
        // one.
        Thread.sleep(300);
        assertEquals(1, client.drainResponses().length); // then it is added
    }
}
