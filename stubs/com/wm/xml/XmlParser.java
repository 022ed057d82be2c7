// Stands in for the integration server's API so that these services run here.
package com.wm.xml;

import java.io.IOException;
import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;

/** Parses a whole XML document with the JDK's DOM parser. */
public class XmlParser {
	private final InputStream in;

	public XmlParser(InputStream in) {
		this.in = in;
	}

	/** Returns the document node; its children hold the root element. */
	public XmlElement parse() throws IOException {
		try {
			return new XmlElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
