/*
 * Holds one parsed XML document and answers XPath queries against it. One of the two Open methods
 * must succeed first: each parses from a file path or a string with external entities turned off
 * where the parser allows. Each stores the result in xmlDoc only on success. Every query compiles
 * its expression afresh and reports a missing document or a bad expression with a sentinel (null,
 * an empty string or -1) rather than throwing.
 */
package com.dorvinix.printerlib.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlBuilderUtil {
	/**
	 * Null until an Open method succeeds; a failed Open keeps any document loaded earlier.
	 */
	private Document xmlDoc = null;

	// Turn off external entity resolution where the parser supports it
	private static void disableExternalEntities(DocumentBuilderFactory domFactory) {
		// Each feature is set in its own try, so a parser that rejects the first one still gets
		// the second; a rejection is only logged.
		try {
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 1 after storing the parsed document and 0 if the file cannot be opened or parsed.
	 * Because parsing is namespace-aware, unprefixed XPath names later match only elements in no
	 * namespace.
	 */
	public int OpenXmlFrmFile(String xml_file_name) {
		Document doc = null;
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		disableExternalEntities(domFactory);
		FileInputStream FileStream = null;
	
		try {
			FileStream = new FileInputStream(xml_file_name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (FileStream == null)
			return 0;
		try {
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			doc = builder.parse(FileStream);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The stream is closed whether parsing succeeded or not.
		try {
			FileStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (doc == null)
			return 0;

		xmlDoc = doc;
		return 1;
	}

	public int OpenXmlFrmStr(String surXmlStr) {
		String xmlStr = null;
		Document doc = null;
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		disableExternalEntities(domFactory);

		try {
			// The string is turned into bytes with the platform default charset and decoded back
			// as UTF-8. On a UTF-8 platform this leaves the text unchanged.
			xmlStr = new String(surXmlStr.getBytes(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		StringReader sr = new StringReader(xmlStr);
		InputSource is = new InputSource(sr);

		try {
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			doc = builder.parse(is);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		sr.close();

		if (doc == null)
			return 0;

		xmlDoc = doc;
		return 1;
	}
	
	/**
	 * Returns every matching node, or null when no document is loaded or the expression fails to
	 * compile or evaluate.
	 */
	public NodeList GetNodeSet(String XpathStr){
		NodeList node;
		if(xmlDoc == null)
			return null;
		
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		Object result = null;

		try {
			XPathExpression expr = xpath.compile(XpathStr);
			result = expr.evaluate(xmlDoc, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		node = (NodeList) result;
		
		return node;
	}

    /**
     * Returns the first match in document order, or null if nothing matches, no document is loaded
     * or the expression is invalid.
     */
    public Node GetNodeNode(String XpathStr){
         Node node;
        if(xmlDoc == null)
            return null;

        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        Object result = null;

        try {
            XPathExpression expr = xpath.compile(XpathStr);
            result = expr.evaluate(xmlDoc, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        node = (Node) result;

        return node;
    }
	
	public String GetXmlNodeText(String xmlNodeName){
		
		if(xmlDoc == null)
			return "";	
	
		// The name becomes a descendant search, e.g. "ip" gives "//ip/text()". Evaluated as a
		// string, this yields the first matching text node in document order, or "" when nothing
		// matches.
		String XpathStr = new StringBuilder("//").append(xmlNodeName).append("/text()").toString();
		
		XPathFactory factory = XPathFactory.newInstance(); 
		XPath xpath = factory.newXPath(); 
		String result = "";

		try {
			XPathExpression expr = xpath.compile(XpathStr);
			result = (String) expr.evaluate(xmlDoc, XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		
		return result;	
	}
	
	/**
	 * Same as GetXmlNodeText but takes a complete XPath expression and returns its string value.
	 */
	public String GetXmlNodeTextEx(String XpathStr){
		if(xmlDoc == null)
			return "";		
		XPathFactory factory = XPathFactory.newInstance(); 
		XPath xpath = factory.newXPath(); 
		String result = "";

		try {
			XPathExpression expr = xpath.compile(XpathStr);
			result = (String) expr.evaluate(xmlDoc, XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return result;	
	}

    /**
     * Returns the match count, 0 when nothing matches, and -1 when no document is loaded or the
     * expression fails, so callers can tell failure from an empty result.
     */
    public int GetXmlNodeSetCount(String XpathStr){
        int result;
        if(xmlDoc == null)
            return -1;

        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        NodeList nodelist = null;

        try {
            XPathExpression expr = xpath.compile(XpathStr);
            nodelist = (NodeList)expr.evaluate(xmlDoc, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            return -1;
        }

        result = nodelist.getLength();
        return result;
    }
}
