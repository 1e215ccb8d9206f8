/*
 * Tests XmlBuilderUtil, which opens a document from a file or from a string and returns 1 on
 * success and 0 on failure. Both sources are then queried the same way: XPath for node sets and
 * single nodes, tag names for first-match text, XPath for attribute text, and match counts. With
 * no document open, text lookups give "" and counts give -1.
 */
package com.dorvinix.printerlib.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class XmlBuilderUtilTest {
	static final String DOC = "<shop><item id=\"1\"><name>Pen</name></item>"
			+ "<item id=\"2\"><name>Ink</name><price>3</price></item></shop>";

	@Test
	public void documentIsQueriedByPath() throws Exception {
		File file = File.createTempFile("shop", ".xml");
		Files.write(file.toPath(), DOC.getBytes("utf-8"));
		XmlBuilderUtil fromFile = new XmlBuilderUtil();
		assertEquals(1, fromFile.OpenXmlFrmFile(file.getPath()));
		XmlBuilderUtil fromStr = new XmlBuilderUtil();
		assertEquals(1, fromStr.OpenXmlFrmStr(DOC));

		for (XmlBuilderUtil xml : new XmlBuilderUtil[] { fromFile, fromStr }) {
			assertEquals(2, xml.GetNodeSet("//item").getLength());
			assertEquals("Ink", xml.GetNodeNode("/shop/item[@id='2']/name").getTextContent());
			// A tag name matches its first element in document order, so "name" gives Pen from
			// item 1, and "price", which only item 2 has, gives 3.
			assertEquals("Pen", xml.GetXmlNodeText("name"));
			assertEquals("3", xml.GetXmlNodeText("price"));
			// GetXmlNodeTextEx takes an XPath, so it can reach attribute values as well.
			assertEquals("2", xml.GetXmlNodeTextEx("/shop/item[2]/@id"));
			assertEquals(2, xml.GetXmlNodeSetCount("//name"));
			assertEquals(0, xml.GetXmlNodeSetCount("//color"));
		}
	}

	@Test
	public void badInputOpensNothing() {
		XmlBuilderUtil xml = new XmlBuilderUtil();
		// The unclosed item element makes the string fail to parse.
		assertEquals(0, xml.OpenXmlFrmStr("<shop><item></shop>"));
		assertEquals(0, xml.OpenXmlFrmFile("/nonexistent/shop.xml"));
		// After both opens fail, no document is loaded, so text lookups give "" and counts give
		// -1, unlike the 0 of an open document with no match.
		assertEquals("", xml.GetXmlNodeText("name"));
		assertEquals(-1, xml.GetXmlNodeSetCount("//name"));
	}
}
