package com.cj.weblog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.apache.xmlrpc.webserver.WebServer;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import weblogs.PingServer;

public class PingTagTest {
    /**
     * Base URL of Tomcat, built from the port the connector really bound, since it was started on
     * 0.
     */
    private static String site;
    private static String standIn;
    private static int standInPort;
    // replies the stand-in never gives: /text is text/xml with no flerror, others are not text
    private static String other;

    @BeforeClass
    public static void start() throws Exception {
        WebServer pingServer = PingServer.start(0);
        standInPort = pingServer.getPort();
        standIn = "http://localhost:" + standInPort + "/RPC2";
        // The endpoint parameter for the example page is taken from pingServer's bound port here.
        Tomcat tomcat = Launcher.start(0, pingServer);
        tomcat.addWebapp("/test", new File("src/test/webapp").getAbsolutePath());
        site = "http://localhost:" + tomcat.getConnector().getLocalPort();
        // A backlog of 0 lets the system pick its default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<methodResponse/>".getBytes("UTF-8");
            // Only "/text" is labelled text/xml, so its empty methodResponse gets to the parser
            // and fails there; "/binary" or any other path is refused earlier as not text.
            boolean text = exchange.getRequestURI().getPath().equals("/text");
            exchange.getResponseHeaders().set("Content-Type", text ? "text/xml" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        other = "http://localhost:" + server.getAddress().getPort();
    }

    // the page at path, asked with the given parameter names and values
    private static String get(String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder("?");
        // Parameters come in name and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException; get("/", "name", "A B") yields "?name=A+B&", and the
        // trailing '&' is harmless.
        for (int i = 0; i < params.length; i += 2)
            query.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        // the pages' charset, which Tomcat gives when a page names none
        try (Scanner in = new Scanner(new URL(site + path + query).openStream(), "ISO-8859-1")) {
            // The "\\A" delimiter makes next() return the whole body as one token; an empty body
            // throws NoSuchElementException.
            return in.useDelimiter("\\A").next().trim();
        }
    }

    private static String ping(String endpoint, String name) throws Exception {
        return get("/test/ping.jsp", "endpoint", endpoint, "name", name, "url", "http://myweblog.example/");
    }

    @Test
    public void examplePagePingsTheStandIn() throws Exception {
        // The name holds &, ', <, " and a non-ASCII letter to test escaping and the charset round
        // trip.
        String name = "Tom & Jerry's <\"Caf\u00e9\">";
        String page = get("/", "name", name, "url", "http://myweblog.example/");
        assertTrue(page, page.contains("<p>Error: false</p>"));
        assertTrue(page, page.contains("<p>Message: Thanks for the ping, Tom &amp; Jerry"));
        assertTrue(page, page.contains("Caf\u00e9"));
        // pings collects from every test, so only its last entry belongs to this one.
        String[] last = PingServer.pings.get(PingServer.pings.size() - 1);
        assertArrayEquals(new String[] { name, "http://myweblog.example/" }, last);
    }

    @Test
    public void failedPingsSetErrorAndSayWhy() throws Exception {
        assertEquals("true|The weblog's name is empty.", ping(standIn, ""));
        String closed;
        // The port is bound only to learn a free number, then closed, so nothing should listen
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://localhost:" + socket.getLocalPort() + "/RPC2";
        }
        assertEquals("true|Could not get data from " + closed, ping(closed, "A"));
        assertEquals("true|Could not get data from " + other + "/binary", ping(other + "/binary", "A"));
        assertEquals("true|could not parse response from " + other + "/text", ping(other + "/text", "A"));
    }

    @Test
    public void proxyTakesPingForUnresolvableHost() throws Exception {
        String page = get("/test/ping.jsp", "endpoint", "http://weblog.invalid/RPC2", "name", "Proxied",
            "url", "http://proxied.example/", "proxyHost", "localhost", "proxyPort", "" + standInPort);
        assertEquals("false|Thanks for the ping, Proxied is recorded.", page);
        // a later ping with no proxy goes without it
        page = get("/test/vars.jsp", "endpoint", "http://weblog.invalid/RPC2");
        assertTrue(page, page.contains("message=Could not get data from http://weblog.invalid/RPC2"));
    }

    @Test
    public void onlyNamedVariablesAreDeclaredAndBodyIsDropped() throws Exception {
        String page = get("/test/vars.jsp", "endpoint", standIn);
        assertTrue(page, page.contains("message=Thanks for the ping, Only message is recorded."));
        assertTrue(page, page.contains("error=true"));
        assertFalse(page, page.contains("hidden body"));
    }
}
