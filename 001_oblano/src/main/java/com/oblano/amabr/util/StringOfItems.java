package com.oblano.amabr.util;

import java.util.ArrayList;

/**
 * A list of text items, each a value with an optional key, that can be read from and written
 * to a separated string such as "a:b:c" or "\"a\",\"b\"".
 */
public class StringOfItems
{
	/** Keys of the items, null for an item without a key; same size as m_values. */
	private final ArrayList<String> m_keys = new ArrayList<String>();
	private final ArrayList<String> m_values = new ArrayList<String>();

	private String m_itemSeparator = ",";
	private String m_startDelimiter = "";
	private String m_endDelimiter = "";
	private boolean m_dropLastSeparator = false;

	/**
	 * An empty list with "," as separator and no delimiters.
	 */
	public StringOfItems()
	{
	}

	/**
	 * Splits text on the separator, which also becomes the item separator of toString(). A null
	 * or empty text gives no items, and a trailing separator adds no empty item, so "a:b:" has
	 * two items.
	 */
	public StringOfItems( String text, String separator )
	{
		m_itemSeparator = separator;
		if( text != null && text.length() > 0 ) {
			int start = 0;
			while( start < text.length() ) {
				int end = text.indexOf( separator, start );
				if( end < 0 ) {
					end = text.length();
				}
				set( text.substring( start, end ) );
				start = end + separator.length();
			}
		}
	}

	/** Appends an item without a key. */
	public void set( String value )
	{
		m_keys.add( null );
		m_values.add( value );
	}

	/** Appends each value as an item without a key. */
	public void set( String[] values )
	{
		for( int idx = 0; idx < values.length; idx++ ) {
			set( values[idx] );
		}
	}

	/** Replaces the value of the item with that key, or appends a keyed item. */
	public void set( String key, String value )
	{
		int idx = m_keys.indexOf( key );
		if( idx < 0 ) {
			m_keys.add( key );
			m_values.add( value );
		} else {
			m_values.set( idx, value );
		}
	}

	public String valueOf( int index )
	{
		return m_values.get( index );
	}

	public String keyOf( int index )
	{
		return m_keys.get( index );
	}

	/** @return the value of the item with that key, null when there is none. */
	public String valueOf( String key )
	{
		int idx = m_keys.indexOf( key );
		return idx < 0 ? null : m_values.get( idx );
	}

	/** Removes the item with that key, if any. */
	public void remove( String key )
	{
		int idx = m_keys.indexOf( key );
		if( idx >= 0 ) {
			m_keys.remove( idx );
			m_values.remove( idx );
		}
	}

	public int count()
	{
		return m_values.size();
	}

	public void setItemSeparator( String separator )
	{
		m_itemSeparator = separator;
	}

	public void setStartDelimiter( String delimiter )
	{
		m_startDelimiter = delimiter;
	}

	public void setEndDelimiter( String delimiter )
	{
		m_endDelimiter = delimiter;
	}

	public void setDropLastSeparator( boolean dropLastSeparator )
	{
		m_dropLastSeparator = dropLastSeparator;
	}

	/**
	 * Each value between the delimiters and followed by the separator, the last separator left
	 * out when asked; a null value is written empty.
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		for( int idx = 0; idx < m_values.size(); idx++ ) {
			String value = m_values.get( idx );
			result.append( m_startDelimiter ).append( value == null ? "" : value ).append( m_endDelimiter );
			if( !m_dropLastSeparator || idx < m_values.size() - 1 ) {
				result.append( m_itemSeparator );
			}
		}
		return result.toString();
	}
}
