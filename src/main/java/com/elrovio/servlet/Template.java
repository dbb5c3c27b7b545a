package com.elrovio.servlet;

import com.elrovio.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A template for a buffered <CODE>HttpServletResponse</CODE>.  The
 * default handling of unset variables is to print them out, surrounded
 * by hash (pound) signs.
 *
 * <P>This class parses templates into memory in a compact form (they
 * are stored as an array of <CODE>byte</CODE> values), and provides
 * methods to view, set, and output templates.  A number of methods are
 * provided to facilitate individual variable fills, and enumeration
 * of the variables that are in use by the template.</P>
 *
 * <P>A template variable is denoted by surrounding a Java identifier
 * with a <B>#</B> character, e.g. <I>#variable#</I>.  Two consecutive
 * <B>#</B> characters produce a single one.</P>
 */
public class Template
{
// Static Variables

	/** The table of instantiated templates. */
	private static Hashtable cache;

// Class Variables

	/** For unset values. */
	private static Object unset = new Object();

// Instance Variables

	/** The byte representation of the file. */
	private byte[] data;

	/** The array of <CODE>Placeholder</CODE>s. */
	private Placeholder[] parts;

	/** The template's values. */
	private Hashtable values;

	/** The unset variable handler, if any. */
	private UnsetVariableHandler handler;

// Static Methods

	/**
	 * Flushes the template cache.
	 */
	public static synchronized void flushCache()
	{
		if ( cache != null ) {
			cache.clear();
		}
	}

	/**
	 * Builds a <CODE>Template</CODE> object from the given file, saving
	 * a copy in memory for re-use.
	 *
	 *@param f the template's text file
	 *@return the <CODE>Template</CODE>
	 *@throws IOException if the file can't be read
	 *@see #flushCache
	 */
	public synchronized static Template parse( File f )
		throws IOException
	{
		if ( cache != null ) {
			Template tmpl = (Template)cache.get( f );
			if ( tmpl != null ) {
				// A cache hit shares data and parts but gets a fresh values table, so values set
				// by one caller never reach another.
				return new Template( tmpl.data, tmpl.parts );
			}
		}

		FileInputStream is = new FileInputStream( f );
		StringBuffer sbuf;
		try
		{
			sbuf = new StringBuffer( (int)f.length() );
			// At least one byte, so that reading always makes progress
			byte buf[] = new byte[Math.max(1, Math.min(512, (int)f.length()))];
			int	len,			// The length read
				size = buf.length;
	
			while ( (len = is.read(buf, 0, size)) >= 0 ) {
				for ( int i = 0; i < len; i++ ) {
					sbuf.append( (char)(buf[i] & 0xFF) );
				}
			}
		}
		finally
		{
			try
			{
				is.close();
			}
			catch ( IOException ignore ) {}
		}

		Template tmpl = parse( sbuf.toString() );
		if ( cache == null ) {
			cache = new Hashtable();
		}
		// The first caller receives the cached instance itself. Later hits copy only data and
		// parts, so its values don't carry over.
		cache.put( f, tmpl );
		return	tmpl;
	}

	/**
	 * Parses the contents of the given file.
	 *
	 *@param s the raw contents of the file
	 *@return the parsed representation
	 */
	public static Template parse( String s )
	{
		// Output is never longer than the input, because "##" shrinks and placeholder names are
		// dropped.
		byte[] data = new byte[s.length()];	// Need no more than this to store
		int sI,								// Source index of an opening '#'
			dI = 0,							// Target index
			newp = -1,						// Source index of a closing '#'
			len;							// Final data length
		Vector parts = new Vector();		// Placeholder parts
		while ( true ) {
			// newp holds the index of the last consumed '#', starting at -1, so the scan resumes
			// just after it.
			newp++;
			if ( (sI = s.indexOf('#', newp)) < 0 ) {
				// Copy anything left
				Strings.getBytes( s, newp, s.length(), data, dI );
				len = dI + (s.length() - newp);
				break;
			}

			// Copy anything missed
			Strings.getBytes( s, newp, sI, data, dI );
			dI += sI - newp;

			// Find the end of the placeholder
			if ( (newp = s.indexOf('#', sI + 1)) < 0 ) {
				// EOF
				Strings.getBytes( s, sI, s.length(), data, dI );
				len = dI + (s.length() - sI);
				break;
			}

			// Check for a pound-pound
			if ( newp - sI - 1 == 0 ) {
				// Escaped pound
				data[dI++] = (byte)'#';
				continue;
			}

			// Check for a valid identifier in between
			boolean invalid = false;
			// The text between the '#' pair must be a Java identifier. Otherwise the whole span,
			// both '#' included, is copied verbatim.
			if ( Strings.isJavaIdentifierStart(s.charAt(sI + 1)) ) {
				for ( int i = sI + 2; i < newp; i++ ) {
					if ( !Strings.isJavaIdentifierPart(s.charAt(i)) ) {
						invalid = true;
						break;
					}
				}
			} else {
				invalid = true;
			}
			if ( !invalid ) {
				// Found it
				parts.addElement( new Placeholder(dI, s.substring(sI + 1, newp)) );
				continue;
			}

			// Not a placeholder, copy it straight
			Strings.getBytes( s, sI, newp + 1, data, dI );
			dI += newp + 1 - sI;
		}

		// Convert the parts elements to an array
		Placeholder[] parr;
		if ( parts.size() > 0 ) {
			parr = new Placeholder[parts.size()];
			parts.copyInto( parr );
		} else {
			// No parts
			parr = null;
		}

		// Trim the data array, if possible
		if ( len < data.length ) {
			byte[] tmp = new byte[len];
			System.arraycopy( data, 0, tmp, 0, len );
			data = tmp;
		}

		return	new Template( data, parr );
	}

// Constructors

	/**
	 * The private constructor, used to build a <CODE>Template</CODE>
	 * object from the parsed elements.
	 */
	private Template( byte[] data, Placeholder[] parts )
	{
		this.data = data;
		if ( parts != null ) {
			this.parts = parts;
			if ( parts.length > 0 ) {
				values = new Hashtable();
				// A name used several times gets one shared value.
				for ( int i = parts.length; --i >= 0; ) {
					values.put( parts[i].name, unset );
				}
			}
		}
	}

// Methods

	/**
	 * Sets a variable for filling the template.
	 *
	 *@param name the name of the variable with no surrounding #'s
	 *@param value the variable's value
	 */
	public void set( String name, String value )
	{
		if ( (name == null) || (values == null) ) {
			return;
		}
		if ( values.containsKey(name) ) {
			// Only names found in the template are kept, and others are silently ignored. A null
			// value returns the variable to unset.
			values.put( name, (value == null) ? unset : value );
		}
	}

	/**
	 * Gets a variable, returning <CODE>null</CODE> for unset variables.
	 *
	 *@param name the name of the variable with no surrounding #'s
	 *@return the variable's value, or <CODE>null</CODE> if not set
	 *        or not found
	 */
	public String get( String name )
	{
		if ( (name == null) || (values == null) ) {
			return null;
		}
		Object value = values.get( name );
		if ( (value == unset) || (value == null) ) {
			return null;
		}
		return (String)value;
	}

	/**
	 * Tells whether the template contains a variable.
	 *
	 *@param name the name of the variable without surrounding #'s
	 *@return <CODE>true</CODE> if the template has the variable,
	 *        <CODE>false</CODE> otherwise
	 */
	public boolean has( String name )
	{
		if ( (name == null) || (values == null) ) {
			return false;
		}
		return values.containsKey( name );
	}

	/**
	 * Gets an <CODE> Enumeration</CODE> of the keys for the template.  The
	 * name of each key is simply the content of the variable.
	 *
	 *@return the <CODE>Enumeration</CODE> of keys
	 */
	public Enumeration names()
	{
		if ( values == null ) {
			return	new Enumeration()
			{
				public Object nextElement()
				{
					throw new NoSuchElementException();
				}
	
				public boolean hasMoreElements()
				{
					return false;
				}
			};
		}
		// Each distinct name appears once, in Hashtable order.
		return values.keys();
	}

	/**
	 * Sets the handler for unset template variables.
	 *
	 *@param handler the new variable handler, or <CODE>null</CODE>
	 *               to clear the existing one
	 */
	public void setUnsetVariableHandler( UnsetVariableHandler handler )
	{
		this.handler = handler;
	}

	/**
	 * Outputs the template to the response's output stream.
	 *
	 *@param request the request, passed on to the unset variable handler
	 *@param response the response to write to
	 */
	public void output( HttpServletRequest request,
						HttpServletResponse response )
		throws IOException, ServletException
	{
		ServletOutputStream out = response.getOutputStream();

		// Take a shortcut if no parts
		if ( parts == null ) {
			out.write( data );
			return;
		}

		int pos = 0;
		int n;
		for ( int i = 0, len = parts.length; i < len; i++ ) {
			Placeholder part = parts[i];

			// Write the data up to the part's position
			if ( (n = part.pos - pos) > 0 ) {
				out.write( data, pos, n );
				pos += n;
			}

			// Fill in or take care of unset values
			Object obj = values.get( part.name );
			if ( (obj == unset) || (obj == null) ) {
				if ( handler != null ) {
					handler.templateVariable(part.name, out, request, response);
				} else {
					out.write( '#' );
					out.print( part.name );
					out.write( '#' );
				}
			} else {
				// Fill with string representation
				out.print( obj.toString() );
			}
		}

		// Write remaining data
		if ( (n = data.length - pos) > 0 ) {
			out.write( data, pos, n );
		}
	}

// Classes

	/**
	 * A representation of a parsed location in the template, containing
	 * the position within the data and the name of the placeholder.
	 */
	private final static class Placeholder
	{
		int pos;
		String name;

		Placeholder( int pos, String name )
		{
			this.pos = pos;
			this.name = name;
		}
	}

	/**
	 * An interface to facilitate handling of unset template variables.
	 */
	public interface UnsetVariableHandler
	{
		/**
		 * Handles a template variable.
		 *
		 *@param name the name of the variable
		 *@param out the stream to write, if writing is to occur; a
		 *       convenient way to do this is to create a PrintWriter
		 *       on top of the stream
		 *@param request the request passed to the template's output
		 *@param response the response being written
		 */
		public void templateVariable( String name,
									  ServletOutputStream out,
									  HttpServletRequest request,
									  HttpServletResponse response )
			throws IOException, ServletException;
	}
}
