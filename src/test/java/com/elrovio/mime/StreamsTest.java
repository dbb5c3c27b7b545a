/*
 * Tests PushbackStream's unread order, capacity, end and close, and BoundaryStream's stopping at a
 * delimiter, both over ISO-8859-1 byte streams; rest reads a stream to its end as a string.
 */
package com.elrovio.mime;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.junit.Test;

public class StreamsTest {
    static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(ISO_8859_1));
    }

    static String rest(InputStream in) throws IOException {
        return new String(in.readAllBytes(), ISO_8859_1);
    }

    @Test
    public void pushbackOrder() throws IOException {
        // Capacity 5: the last byte unread is read first, while an unread array keeps its own
        // order, giving 5, 4, 1, 2, 3 and then the underlying 'z'.
        PushbackStream p = new PushbackStream(in("z"), 5);
        p.unread(new byte[] {1, 2, 3});
        p.unread(4);
        p.unread(5);
        byte[] b = new byte[6];
        assertEquals(6, p.read(b, 0, 6));
        assertArrayEquals(new byte[] {5, 4, 1, 2, 3, 'z'}, b);
    }

    @Test
    public void pushbackBufferedThenEnd() throws IOException {
        // Three bytes fill capacity 3 exactly, so a fourth fails; buffered bytes come before end
        // of input, and read after close throws.
        PushbackStream p = new PushbackStream(in(""), 3);
        p.unread(new byte[] {7, 8, 9});
        assertEquals("Pushback buffer is full", assertThrows(IOException.class, () -> p.unread(1)).getMessage());
        assertEquals(3, p.read(new byte[5], 0, 5));
        assertEquals(-1, p.read(new byte[5], 0, 5));
        p.close();
        assertThrows(IOException.class, p::read);
    }

    @Test
    public void boundaryRightAway() throws IOException {
        // A delimiter at the very start needs no CRLF before it; only "--xyz" is consumed, leaving
        // "--\r\n" for the caller.
        InputStream under = in("--xyz--\r\n");
        assertEquals(-1, new BoundaryStream(under, "--xyz").read());
        assertEquals("--\r\n", rest(under));
    }

    @Test
    public void carriageReturnWithoutBoundary() throws IOException {
        // A CR not followed by LF, and "\r\n-" that does not finish the delimiter, are returned as
        // data; "\r\n--xyz" is consumed and the CRLF after it stays unread.
        InputStream under = in("a\r\r\n-\r\n--xyz\r\nnext");
        assertEquals("a\r\r\n-", rest(new BoundaryStream(under, "--xyz")));
        assertEquals("\r\nnext", rest(under));
    }
}
