package com.elrovio.mime;

import com.dalsemi.system.ArrayUtils;
import com.elrovio.util.Strings;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream meant for reading boundary-delimited data.
 */
class BoundaryStream
	extends InputStream
{
// Instance Variables

	/** The stream to read. */
	private PushbackStream in;

	/** The data buffer. */
	private byte[] buf;

	/** The complete boundary marker including the EOL. */
	private byte[] boundary;

	/** Has the boundary been reached? */
	private boolean atEnd;

// Constructors

	/**
	 * Create a BoundaryStream with the given data, stopping when the boundary
	 * is reached.
	 *
	 *@param in the data to read
	 *@param boundary the boundary to match; it will be prefixed by an EOL
	 *                marker, so complete messages can pass to the next part
	 *                without having to remove the EOL (by pretending that
	 *                the ending EOL is part of the multipart encapsulation)
	 */
	BoundaryStream( InputStream in, String boundary )
		throws IOException
	{
		// The boundary is stored as LF followed by the delimiter, so "--xyz" becomes the 6 bytes
		// "\n--xyz". The CR is matched separately in read().
		buf = new byte[boundary.length() + 1];	// Reserve one for the EOL
		// The pushback capacity equals the lookahead length, so a failed match can always be
		// pushed back whole.
		this.in = new PushbackStream( in, buf.length );
		this.boundary = new byte[buf.length];
		Strings.getBytes( boundary, 0, boundary.length(), this.boundary, 1 );
		this.boundary[0] = (byte)'\n';

		// Read to determine if the boundary follows right away
		readFully( buf, 1, buf.length - 1 );
		if ( !ArrayUtils.arrayComp(buf, 1, this.boundary, 1, buf.length - 1) ) {
			this.in.unread( buf, 1, buf.length - 1 );
		} else {
			atEnd = true;
		}
	}

// Methods

	/**
	 *@throws IOException if an exception occurs reading the stream
	 */
	public int read()
		throws IOException
	{
		if ( atEnd ) {
			return -1;
		}

		int ch = in.read();
		if ( ch == '\r' ) {
			// After a CR, looks ahead for LF plus the delimiter. On a match the CR LF belongs to
			// the delimiter, not the data, and the underlying stream is left just after it. On no
			// match the bytes are pushed back and read again.
			readFully( buf, 0, buf.length );
			if ( ArrayUtils.arrayComp(buf, 0, boundary, 0, buf.length) ) {
				atEnd = true;
				return -1;
			}
			in.unread( buf, 0, buf.length );
		}

		return ch;
	}

	/**
	 *@throws IOException if an exception occurs reading the stream
	 */
	public int read( byte[] b, int offset, int length )
		throws IOException
	{
		if ( atEnd ) {
			return -1;
		}

		// The inherited read goes through read() one byte at a time, so the boundary check applies
		// to bulk reads too.
		return super.read( b, offset, length );
	}

	/**
	 *@throws IOException if the stream is closed, or an exception occurs
	 *                    reading data
	 */
	public long skip( long n )
		throws IOException
	{
		if ( atEnd ) {
			throw new IOException( "Stream closed" );
		}
		if ( n <= 0 ) {
			return 0;
		}

		long origN = n;
		// Skips byte by byte through read() so the boundary is still detected.
		while ( (read() >= 0) && (--n > 0) ) {
		}
		return origN - n;
	}

	/**
	 * Reads completely, throwing an EOFException if necessary.
	 */
	private void readFully( byte[] buf, int offset, int length )
		throws IOException
	{
		int len;
		int remaining = length;
		while ( remaining > 0 ) {
			if ( (len = in.read(buf, offset + length - remaining, remaining)) < 0 ) {
				throw new EOFException();
			}
			remaining -= len;
		}
	}
}
