// Stands in for the integration server's API so that these services run here.
package com.wm.util.coder;

import com.wm.util.Values;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Values tree as XML: root <Values>; <value name="k">text</value>, <record name="k">...</record>,
 * <array name="k"> of unnamed <record> or <value> items. A repeated key is written once, with its
 * first value; null values are left out.
 */
public class XMLCoder extends Coder {
	public void encode(OutputStream out, Values v) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n");
		for (String k : new LinkedHashSet<>(Collections.list(v.keys()))) write(sb, k, v.get(k));
		out.write(sb.append("</Values>\n").toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static void write(StringBuilder sb, String name, Object o) {
		if (o == null) return;
		String n = name == null ? "" : " name=\"" + esc(name, true) + "\"";
		if (o instanceof Values v) {
			sb.append("<record").append(n).append(">\n");
			for (String k : new LinkedHashSet<>(Collections.list(v.keys()))) write(sb, k, v.get(k));
			sb.append("</record>\n");
		} else if (o instanceof Object[] a) {
			sb.append("<array").append(n).append(">\n");
			for (Object x : a) write(sb, null, x);
			sb.append("</array>\n");
		} else {
			sb.append("<value").append(n).append('>').append(esc(o.toString(), false)).append("</value>\n");
		}
	}

	/** Escapes text for element content, or for an attribute value when attr is true. */
	public static String esc(String s, boolean attr) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&' -> b.append("&amp;");
				case '<' -> b.append("&lt;");
				case '>' -> b.append("&gt;");
				case '"' -> b.append(attr ? "&quot;" : "\"");
				case '\r' -> b.append("&#13;");
				case '\n' -> b.append(attr ? "&#10;" : "\n");
				case '\t' -> b.append(attr ? "&#9;" : "\t");
				default -> b.append(c);
			}
		}
		return b.toString();
	}

	public Values decode(InputStream in) throws IOException {
		try {
			return record(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Values record(Element e) {
		Values v = new Values();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			Object o = c instanceof Element ce ? item(ce) : null;
			if (o != null) v.put(((Element) c).getAttribute("name"), o);
		}
		return v;
	}

	private static Object item(Element e) {
		switch (e.getTagName()) {
			case "value":
				return e.getTextContent();
			case "record":
				return record(e);
			case "array":
				ArrayList<Object> l = new ArrayList<>();
				for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
					Object o = c instanceof Element ce ? item(ce) : null;
					if (o != null) l.add(o);
				}
				if (!l.isEmpty() && l.stream().allMatch(x -> x instanceof String)) return l.toArray(new String[0]);
				return l.stream().filter(x -> x instanceof Values).toArray(Values[]::new);
			default:
				return null;
		}
	}
}
