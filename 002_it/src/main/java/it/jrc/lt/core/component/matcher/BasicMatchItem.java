package it.jrc.lt.core.component.matcher;

import it.jrc.lt.core.textitem.TextItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to represent a generic match used in the matcher. 
 */
public final class BasicMatchItem extends TextItem
{
	/** The list of attributes, stored as consecutive key/value pairs. */
	private List<String> _attributes=null;

	/**
	 * Instantiates a new item without attributes.
	 */
	public BasicMatchItem()
	{
	}

	/**
	 * Instantiates a new item.
	 * Internally, initialize the list of attributes from a list containing the attributes.
	 * 
	 * @param start						the start index
	 * @param end						the end index
	 * @param attributes				the list of attributes
	 */
	public BasicMatchItem(int start, int end, List<String> attributes)
	{
		this();
		setStart(start);
		setEnd(end);
		setAttributes(attributes);
	}


	/**
	 * Retrieve the attributes list.
	 * 
	 * @return							the attributes list
	 */
	public List<String> getAttributes()
	{
		return _attributes;
	}

	/**
	 * Set the attributes list.
	 * 
	 * @param attributes				the attributes list
	 */
	public void setAttributes(List<String> attributes)
	{
		_attributes=attributes;
	}
	
	/**
	 * Return the attribute value for a specific attribute key (the first occurrency).
	 * 
	 * @param key						the attribute key
	 * @return							the attribute value or null if attribute key not found
	 */
	public String getAttributeValue(String key)
	{
		String result=null;
		// Only whole key/value pairs are scanned; with an odd-sized list the trailing key is never
		// matched. A null list yields null; a null key throws here.
		for(int i=0;_attributes!=null && i<_attributes.size()/2;i++)
		{
			if (key.equals(_attributes.get(2*i)))
			{
				result=_attributes.get(2*i+1);
				break;
			}
		}
		return result;
	}
	
	/**
	 * Add a new attribute at the end of the attributes list (no attribute presence check is done).
	 * 
	 * @param key						the attribute key
	 * @param value						the attribute value
	 */
	public void addAttribute(String key, String value)
	{
		// Creates the list when the item was built with the no-argument constructor; the key
		// is appended even if already present, so getAttributeValue keeps returning the first
		// value.
		if (_attributes==null)
			_attributes=new ArrayList<String>();
		_attributes.add(key);
		_attributes.add(value);
	}
	
	/**
	 * Return the item string representation.
	 * 
	 * @return							the item string representation
	 */
	public String toString()
	{
		// Attributes are left out, so two items over the same span print alike.
		return "["+getStart()+","+getEnd()+"]";
	}
	
}
