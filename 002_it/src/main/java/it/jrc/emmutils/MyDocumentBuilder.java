/*
 * Builds and parses DOM documents through one namespace-aware factory shared by all threads and
 * one DocumentBuilder cached per thread, and escapes text for XML output. Every read or change of
 * the factory is synchronized on it. A builder is created on a thread's first getDocBuilder() call
 * and reused after that, so setValidating affects only builders created afterwards.
 */
package it.jrc.emmutils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class MyDocumentBuilder {
	/**
	 * Shared by all threads, so every access is synchronized on it.
	 */
	private static DocumentBuilderFactory documentbuilderfactory;
	static {
		documentbuilderfactory = DocumentBuilderFactory.newInstance();
		documentbuilderfactory.setIgnoringElementContentWhitespace(true);
		documentbuilderfactory.setNamespaceAware(true);
		// do not resolve external entities while parsing
		try {
			documentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentbuilderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
	}
	
	/**
	 * DocumentBuilder is not guaranteed thread-safe, so each thread keeps its own.
	 */
	private static final ThreadLocal<DocumentBuilder> threadDocBuilder = new ThreadLocal<DocumentBuilder>();
	
	public static String normalizeXMLString(String input,boolean isAttValue){
		// Null gives an empty string; for example 'a<b' with isAttValue false gives 'a&lt;b'.
		int len=input!=null?input.length():0;
		StringBuilder ret=new StringBuilder(len);
		for(int i=0;i<len;i++){
			ret.append(normalizeXMLChar(input.substring(i,i+1),isAttValue));
		}
		return ret.toString();
	}
	
	private static String normalizeXMLChar(String c,boolean isAttValue){
		switch(c.charAt(0)){
		case '<':
			return "&lt;";
		case '>':
			return "&gt;";
		case '&':
			return "&amp;";
		// Double quotes are escaped only for attribute values, where they could end a quoted
		// value.
		case '"':
			if(isAttValue){
				return "&quot;";
			} else {
				return "\"";
			}
		// CR and LF become character references so they survive attribute-value normalization.
		case '\r':
			return "&#xD;";
		case '\n':
			return "&#xA;";
		default:
			return c;
		}
	}
	
	public static void setValidating(boolean validating) {
		synchronized(documentbuilderfactory) {
			documentbuilderfactory.setValidating(validating);
			// Keeps whitespace-ignoring on whenever validation is on.
			if (documentbuilderfactory.isValidating() && !documentbuilderfactory.isIgnoringElementContentWhitespace()) {
				documentbuilderfactory.setIgnoringElementContentWhitespace(true);
			}
		}
	}
	public static boolean isValidating() {
		synchronized(documentbuilderfactory) {
			return documentbuilderfactory.isValidating();
		}
	}
	public static boolean isIgnoringElementContentWhitespace() {
		synchronized(documentbuilderfactory) {
			return documentbuilderfactory.isIgnoringElementContentWhitespace();
		}
	}	
	
	public static DocumentBuilder getDocBuilder(){
		DocumentBuilder docBuilder=threadDocBuilder.get();
		// If the factory throws, null is stored and returned, and the next call on this thread
		// tries again.
		if(docBuilder==null){
			synchronized(documentbuilderfactory){
				try{
					docBuilder=documentbuilderfactory.newDocumentBuilder();
				} catch (ParserConfigurationException e) {
				}
			}
			threadDocBuilder.set(docBuilder);
		}
		return docBuilder;
	}
	
	public static Document newDocument(){
		return getDocBuilder().newDocument();
	}
	
	public static Document newDocument(String rootElement) {
		Document doc = newDocument();
		doc.appendChild(doc.createElement(rootElement));
		return doc;
	}
	
	public static Document parse(File xmlFile) throws SAXException,IOException {
		return getDocBuilder().parse(xmlFile);
	}
	
	public static Document parse(String xmlFileName) throws SAXException,IOException {
		return getDocBuilder().parse(xmlFileName);
	}
	
	public static Document parse(InputStream stream) throws SAXException,IOException {
		return getDocBuilder().parse(stream);
	}
	
	// Metodo per trasformare un set di String in Document.
	// Prende come valori la radice del Document e il nome di ogni elemento del Document
	// Restituisce il Document creato
	// N.B. Il nome dell'elemento deve essere lo stesso per ogni elemento che va aggiunto al Document,
	// se e' necessario un nome diverso allora va modificato il ciclo for.
	public static Document setToDocument(String strBase, String strElement, Set<String> set) 
	{
		DocumentBuilder docBuilder=getDocBuilder();
		Document doc= docBuilder.newDocument();
		Element root=doc.createElement(strBase);
		doc.appendChild(root);
		// Elements follow the set's iteration order.
		for(String s: set)
		{
			Element el= doc.createElement(strElement);
			el.setTextContent(s);
			root.appendChild(el);
		}
		return doc;
	}
}
