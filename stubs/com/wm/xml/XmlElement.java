// Stands in for the integration server's API so that these services run here.
package com.wm.xml;

import com.wm.util.List;
import java.io.StringWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A DOM node (document or element) as the parser hands it out. */
public class XmlElement {
	private final Node node;

	XmlElement(Node node) {
		this.node = node;
	}

	/** Child elements only. */
	public List getChildren() {
		List l = new List();
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) l.add(new XmlElement(c));
		}
		return l;
	}

	/** The element itself serves as its close tag: getName() gives the element's name. */
	public XmlElement getCloseTag() {
		return this;
	}

	public String getName() {
		return node.getNodeName();
	}

	/** The element's own XML text, without an XML declaration. */
	public String getSource() {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
