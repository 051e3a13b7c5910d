/*
 * Checks ServerNotification's GET and POST requests against a local HttpServer that records each
 * request as its method, raw query and body. Port 0 lets the system choose a free port, which is
 * read back to build the URL. Records are read right after the send calls return, so the sends are
 * expected to finish before they return.
 */
package com.belbeza.notifications;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ServerNotificationTest
{
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) != -1; )
            {
                body.write(b);
            }
            // A GET has an empty body, so its record ends in a space. A POST carries no query, so
            // getRawQuery gives null.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body);
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/track";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    @Test
    public void getSendsNameValuePairsAndDropsAnUnpairedName()
    {
        // The trailing name has no value and is dropped. The space in the value is percent-encoded
        // as %20.
        ServerNotification.get().sendGetRequest(url, "appid", "safari smash", "pushid", "p1", "event_cd");

        assertEquals("GET appid=safari%20smash&pushid=p1 ", requests.get(0));
    }

    @Test
    public void postSendsTheFormEncodedPairs()
    {
        // The body is form-encoded, so the space becomes + rather than %20.
        ServerNotification.sendPostRequest(url, new String[][] { { "a", "x y" }, { "b", "1" } });

        assertEquals("POST null a=x+y&b=1", requests.get(0));
    }

    @Test
    public void anUnreachableServerIsOnlyLogged()
    {
        // With the server stopped, both sends fail to connect. They must not throw, and nothing is
        // recorded.
        server.stop(0);
        ServerNotification.get().sendGetRequest(url, "appid", "1");
        ServerNotification.sendPostRequest(url, new String[][] { { "a", "1" } });

        assertEquals(0, requests.size());
    }
}
