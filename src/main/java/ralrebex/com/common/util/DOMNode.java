/*
 * Evaluates an XPath expression against a DOM node and returns the matching node set; a new
 * factory and XPath object are created on every call.
 */
package ralrebex.com.common.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

public class DOMNode {
	public static NodeList getNodes(org.w3c.dom.Node parent, String xpath) throws XPathExpressionException {
		XPathFactory xFactory = XPathFactory.newInstance();
		XPath xp = xFactory.newXPath();
		return (NodeList) xp.compile(xpath).evaluate(parent, XPathConstants.NODESET);
	}
}
