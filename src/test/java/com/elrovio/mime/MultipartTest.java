/*
 * Tests Multipart over in-memory bodies whose delimiter is "--xyz": skipping a preamble, unfolding
 * headers and looking them up ignoring case, the static content-type and parameter helpers, how a
 * malformed header ends parsing, and the constructor's errors. multipart builds a parser from an
 * ISO-8859-1 string, and params flattens getParameters into "name=value" strings.
 */
package com.elrovio.mime;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import org.junit.Test;

public class MultipartTest {
    static Multipart multipart(String body) throws IOException {
        // ISO-8859-1 turns each char into exactly one byte, so the string is the body byte for
        // byte.
        return new Multipart(new ByteArrayInputStream(body.getBytes(ISO_8859_1)), "multipart/form-data; boundary=xyz");
    }

    static List<String> params(String headerValue) {
        List<String> out = new ArrayList<>();
        for (Enumeration<?> e = Multipart.getParameters(headerValue); e.hasMoreElements(); ) {
            String[] pair = (String[]) e.nextElement();
            out.add(pair[0] + "=" + pair[1]);
        }
        return out;
    }

    @Test
    public void parsesPartsAfterPreamble() throws IOException {
        // The first part's Content-Disposition continues on a tab-indented line, expected to
        // unfold into one value joined by a single space; X-Tag appears as "X-Tag" and "x-tag",
        // giving one name, spelled as first seen, with two values in order.
        Multipart mp = multipart("preamble\r\n--xyz\r\n"
                + "Content-Disposition: form-data;\r\n\tname=\"a\"\r\nX-Tag: one\r\nx-tag: two\r\n\r\n"
                + "hello\r\nworld\r\n--xyz\r\nContent-Type: text/plain\r\n\r\nleft unread\r\n"
                + "--xyz\r\n\r\n--xyz--\r\n");
        Multipart.BodyPart part = mp.nextBodyPart();
        assertEquals("form-data; name=\"a\"", part.getHeader("content-disposition"));
        assertEquals(List.of("Content-Disposition", "X-Tag"), Collections.list(part.getHeaderNames()));
        assertEquals(List.of("one", "two"), Collections.list(part.getHeaders("X-TAG")));
        // The CRLF before the next delimiter belongs to the delimiter, so the body ends at
        // "world".
        assertEquals("hello\r\nworld", new String(part.getInputStream().readAllBytes(), ISO_8859_1));
        // The second part's body is never read, yet nextBodyPart is expected to move past it.
        assertEquals("text/plain", mp.nextBodyPart().getHeader("Content-Type"));
        // The third part has no headers and an empty body; after it comes the closing "--xyz--",
        // so the next call returns null.
        Multipart.BodyPart empty = mp.nextBodyPart();
        assertFalse(empty.getHeaderNames().hasMoreElements());
        assertEquals(-1, empty.getInputStream().read());
        assertNull(mp.nextBodyPart());
    }

    @Test
    public void readsContentType() {
        // getType keeps the original case and drops the space before ';', the quoted boundary
        // loses its quotes, and isMultipart ignores case but does not accept text/plain just
        // because it has a boundary.
        String type = "Multipart/form-data ; boundary=\"a b\"; charset=utf-8";
        assertTrue(Multipart.isMultipart(type));
        assertFalse(Multipart.isMultipart("text/plain; boundary=x"));
        assertEquals("Multipart/form-data", Multipart.getType(type));
        assertEquals(List.of("boundary=a b", "charset=utf-8"), params(type));
    }

    @Test
    public void parameterRules() {
        // A backslash escapes a quote inside a quoted value; a parameter without '=' ("b 2") ends
        // the list, so c=3 is lost, and "b=" with an empty value yields nothing.
        assertEquals(List.of("a=x\"y", "b=c"), params("text/plain; a=\"x\\\"y\"; b=c"));
        assertEquals(List.of("a=1"), params("text/plain; a=1; b 2; c=3"));
        assertEquals(List.of("a=1"), params("text/plain; a=1; b="));
    }

    @Test
    public void badHeaderEndsBody() throws IOException {
        // A continuation line with no header before it, or a header line without a colon, makes
        // nextBodyPart return null, and it keeps returning null although further parts follow.
        assertNull(multipart("--xyz\r\n continued\r\n\r\nx\r\n--xyz--\r\n").nextBodyPart());
        Multipart mp = multipart("--xyz\r\nno colon\r\n\r\nx\r\n--xyz\r\nA: b\r\n\r\ny\r\n--xyz--\r\n");
        assertNull(mp.nextBodyPart());
        assertNull(mp.nextBodyPart());
    }

    @Test
    public void constructorErrors() {
        IOException e = assertThrows(IOException.class,
                () -> new Multipart(new ByteArrayInputStream(new byte[0]), "text/plain; boundary=xyz"));
        assertEquals("Not multipart content", e.getMessage());
        // A missing boundary, an empty one, or another parameter with an empty value all give
        // "Missing boundary".
        for (String type : new String[] {"multipart/mixed; charset=x", "multipart/mixed; boundary=", "multipart/mixed; charset="}) {
            e = assertThrows(IOException.class, () -> new Multipart(new ByteArrayInputStream(new byte[0]), type));
            assertEquals("Missing boundary", e.getMessage());
        }
        // The constructor reads up to the first delimiter; "--xy" is only a prefix, so input ends
        // first and EOFException is thrown.
        assertThrows(EOFException.class, () -> multipart("no delimiter\r\n--xy\r\n"));
    }
}
