// Stand-in for the iSchool DSA framework (not to be had): DOM helpers.
package ischool.dsa.utility;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlUtil {
	/** 新文件的根元素。 */
	public static Element createElement(String name) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			return (Element) doc.appendChild(doc.createElement(name));
		} catch (Exception ex) {
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}

	/** 相對於 element 的 XPath 所選的第一個元素，沒有時傳回 null。 */
	public static Element selectElement(Element element, String path) {
		List<Element> list = selectElements(element, path);
		return list.isEmpty() ? null : list.get(0);
	}

	/** 相對於 element 的 XPath 所選的元素。 */
	public static List<Element> selectElements(Element element, String path) {
		try {
			NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, element, XPathConstants.NODESET);
			List<Element> list = new ArrayList<Element>();
			for (int i = 0; i < nodes.getLength(); i++) {
				list.add((Element) nodes.item(i));
			}
			return list;
		} catch (XPathExpressionException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	public static Element addElement(Element parent, String name) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
	}

	public static Element addElement(Element parent, String name, String text) {
		Element element = addElement(parent, name);
		element.setTextContent(text);
		return element;
	}

	public static Element addCDATASection(Element parent, String name, String text) {
		Element element = addElement(parent, name);
		element.appendChild(parent.getOwnerDocument().createCDATASection(text));
		return element;
	}
}
