/*
 * Passes the text through StringFunctions.removeWhitespaces and then cuts it at the first
 * occurrence of the delimiter's first character. If that character is absent, the whole processed
 * text is returned; a null or empty argument gives an empty string.
 */
package it.jrc.lt.regexpfs.funop;

import selritor.util.strings.StringFunctions;

public class SubstringToCharAndTrim extends FunctionalOperator
{
	public String getName()
	{
		return "SubstringToCharAndTrim";
	}

	public SubstringToCharAndTrim() {}
	
	public String computeValue(String[] args) 
	{
		if (args == null)
		{
			return "";
		}
		int len = args.length;
		if (args.length != 2)
		{
			return "";
		}
		String text = args[0];
		String delimiter = args[1];
		if (text == null || delimiter == null)
			return "";
		if (text.length() == 0 || delimiter.length() == 0)
			return "";
		String trimmed = StringFunctions.removeWhitespaces(text);
		char myChar = delimiter.charAt(0);
		int index = trimmed.indexOf(myChar);
		if (index == -1)
			return trimmed;
		else
			return (trimmed.substring(0, index));
	}

}
