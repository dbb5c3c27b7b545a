/*
 * Serves an HTML upload form on GET and, on POST, reads a multipart request body part by part,
 * writing one plain-text line per part with its Content-Disposition parameters and its byte count.
 * main puts the servlet at "/" in an embedded Jetty server bound to the loopback address, with the
 * form read from a file that sits beside the class.
 */
package com.elrovio.example;

import com.elrovio.mime.Multipart;
import com.elrovio.servlet.Template;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** An upload form and a listing of the uploaded parts, in embedded Jetty on 127.0.0.1. */
public class UploadExample extends HttpServlet {
    private final File formFile;

    UploadExample(File formFile) {
        this.formFile = formFile;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // The form is parsed on every GET, but Template.parse(File) answers from a cache (see
        // TemplateTest), so edits to the form file show only after Template.flushCache.
        Template form = Template.parse(formFile);
        form.set("title", "Upload");
        response.setContentType("text/html");
        form.output(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        Multipart multipart = new Multipart(request.getInputStream(), request.getContentType());
        // One template serves every part, so a value set for one part stays for the next unless
        // set again.
        Template line = Template.parse("field=#name# file=#filename# bytes=#size#\n");
        response.setContentType("text/plain");
        for (Multipart.BodyPart part; (part = multipart.nextBodyPart()) != null; ) {
            // Reset because the template is reused: a part with no filename parameter prints "-"
            // instead of the previous part's filename.
            line.set("filename", "-");
            // Each element is a String[] of name and value; every parameter is set, and names with
            // no placeholder in the line are ignored by the template.
            Enumeration<?> e = Multipart.getParameters(part.getHeader("Content-Disposition"));
            while (e.hasMoreElements()) {
                String[] parameter = (String[]) e.nextElement();
                line.set(parameter[0], parameter[1]);
            }
            long size = 0;
            InputStream body = part.getInputStream();
            // Counts the body one byte at a time until read returns -1.
            while (body.read() >= 0) {
                size++;
            }
            line.set("size", Long.toString(size));
            line.output(request, response);
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 makes Jetty choose a free port, which is why the message prints getLocalPort
        // rather than the argument.
        connector.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        // new File(URI) accepts only a "file" URI, so this works when form.html is a plain file on
        // the class path, not an entry inside a jar.
        context.addServlet(new ServletHolder(
                new UploadExample(new File(UploadExample.class.getResource("form.html").toURI()))), "/");
        server.setHandler(context);
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + connector.getLocalPort() + "/");
        // Blocks the main thread until the server stops.
        server.join();
    }
}
