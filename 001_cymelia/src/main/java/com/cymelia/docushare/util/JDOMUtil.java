package com.cymelia.docushare.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * Static helpers for reading, querying and writing JDOM documents.
 * XPath expressions are evaluated by jaxen, through JDOM's XPath.
 */
public class JDOMUtil {

	private JDOMUtil() {
	}

	/**
	 * Parses an XML file.
	 * @param file the file to parse
	 * @return the document
	 */
	public static Document jdomParse(File file) throws JDOMException, IOException {
		return new SAXBuilder().build(file);
	}

	/**
	 * Parses an XML stream.
	 * @param in the stream to parse
	 * @return the document
	 */
	public static Document jdomParse(InputStream in) throws JDOMException, IOException {
		return new SAXBuilder().build(in);
	}

	/**
	 * Parses XML text (not a path).
	 * @param xml the XML text
	 * @return the document
	 */
	public static Document jdomParse(String xml) throws JDOMException, IOException {
		return new SAXBuilder().build(new StringReader(xml));
	}

	/**
	 * @param element an element, or null
	 * @return the child elements of the element, an empty list for null
	 */
	@SuppressWarnings("unchecked")
	public static List<Element> getElementChildren(Element element) {
		if (element == null) {
			return new ArrayList<Element>();
		}
		return new ArrayList<Element>(element.getChildren());
	}

	/**
	 * @param context a document or an element
	 * @param xpath an XPath expression
	 * @return the first element the expression selects, or null
	 */
	public static Element selectElement(Object context, String xpath) throws JDOMException {
		Object node = XPath.newInstance(xpath).selectSingleNode(context);
		return node instanceof Element ? (Element) node : null;
	}

	/**
	 * @param context a document or an element
	 * @param xpath an XPath expression
	 * @return every element the expression selects
	 */
	public static List<Element> selectElements(Object context, String xpath) throws JDOMException {
		List<Element> elements = new ArrayList<Element>();
		for (Object node : XPath.newInstance(xpath).selectNodes(context)) {
			if (node instanceof Element) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	/**
	 * @param document the document
	 * @return the document as XML text
	 */
	public static String jdomToString(Document document) {
		return new XMLOutputter(Format.getPrettyFormat()).outputString(document);
	}

	/**
	 * @param element the element
	 * @return the element as XML text
	 */
	public static String jdomToString(Element element) {
		return new XMLOutputter(Format.getPrettyFormat()).outputString(element);
	}

	/**
	 * Writes a document to a file.
	 * @param document the document
	 * @param path the file's path
	 * @param pretty true to indent the output
	 */
	public static void jdomToFile(Document document, String path, boolean pretty) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			new XMLOutputter(pretty ? Format.getPrettyFormat() : Format.getRawFormat()).output(document, out);
		} finally {
			out.close();
		}
	}
}
