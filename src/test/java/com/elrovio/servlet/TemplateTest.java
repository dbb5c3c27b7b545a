/*
 * Tests Template by writing it through a servlet in an embedded Jetty server and reading the HTTP
 * response back, covering placeholder filling, the unset-variable handler, the rules for '#' and
 * the file cache. The server starts once for the class; each test stores its template in a shared
 * static field that the servlet reads on every GET, so calls to served must not overlap.
 */
package com.elrovio.servlet;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TemplateTest {
    static Server server;
    /**
     * volatile because the test thread writes it and a Jetty request thread reads it.
     */
    static volatile Template template;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // No port is set, so Jetty picks a free one; served reads it back from the first
        // connector.
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest request, HttpServletResponse response)
                    throws IOException, javax.servlet.ServletException {
                template.output(request, response);
            }
        }), "/");
        server.setHandler(context);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Writes the template through the servlet and reads the response back over HTTP. */
    static String served(Template t) throws IOException {
        template = t;
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // The "q=1" query parameter is what the handler in unsetVariableHandler prints.
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/?q=1").openStream()) {
            return new String(in.readAllBytes(), ISO_8859_1);
        }
    }

    @Test
    public void fillsAndWritesTemplate() throws IOException {
        // "#greeting#" appears twice but is one name, and every occurrence is filled.
        Template t = Template.parse("<p>#greeting#, #name#! #greeting#</p>");
        assertEquals(Set.of("greeting", "name"), new TreeSet<Object>(Collections.list(t.names())));
        assertTrue(t.has("name"));
        assertFalse(t.has("other"));
        t.set("greeting", "Hi");
        t.set("name", "Bob");
        // Setting a name with no placeholder is accepted and leaves the output unchanged.
        t.set("other", "ignored");
        assertEquals("Bob", t.get("name"));
        assertEquals("<p>Hi, Bob! Hi</p>", served(t));
        // Setting null unsets the value, and without a handler an unset placeholder is written
        // back as "#name#".
        t.set("name", null);
        assertNull(t.get("name"));
        assertEquals("<p>Hi, #name#! Hi</p>", served(t));
    }

    @Test
    public void unsetVariableHandler() throws IOException {
        Template t = Template.parse("a #x# b");
        // The handler gets the name, the response writer, the request and the response for each
        // unset placeholder, and its output takes that placeholder's place; once "x" is set, the
        // value is written instead.
        t.setUnsetVariableHandler((name, out, request, response) ->
                out.print("[" + name + " " + request.getParameter("q") + "]"));
        assertEquals("a [x 1] b", served(t));
        t.set("x", "set");
        assertEquals("a set b", served(t));
    }

    @Test
    public void parseRules() throws IOException {
        // "##" writes a single '#'; "#not id#" holds a space and "#1a#" starts with a digit, so
        // both stay plain text; the unset "#ok#" is written back, and "50# left" has no closing
        // '#'.
        Template t = Template.parse("## #not id# #1a# #ok# 50# left");
        assertEquals(Set.of("ok"), new TreeSet<Object>(Collections.list(t.names())));
        assertEquals("# #not id# #1a# #ok# 50# left", served(t));
        assertEquals("plain", served(Template.parse("plain")));
    }

    @Test
    public void loadsFilesThroughCache() throws IOException {
        File f = File.createTempFile("template", ".html");
        f.deleteOnExit();
        // The é is one ISO-8859-1 byte and is expected back unchanged in the response.
        Files.write(f.toPath(), "caf\u00e9 #v#".getBytes(ISO_8859_1));
        Template first = Template.parse(f);
        first.set("v", "1");
        Files.write(f.toPath(), "changed #v#".getBytes(ISO_8859_1));
        // The file changed, but parse(File) answers from its cache, so second shows the old text;
        // first's value "1" does not show up in second.
        Template second = Template.parse(f);
        assertEquals("caf\u00e9 #v#", served(second));
        assertEquals("caf\u00e9 1", served(first));
        // After the cache is dropped, the next parse reads the changed file.
        Template.flushCache();
        assertEquals("changed #v#", served(Template.parse(f)));
        assertThrows(FileNotFoundException.class, () -> Template.parse(new File(f.getPath() + ".missing")));
    }
}
