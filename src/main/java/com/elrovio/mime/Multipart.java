package com.elrovio.mime;

import com.elrovio.snap.http.HttpHeaderSet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * <p>Parses a MIME multipart body.</p>
 *
 *@see BoundaryStream
 *@see PushbackStream
 */
public class Multipart
{
// Instance variables

    /**
     * The boundary string.
     */
    private String boundary;

    /**
     * The stream to read.
     */
    private InputStream in;

    /**
     * The current line buffer.
     */
    private StringBuffer lineBuf;

    /**
     * Is this the first part?
     */
    private boolean first = true;

    /**
     * Is the multipart body "done"?
     */
    private boolean done;

    /**
     * The current body part, if any.
     */
    private BodyPart current;

// Constructors

    /**
     * Creates a new multipart parser.
     *
     *@param in the stream to read from
     *@param contentType the multipart content type
     *@throws IOException if the content type is invalid, the boundary
     *                    parameter is missing, or it can't be read
     *                    from the stream
     */
    public Multipart( InputStream in, String contentType )
	throws IOException
    {
	if ( !isMultipart(contentType) ) {
	    throw new IOException( "Not multipart content" );
	}
	boundary = getParameter( contentType, "boundary" );
	if ( boundary == null ) {
	    throw new IOException( "Missing boundary" );
	}
	// The delimiter line in the body is the boundary parameter with two hyphens in front, so
	// boundary "xyz" is matched as "--xyz".
	boundary = "--".concat( boundary );

	StringBuffer buf = new StringBuffer();
	String s;
	// Skips any preamble before the first delimiter line. The match is by prefix, so text after
	// the delimiter on that line is accepted. A stream that ends first raises EOFException.
	do {
	    if ( (s = readLine(in, buf)) == null ) {
		throw new EOFException();
	    }
	} while ( !s.startsWith(boundary) );

	this.in = in;
	// The buffer is kept and reused by every later readLine call on this parser.
	lineBuf = buf;
    }

// Methods

    /**
     * Returns the next part.  Note that the previous part will be
     * skipped.  This will return <CODE>null</CODE> if there are no
     * more parts.
     *
     *@throws IOException if an exception occurs reading
     *                    from the stream
     */
    public BodyPart nextBodyPart()
	throws IOException
    {
	if ( done ) {
	    return null;
	}

	// Skip previous part, if any
	if ( first ) {
	    first = false;
	} else {
	    if ( current != null ) {
		// Draining stops only once BoundaryStream has matched the delimiter. That leaves the
		// shared stream just after the delimiter bytes, so the rest of that line is read next.
		InputStream stream = current.getInputStream();
		while ( stream.read() >= 0 ) {
		}
	    }

	    // Stop if this is the last boundary
	    if ( "--".equals(readLine(in, lineBuf)) ) {
		done = true;
		return null;
	    }
	}

	// Read headers
	HttpHeaderSet headers = new HttpHeaderSet( 2 );
	String line;
	// Headers end at the first empty line. EOF before that ends the whole body.
	while ( ((line = readLine(in,lineBuf)) != null) && (line.length() != 0) )
	{
	    // A line starting with a space or tab continues the previous header. A line of only
	    // whitespace is dropped.
	    if ( (' ' == line.charAt(0)) || ('\t' == line.charAt(0)) ) {
		if ( (line = line.trim()).length() > 0 ) {
		    // A following header
		    if ( !headers.appendToLast(line) ) {
			// A continuation that appendToLast rejects ends the whole body, not just this part.
			done = true;
			return null;
		    }
		}
	    } else {
		line = line.trim();
		int pos = line.indexOf( ':' );
		// A header line without a colon also ends the whole body.
		if ( pos < 0 ) {
		    done = true;
		    return null;
		}

		headers.addValue( line.substring(0, pos),
				  line.substring(pos + 1).trim() );
	    }
	}
	if ( line == null ) {
	    done = true;
	    return null;
	}

	// The part reads from the same underlying stream, so parts must be consumed in order. The next
	// call to nextBodyPart drains whatever is left of this one.
	current = new BodyPart( headers, new BoundaryStream(in, boundary) );
	return current;
    }

    /**
     * Reads a line and returns it, sans the CRLF terminator.
     * At EOF, any partially read line is returned.
     *
     *@param in the stream from which to read
     *@param buf a StringBuffer to store input data
     *@return the line, or <CODE>null</CODE> on EOF
     *@throws IOException if an exception occurs reading from the stream
     */
    private static String readLine( InputStream in, StringBuffer buf )
	throws IOException
    {
	// Only CR LF ends a line. A bare LF stays in the data, and a lone CR is kept while the byte
	// after it is examined again, so "a\r\r\n" yields "a\r". Each byte becomes one char.
	buf.setLength( 0 );
	int ch = in.read();
	while ( true ) {
	    if ( ch == '\r' ) {
		if ( (ch = in.read()) == '\n' ) {
		    return buf.toString();
		}
		buf.append( '\r' );
		// The character after the CR is still to be processed
		continue;
	    } else if ( ch == -1 ) {
		// An unterminated final line is still returned, but an empty one gives null, the same as
		// plain EOF.
		return (buf.length() == 0) ? null : buf.toString();
	    } else {
		buf.append( (char)ch );
	    }
	    ch = in.read();
	}
    }

    /**
     * Checks if the content type is multipart.
     */
    public static boolean isMultipart( String contentType )
    {
	// Case-insensitive prefix test, so "Multipart/form-data" matches.
	return contentType.regionMatches( true, 0, "multipart/", 0, 10 );
    }

    /**
     * Gets the media type, stripping all parameters.
     */
    public static String getType( String contentType )
    {
	int i = contentType.indexOf( ';' );
	if ( i >= 0 ) {
	    return contentType.substring( 0, i ).trim();
	}
	return contentType.trim();
    }

    /**
     * Gets the parameter list as name + <CODE>String</CODE> value
     * pairs.  This will not parse comments.
     */
    public static Enumeration getParameters( final String headerValue )
    {
	// Each element is a String[2] of {name, value}, and parsing starts after the first ';'.
	// Enumeration stops at the first malformed parameter.
	return new Enumeration()
	{
	    private String value = headerValue;
	    private int length = value.length();
	    private int pos;

	    {
		int i = value.indexOf( ';' );
		if ( i >= 0 ) {
		    pos = i + 1;
		} else {
		    pos = length;
		}
	    }

	    private StringBuffer sb = new StringBuffer();

	    private String[] next;

	    public boolean hasMoreElements()
	    {
		// One pair is parsed ahead and held, so repeated hasMoreElements calls don't advance.
		if ( next == null ) {
		    next = parseNext();
		}
		return (next != null);
	    }

	    public Object nextElement()
	    {
		if ( !hasMoreElements() ) {
		    throw new NoSuchElementException();
		}
		String[] s = next;
		next = null;
		return s;
	    }

	    private String[] parseNext()
	    {
		// Eat whitespace
		while ( (pos < length) && isLinearWhitespace(value.charAt(pos)) )
		{
		    pos++;
		}
		if ( pos == length ) {
		    // No more
		    return null;
		}

		// Parse attribute
		int start = pos;
		while ( (pos < length) && isTokenChar(value.charAt(pos)) ) {
		    pos++;
		}
		// The name must be followed directly by '=', with no whitespace between, and '=' must not
		// end the header. An empty name, as in ";=x", passes.
		if ( (pos >= length - 1) || (value.charAt(pos) != '=') ) {
		    // Invalid
		    pos = length;
		    return null;
		}
		String attr = value.substring( start, pos++ );

		// Parse the value
		pos = readValue( value, pos, sb );
		String[] pair = new String[]{ attr, sb.toString() };

		// Eat whitespace
		while ( (pos < length) && isLinearWhitespace(value.charAt(pos)) )
		{
		    pos++;
		}
		if ( (pos < length) ) {
		    // Anything other than ';' after a value ends the enumeration, but the pair already
		    // parsed is still returned.
		    if ( value.charAt(pos++) != ';' ) {
			// Invalid
			pos = length;
		    }
		}

		return pair;
	    }
	};
    }

    /**
     * Gets a named parameter.
     *
     *@param contentType the header value to search
     *@param param the parameter name
     *@return the parameter value, or <CODE>null</CODE> if there isn't one
     */
    private static String getParameter( String contentType, String param )
    {
	// Returns the first parameter whose name matches ignoring case. Parsing stops with null at the
	// first malformed parameter, even if the wanted one comes after it.
	int pos = contentType.indexOf( ';' );
	if ( pos < 0 ) {
	    // No parameters
	    return null;
	}
	pos++;

	int length = contentType.length();
	while ( pos < length ) {
	    // Eat whitespace; attribute starts after that
	    while ( (pos < length) &&
		    isLinearWhitespace(contentType.charAt(pos)) ) {
		pos++;
	    }
	    if ( pos == length ) {
		// No match
		return null;
	    }

	    // Parse attribute
	    int start = pos;
	    while ( (pos < length) && isTokenChar(contentType.charAt(pos)) ) {
		pos++;
	    }
	    if ( (pos >= length - 1) || (contentType.charAt(pos) != '=') ) {
		// Invalid, or '=' ends the header
		return null;
	    }

	    // Easy check
	    if ( param.equalsIgnoreCase(contentType.substring(start, pos++)) ) {
		StringBuffer sb = new StringBuffer();
		readValue( contentType, pos, sb );
		return sb.toString();
	    }

	    // Skip the value
	    pos = skipValue( contentType, pos );

	    // Jump whitespace
	    while ( (pos < length) &&
		    isLinearWhitespace(contentType.charAt(pos)) ) {
		pos++;
	    }
	    if ( (pos < length) ) {
		if ( contentType.charAt(pos++) != ';' ) {
		    // Invalid
		    return null;
		}
	    }
	}

	// No match
	return null;
    }

    /**
     * Reads a parameter value from a header, copying it into the
     * specified <CODE>StringBuffer</CODE>.
     *
     *@param header the header value
     *@param pos the starting index
     *@param sb the <CODE>StringBuffer</CODE> to store the parsed
     *          value, which is reset before use
     *@return the position of the next character to parse
     */
    private static int readValue( String header, int pos,
				  StringBuffer sb )
    {
	int start = pos;
	int length = header.length();
	sb.setLength( 0 );

	// In a quoted value, a backslash takes the next char literally, so "a\"b" in quotes gives a"b.
	// An escaped char above 127, or an unescaped control char other than tab or a char above 255,
	// returns length and leaves sb holding what was read so far. A missing closing quote takes the
	// rest of the header.
	if ( '"' == header.charAt(pos++) ) {
	    // Quoted value
	    char c;
	    while ( (pos < length) && ((c = header.charAt(pos++)) != '\"') ) {
		if ( '\\' == c ) {
		    if ( pos < length ) {
			// Quoted character
			if ( (c = header.charAt(pos++)) > 127 ) {
			    return length;
			}
			sb.append( c );
		    } else {
			// Single trailing backslash in header
			sb.append( '\\' );
		    }
		} else if ( ((c < 32) && (c != '\t')) || (c > 255) ) {
		   // Invalid character
		   return length;
		} else {
		    sb.append(c);
		}
	    }
	} else {
	    // Token value
	    while ( (pos < length) && isTokenChar(header.charAt(pos)) ) {
		pos++;
	    }
	    // The value runs from start, so it includes the character consumed by the quote test.
	    sb.append( header.substring(start, pos) );
	}

	return pos;
    }

    /**
     * Skips a parameter value asserting that it is valid.
     *
     *@param header the header value
     *@param pos the starting index
     *@return the position of the next character to parse
     */
    private static int skipValue( String header, int pos )
    {
	int length = header.length();

	if ( '"' == header.charAt(pos++) ) {
	    // Quoted value
	    char c;
	    while ( (pos < length) && ((c = header.charAt(pos++)) != '\"') ) {
		if ( '\\' == c ) {
		    if ( pos < length ) {
			// Quoted character
			if ( (c = header.charAt(pos++)) > 127 ) {
			    return length;
			}
		    }
		} else if ( ((c < 32) && (c != '\t')) || (c > 255) ) {
		   // Invalid character
		   return length;
		}
	    }
	} else {
	    // Token value
	    while ( (pos < length) && isTokenChar(header.charAt(pos)) ) {
		pos++;
	    }
	}

	return pos;
    }

    /** Is the given character linear whitespace? */
    private static boolean isLinearWhitespace( char c )
    {
	return (c == ' ') || (c == '\t');
    }

    /** Is the given character in a token? */
    private static boolean isTokenChar( char c )
    {
	// Token chars are printable ASCII 33 to 126, excluding the separators listed.
	return ("()<>@,;:\\\"/[]?={}".indexOf(c) < 0) &&
	       (c > 32) && (c < 127);
    }

// Classes

    /**
     * A holder object for a multipart body part.
     */
    public static class BodyPart
    {
	/** The headers. */
	private HttpHeaderSet headers;

	/** The body's content. */
	private InputStream body;

	/** Creates a <CODE>BodyPart</CODE>. */
	BodyPart( HttpHeaderSet headers, InputStream body )
	{
	    this.headers = headers;
	    this.body = body;
	}

	/**
	 * Gets a header.
	 *
	 *@return the header's value, or <CODE>null</CODE> if that header
	 *        doesn't exist
	 */
	public String getHeader( String name )
	{
	    return headers.getHeader( name );
	}

	/**
	 * Gets an <CODE>Enumeration</CODE> object of the header names.
	 */
	public Enumeration getHeaderNames()
	{
	    return headers.names();
	}

	/**
	 * Gets the headers by name.  This allows multiple headers
	 * of the same name to be retrieved.
	 */
	public Enumeration getHeaders( String name )
	{
	    return headers.values( name );
	}

	/**
	 * Gets the body's input stream.
	 */
	public InputStream getInputStream()
	{
	    return body;
	}
    }
}
