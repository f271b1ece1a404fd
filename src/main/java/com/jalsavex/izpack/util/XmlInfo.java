/*
 * Parses a web.xml and then checks for, or appends, a Jersey servlet and its mapping in the parsed
 * DOM. hasJerseyRestService reads the servlets' init-params. appendJerseyRestService builds the
 * servlet and servlet-mapping elements in the root's namespace and inserts each one after the last
 * element of its own name. Changes stay in the DOM that getDom returns; nothing here writes the
 * file.
 */
package com.jalsavex.izpack.util;

import java.io.File;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds a parsed web.xml and finds or adds its Jersey REST service.
 */
public class XmlInfo {

	private static final String	JERSEY_PACKAGES	= "com.sun.jersey.config.property.packages";

	private Document	dom;

	public XmlInfo(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External general and parameter entities are turned off, so the parser reads no file or
		// URL named in the document.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Namespace awareness gives the root a namespace URI for createElement; without it that
		// URI would be null.
		factory.setNamespaceAware(true);
		dom = factory.newDocumentBuilder().parse(file);
	}

	public Document getDom() {
		return dom;
	}

	/**
	 * True when a servlet scans packageName for resources. The parameter may list several packages,
	 * separated by ";" or ",".
	 */
	public boolean hasJerseyRestService(String packageName) {
		NodeList initParams = dom.getElementsByTagName("init-param");
		// The split around ";" or "," and any spaces turns "com.x; com.jalsavex.auth.rest" into
		// two names, and either one matches exactly.
		for (int i = 0; i < initParams.getLength(); i++) {
			Element initParam = (Element) initParams.item(i);
			// getText takes the first element of that name below this init-param; a missing one
			// gives "" and never matches.
			if (initParam.getParentNode().getNodeName().equals("servlet") && getText(initParam, "param-name").equals(JERSEY_PACKAGES)
					&& Arrays.asList(getText(initParam, "param-value").split("\\s*[;,]\\s*")).contains(packageName)) {
				return true;
			}
		}
		return false;
	}

	public void appendJerseyRestService(String packageName, String urlPattern) {
		Element servlet = createElement("servlet", null);
		servlet.appendChild(createElement("servlet-name", packageName));
		servlet.appendChild(createElement("servlet-class", "com.sun.jersey.spi.container.servlet.ServletContainer"));
		Element initParam = createElement("init-param", null);
		initParam.appendChild(createElement("param-name", JERSEY_PACKAGES));
		initParam.appendChild(createElement("param-value", packageName));
		servlet.appendChild(initParam);
		Element servletMapping = createElement("servlet-mapping", null);
		servletMapping.appendChild(createElement("servlet-name", packageName));
		servletMapping.appendChild(createElement("url-pattern", urlPattern));
		// The new servlet joins the existing servlets, and the mapping follows the last
		// servlet-mapping, ahead of later elements such as welcome-file-list.
		insertAfterLast(servlet);
		insertAfterLast(servletMapping);
	}

	private String getText(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		return (nodes.getLength() > 0) ? nodes.item(0).getTextContent().trim() : "";
	}

	// In web-app's namespace, so that the written file carries no xmlns="".
	private Element createElement(String name, String text) {
		Element element = dom.createElementNS(dom.getDocumentElement().getNamespaceURI(), name);
		if (text != null) {
			element.setTextContent(text);
		}
		return element;
	}

	// After the last element of the same name, else at the end of web-app.
	private void insertAfterLast(Element element) {
		Element webApp = dom.getDocumentElement();
		NodeList sameElements = webApp.getElementsByTagName(element.getTagName());
		// The next sibling is null when the last match is the final child, and insertBefore with
		// null appends, just as it does when there is no match.
		Node next = (sameElements.getLength() > 0) ? sameElements.item(sameElements.getLength() - 1).getNextSibling() : null;
		webApp.insertBefore(element, next);
	}
}
