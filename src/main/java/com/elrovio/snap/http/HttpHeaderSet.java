package com.elrovio.snap.http;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A set of HTTP or MIME headers.  Names are compared ignoring case, and
 * one name may have several values, kept in the order they were added.
 */
public class HttpHeaderSet
{
// Instance Variables

	/** The distinct names, spelled and ordered as first added. */
	private Vector names;

	/** The values, a <CODE>Vector</CODE> for each lower-case name. */
	private Hashtable values;

	/** The values of the header added last, if any. */
	private Vector last;

// Constructors

	/**
	 * Creates an empty header set.
	 *
	 *@param size the number of headers expected
	 */
	public HttpHeaderSet( int size )
	{
		names = new Vector( size );
		values = new Hashtable( size * 2 + 1 );
	}

// Methods

	/**
	 * Adds a header.
	 *
	 *@param name the header's name
	 *@param value the header's value
	 */
	public void addValue( String name, String value )
	{
		String key = name.toLowerCase();
		last = (Vector)values.get( key );
		if ( last == null ) {
			last = new Vector( 1 );
			values.put( key, last );
			names.addElement( name );
		}
		last.addElement( value );
	}

	/**
	 * Appends text to the value added last, after a space, as when
	 * unfolding a header that continues on the next line.
	 *
	 *@param text the text to append
	 *@return <CODE>true</CODE> if it was appended, <CODE>false</CODE>
	 *        if no header was added yet
	 */
	public boolean appendToLast( String text )
	{
		if ( last == null ) {
			return false;
		}
		int i = last.size() - 1;
		last.setElementAt( last.elementAt(i) + " " + text, i );
		return true;
	}

	/**
	 * Gets the first value of a header.
	 *
	 *@param name the header's name
	 *@return the first value, or <CODE>null</CODE> if there is none
	 */
	public String getHeader( String name )
	{
		Vector v = (Vector)values.get( name.toLowerCase() );
		return (v == null) ? null : (String)v.elementAt( 0 );
	}

	/**
	 * Gets the distinct header names, in the order first added.
	 *
	 *@return an <CODE>Enumeration</CODE> of <CODE>String</CODE> names
	 */
	public Enumeration names()
	{
		return names.elements();
	}

	/**
	 * Gets all values of a header, in the order added.
	 *
	 *@param name the header's name
	 *@return an <CODE>Enumeration</CODE> of <CODE>String</CODE> values,
	 *        empty if there are none
	 */
	public Enumeration values( String name )
	{
		Vector v = (Vector)values.get( name.toLowerCase() );
		return ((v == null) ? new Vector( 0 ) : v).elements();
	}
}
