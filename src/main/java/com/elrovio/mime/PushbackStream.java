package com.elrovio.mime;

import java.io.IOException;
import java.io.InputStream;

/**
 * <P>An <CODE>InputStream</CODE> wrapper that supports pushback.</P>
 *
 *@see java.io.PushbackInputStream
 */
final class PushbackStream extends InputStream {
  /** The stream to read. */
  private InputStream in;

  /** The buffer. */
  private byte[] buf;

  /** The current location in the buffer. */
  private int pos;

  /**
   * Ensures that the stream is "open."
   *
   *@throws IOException if the stream is closed
   */
  private void ensureOpen() throws IOException {
    if (this.in == null)
      throw new IOException("Closed");
  }

  /**
   * <P>Creates a <CODE>{@link PushbackStream}</CODE> with the specified
   * <CODE>InputStream</CODE> and the specified push buffer size.</P>
   *
   *@param in    the stream from which to read
   *@param size  the number of bytes to support pushback
   */
  public PushbackStream(InputStream in, int size) {
    if (size <= 0)
      throw new IllegalArgumentException("Size must be positive");

    this.in = in;
    this.buf = new byte[size];
    // The buffer fills from its end, and pos == buf.length means it is empty. Bytes from pos to
    // the end are returned before the underlying stream is read.
    this.pos = size;
  }

  /**
   * <P>Reads a byte from the stream.</P>
   *
   *@return    the byte read, or <CODE>-1</CODE> if the end of the stream
   *           was reached
   *@throws    IOException if an I/O error occurs
   */
  public int read() throws IOException {
    ensureOpen();

    if (pos < buf.length)
      return ((int) buf[pos++] & 0x0FF);

    return in.read();
  }

  /**
   * <P>Reads bytes from the stream.</P>
   *
   *@param b    the byte array to place the bytes
   *@param off  the index to start writing bytes
   *@param len  the number of bytes to read
   *@return     the number of bytes read, or <CODE>-1</CODE> if the end
   *            of the stream was reached and no bytes were read
   *@throws     IOException if an I/O error occurs
   */
  public int read(byte[] b, int off, int len) throws IOException {
    ensureOpen();
    if ((off < 0) || (len < 0) || ((off + len) > b.length))
      throw new IndexOutOfBoundsException();

    if (len == 0)
      return 0;

    int count = 0;
    int bufLen = buf.length - pos;

    if (bufLen > 0) {
      // Pushed-back bytes are served first. If they cover len, the underlying stream is never
      // touched.
      count = (len < bufLen) ? len : bufLen;
      System.arraycopy(buf, pos, b, off, count);
      pos += count;
      off += count;
      len -= count;
    }

    if (len > 0) {
      int rlen = in.read(b, off, len);
      if (rlen < 0) {
        // -1 is returned only when nothing came from the buffer. With 3 buffered bytes and then
        // EOF, the result is 3.
        if (count == 0)
          count = -1;
      } else {
        count += rlen;
      }
    }
    return count;
  }

  /**
   * <P>Pushes back a byte to the stream.</P>
   *
   *@param b  the byte to push back
   *@throws   IOException if the pushback buffer is full, or an I/O
   *          error occurs
   */
  public void unread(int b) throws IOException {
    ensureOpen();
    // Pending bytes can never exceed the size given at construction.
    if (pos == 0)
      throw new IOException("Pushback buffer is full");

    // Single-byte pushback is last in, first out: unread(1) then unread(2) reads back 2, then 1.
    buf[--pos] = (byte) b;
  }

  /**
   * <P>Pushes back an array of bytes to the stream.</P>
   *
   *@param b    the bytes to push back
   *@param off  the start offset of the bytes in the array
   *@param len  the number of bytes to push back
   *@throws     IOException if the pushback buffer is full, or an I/O
   *            error occurs
   */
  public void unread(byte[] b, int off, int len) throws IOException {
    ensureOpen();
    if (len > pos)
      throw new IOException("Pushback buffer is full");

    pos -= len;
    // Array pushback keeps its order: after unread({1,2,3}), reads give 1, 2, 3.
    System.arraycopy(b, off, buf, pos, len);
  }

  /**
   * <P>Pushes back an array of bytes to the stream.</P>
   *
   *@param b  the bytes to push back
   *@throws   IOException if the pushback buffer is full, or an I/O
   *          error occurs
   */
  public void unread(byte[] b) throws IOException {
    unread(b, 0, b.length);
  }

  /**
   * <P>Returns the number of bytes that can be read from the stream
   * without blocking.</P>
   *
   *@return  the number of available bytes
   *@throws  IOException if the stream is in error
   */
  public int available() throws IOException {
    ensureOpen();
    return ((buf.length - pos) + in.available());
  }

  /**
   * <P>Skips bytes on the stream.</P>
   *
   *@param n  the number of bytes to skip
   *@return   the number of bytes skipped
   *@throws   IOException if the stream is in error
   */
  public long skip(long n) throws IOException {
    ensureOpen();

    if (n <= 0)
      return 0;

    long count = 0, bufLen = buf.length - pos;
    if (bufLen > 0) {
      count = (n < bufLen) ? n : bufLen;
      pos += (int) count;
      n -= count;
    }

    if (n > 0)
      count += in.skip(n);

    return count;
  }

  /**
   * <P>Closes the <CODE>{@link PushbackStream}</CODE> and marks
   * the stream closed.  The <CODE>InputStream</CODE> passed at
   * construction is also closed.</P>
   *
   *@throws  IOException if an I/O error occurs
   */
  public void close() throws IOException {
    if (this.in == null)
      return;

    this.in.close();
    // A null in marks the stream closed. Later calls throw in ensureOpen, and a second close does
    // nothing.
    this.in = null;
    this.buf = null;
  }
}
