package it.jrc.emmutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/*
 *+------------------------------------------------------------------------------------+
 *!!! NOT THREAD SAFE !!!
 *+------------------------------------------------------------------------------------+ 
 */
public class Template {
    private static final boolean DEBUG = false;
    private class TextNode {
    	String text;
    	TextNode next;
    }
    
    /**
     * start and insert are nodes of the enclosing chain. Copies of the body are linked after
     * insert, and insert moves to the end of the newest copy, so copies appear in call order. list
     * heads the body, which stays outside the output chain and only serves as the master for
     * copying.
     */
    private class MacroNode {
    	String name;
    	TextNode start;
    	TextNode insert;
    	TextNode list;
    	ArrayList<TextNode> params;
    }
    
	/**
	 * head starts the chain that toString walks, and tail receives the next run of text. A <$name>
	 * tag turns the current tail into that parameter's slot and starts a fresh node after it.
	 */
	private TextNode head;
	private TextNode tail;

	private HashMap<String, Vector<TextNode>> paramNodes;
	private HashMap<String, Vector<MacroNode>> macroNodes;
	private Stack<MacroNode> macroStack;

	public Template() {
		super();
		this.paramNodes = new HashMap<String, Vector<TextNode>>();
		this.macroNodes = new HashMap<String, Vector<MacroNode>>();
		this.macroStack = new Stack<MacroNode>();
	}
	
	/**
	 * This is a live view of the macro names, so it changes if a later parse adds names.
	 */
	public Set<String> getMacroNames() {
		return this.macroNodes.keySet();
	}
	
	public void parse(final File f) throws Exception {
		parse(f, "utf-8");
	}
	
	public void parse(final File f, final String encoding) throws Exception{
		InputStreamReader reader = new InputStreamReader(new FileInputStream(f), encoding);
		parse(reader);
		reader.close();
	}

	public void parse(final Reader reader) throws Exception {
		int c = reader.read();

		//---------------------- build node list
		StringBuilder sb = new StringBuilder(1024);
		int state = 0;

		head = new TextNode();
		tail = head;

		String macroName = null;

		// Reading stops at the end of input and also at the first '\0' character.
		while (c > 0)
		{
			switch(state)
			{
			case 0: //in text
				if (c == '<')
					state = 1;// xml tag start
				else
					sb.append((char)c);
				break;
				
			case 1: // inside tag start
				if (c == '$') // param start
				{
					if (sb.length() > 0) // add text so far to tail
					{
						tail.text = sb.toString();
						TextNode n = new TextNode();
						tail.next = n; //new tail - lock out choice for existing tails
						tail = n;
						sb.setLength(0); // clear buffer
					}
					state = 3; // continue param
					break;
				}
				else if (c == '^') // macro
				{
					// No new node is made here: if this tag opens a macro, this node becomes its
					// start, and the body begins in a separate node.
					if (sb.length() > 0) // add text so far to tail
					{
						tail.text = sb.toString();
						sb.setLength(0); // clear buffer
					}
					state = 4; // continue macro
					break;
				}
				else
				{
					// A '<' followed by any other character is plain text, so both characters are
					// kept.
					sb.append('<');
					sb.append((char)c); // not a control char - switch back to text
					state = 0;
				}
				break;
				
			case 3:  //in param
				if (c == '>')// end tag - end of parameter
				{
					String paramName = sb.toString(); //get param name
					//record tail node under name
					Vector<TextNode> nodes = paramNodes.get(paramName);
					if (nodes == null)
					{
						nodes = new Vector<TextNode>();
						paramNodes.put(paramName, nodes);
					}
					nodes.add(tail);
					// A parameter inside an open macro is also recorded on the innermost open
					// macro, so clearParameters(macroName) can reset it.
					if (!this.macroStack.empty()) {
						MacroNode currentMacro = this.macroStack.peek();
						if (currentMacro.params == null) {
							currentMacro.params = new ArrayList<TextNode>();
						}
						currentMacro.params.add(tail);
					}
					TextNode n = new TextNode();
					tail.next = n; //new tail - lock out choice for existing tails
					tail = n;
					sb.setLength(0); // clear buffer
					state = 0;//switch back to text
				}
				else
					sb.append((char)c); //add param name character
				break;
				
			// A '>' right after '^' is the closing tag <^>; any other character starts a macro
			// name.
			case 4:  //in macro end
				if (c == '>')// end tag - end of macro
				{
					MacroNode macro = macroStack.pop(); // get macro from stack
					if (sb.length() > 0) // add text so far to tail
					{
						tail.text = sb.toString();
					}
					TextNode n = new TextNode();
					//add node to insert point of macro
					macro.insert.next = n; //new tail - lock out choice for existing tails
					tail = n;
					
					sb.setLength(0); // clear buffer
					state = 0;//switch back to text
				}
				else
				{
					sb.append((char)c);
					state = 5; // in macro name
				}
				break;

			case 5:  //in macro name
				if (c == '>') //end on name
				{
					macroName = sb.toString(); //get macro name
					MacroNode macro = new MacroNode();
					macro.name = macroName;
					macroStack.push(macro);

					//record branch node under name
					Vector<MacroNode> nodes = macroNodes.get(macroName);
					if (nodes == null)
					{
						nodes = new Vector<MacroNode>();
						macroNodes.put(macroName, nodes);
					}
					nodes.add(macro);
					
					//only new branches can get new nodes branch points - lock out other choices
					macro.insert = tail;
					macro.start = tail;
					TextNode n = new TextNode();
					macro.list = n;
					tail = n;

					sb.setLength(0); // clear buffer
					state = 0;//switch back to text
				}
				else
				{
					sb.append((char)c);
				}
				break;
			}
			
			c = reader.read(); //get next
		}

		// Text after the last tag, or the collected name of an unterminated tag, goes into the
		// final node.
		tail.text = sb.toString();
	}

	public int setParameter(final String name, final String value) {
		int nDone = 0;
		Vector<TextNode> nodes = paramNodes.get(name);
		if (nodes != null)
		{
			for (int i = 0; i < nodes.size(); i++)
			{
				TextNode node = nodes.get(i);
				node.text = value;
				nDone++;
			}
		}
		return nDone;
	}
	
	public int expandMacro(final String name, final Vector<String> values) {
		int nDone = 0;
		for (int i = 0; i < values.size(); i++) {
			nDone += expandMacro(name, values.get(i));
		}
		return nDone;
	}

	public int expandMacro(final String name, final String value) {
		int nDone = 0;
		Vector<MacroNode> nodes = macroNodes.get(name);
		if (nodes != null)
		{
			for (MacroNode macro : nodes) 
			{
				// A parameter named like the macro gets value before the body is copied, so each
				// copy keeps the values set at this moment. Later setParameter calls change only
				// the master body and future copies.
				setParameter(name, value);
				TextNode next = macro.insert.next;
				TextNode copy = macro.list;

				//clone list
				TextNode list = new TextNode();
				list.text = copy.text;
				macro.insert.next = list;
				copy = copy.next;
				
				while (copy != null)
				{
					TextNode node = new TextNode();
					list.next = node;
					list = list.next;
					list.text = copy.text;
					copy = copy.next;
				}

				list.next = next;
				macro.insert = list;
				nDone++;
			}
		}
		return nDone;
	}

	public int expandMacro(final String name) {
		return expandMacro(name, "");
	}
	
	/**
	 * Slots set to null print nothing in toString.
	 */
	public void clearParameters() {
		for (String param: this.paramNodes.keySet()) {
			final Vector<TextNode> v = this.paramNodes.get(param);
			for (int i = 0; i < v.size(); i++) {
				TextNode node = v.get(i);
				node.text = null;
			}
		}
	}
	
	public void clearParameters(final String macroName) {
		final Vector<MacroNode> nodes = this.macroNodes.get(macroName);
		if (nodes != null) {
			for (MacroNode macro : nodes) {
				if (macro != null && macro.params != null) {
					for (TextNode node : macro.params) {
						node.text = null;
					}
				}
			}
		}
	}
	
	public void clearMacro(final String name) {
		final Vector<MacroNode> nodes = this.macroNodes.get(name);
		if (nodes != null) {
			for (MacroNode macro : nodes) {
				if (macro == null) 
						break;
				TextNode next;
				TextNode copy = macro.start;
				// Walks from start to the node whose next is insert.next, the end of the newest
				// copy. Relinking start past it drops every copy and restores the state before any
				// expandMacro call.
				while (copy.next != macro.insert.next) {
					next = copy.next;
					copy = next;
				}
				macro.insert = macro.start;
				macro.start.next = copy.next;
			}
		}
	}
	
	public void clearMacros() {
		for (final String name: this.macroNodes.keySet()) {
			clearMacro(name);
		}
	}


	public String toString() {
		StringBuilder myText = new StringBuilder(2048);
		TextNode node = head;
		while (node.next != null) {
			if (node.text != null) {
				myText.append(node.text);
			}
			node = node.next;
		}
		if (node.text != null) {
			myText.append(node.text);
		}
		return myText.toString();
	}
	

	public static void main(String[] args) throws Exception{
		File f = new File(args[0]);
		Template template = new Template();
		template.parse(f);
		template.clearMacros();
		template.clearParameters();
		
		Set<String> names = template.getMacroNames();
		for (String name : names) {
			System.out.println(name);
		}
		System.out.println(template.toString());
		System.out.println(template.toString());
	}

}
