// Stands in for the integration server's API so that these services run here.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.net.HttpHeader;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Runs services in this JVM: the pub.web and wm.queue.runtime built-ins, else a public static
 * method Values name(Values) on the class named by the folder or by its last dot segment.
 */
public class Service {
	private static final ThreadLocal<HttpHeader> HEADER = new ThreadLocal<>();
	private static final Pattern DECL = Pattern.compile("^\\uFEFF?\\s*<\\?xml\\b.*?\\?>", Pattern.DOTALL);
	private static final Pattern VERSION = Pattern.compile("version\\s*=\\s*[\"']([^\"']*)[\"']");

	public static String getPackageName(Object ignored) {
		// In this stub the argument is ignored and the name comes from a system property,
		// defaulting to mxIntegration. The server instead looks up the package that the service
		// belongs to.
		return System.getProperty("wm.package", "mxIntegration");
	}

	/** The response header of the HTTP request this thread serves, or null. */
	public static HttpHeader getHttpResponseHeader(Values pipeline) {
		return HEADER.get();
	}

	/** Set by the Server for the request this thread serves; null clears it. */
	static void setHttpResponseHeader(HttpHeader h) {
		if (h == null) HEADER.remove();
		else HEADER.set(h);
	}

	public static IData doInvoke(String folder, String service, IData pipeline) throws Exception {
		return doInvoke(folder, service, (Values) pipeline);
	}

	public static Values doInvoke(String folder, String service, Values pipeline) throws Exception {
		switch (folder + ":" + service) {
			case "pub.web:stringToDocument":
				return stringToDocument(pipeline);
			case "pub.web:documentToRecord":
				return documentToRecord(pipeline);
			case "pub.web:recordToDocument":
				return recordToDocument(pipeline);
			// Here commit and closeConnection do nothing and return the pipeline unchanged. The
			// server's queue services actually commit and close.
			case "wm.queue.runtime:commit", "wm.queue.runtime:closeConnection":
				return pipeline;
		}
		Class<?> c;
		try {
			// The stub finds services by Java reflection on class names rather than through the
			// server's namespace. Any public static method Values name(Values) on a loadable class
			// can therefore be invoked.
			c = Class.forName(folder);
		} catch (ClassNotFoundException e) {
			try {
				c = Class.forName(folder.substring(folder.lastIndexOf('.') + 1));
			} catch (ClassNotFoundException e2) {
				throw new UnknownServiceException("Unknown service " + folder + ":" + service);
			}
		}
		Method m;
		try {
			m = c.getMethod(service, Values.class);
		} catch (NoSuchMethodException e) {
			throw new UnknownServiceException("Unknown service " + folder + ":" + service);
		}
		if (!Modifier.isStatic(m.getModifiers()) || m.getReturnType() != Values.class) {
			throw new UnknownServiceException("Unknown service " + folder + ":" + service);
		}
		try {
			return (Values) m.invoke(null, pipeline);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error err) throw err;
			throw (Exception) e.getCause();
		}
	}

	/** xmldata (one or more root elements, optional XML declaration) to node, a DOM document. */
	private static Values stringToDocument(Values p) throws Exception {
		String s = p.getString("xmldata");
		if (s == null) throw new ServiceException("stringToDocument: no xmldata");
		String version = null;
		Matcher m = DECL.matcher(s);
		if (m.find()) {
			Matcher v = VERSION.matcher(m.group());
			version = v.find() ? v.group(1) : null;
			s = s.substring(m.end());
		}
		String xml = "<fragment-root>" + s + "</fragment-root>";
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		d.setUserData("version", version, null);
		p.put("node", d);
		return p;
	}

	/** node to boundNode: "@version" first when declared, then each root element by name. */
	private static Values documentToRecord(Values p) {
		Document d = (Document) p.get("node");
		Values v = new Values();
		if (d.getUserData("version") != null) v.put("@version", d.getUserData("version"));
		fill(v, d.getDocumentElement());
		p.put("boundNode", v);
		return p;
	}

	private static void fill(Values v, Element e) {
		NamedNodeMap at = e.getAttributes();
		for (int i = 0; i < at.getLength(); i++) v.put("@" + at.item(i).getNodeName(), at.item(i).getNodeValue());
		LinkedHashMap<String, ArrayList<Object>> groups = new LinkedHashMap<>();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element ce) groups.computeIfAbsent(ce.getTagName(), k -> new ArrayList<>()).add(convert(ce));
		}
		groups.forEach((name, l) -> {
			if (l.size() == 1) v.put(name, l.get(0));
			else if (l.stream().allMatch(x -> x instanceof String)) v.put(name, l.toArray(new String[0]));
			else v.put(name, l.stream().map(x -> x instanceof Values w ? w : new Values()).toArray(Values[]::new));
		});
	}

	private static Object convert(Element e) {
		boolean children = false;
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) children |= c instanceof Element;
		if (!children && !e.hasAttributes()) return e.getTextContent();
		Values v = new Values();
		fill(v, e);
		return v;
	}

	/** boundNode to xmldata: its keys become the root element(s); no declaration, no whitespace. */
	private static Values recordToDocument(Values p) {
		Values b = p.getValues("boundNode");
		StringBuilder sb = new StringBuilder();
		for (String k : keys(b)) {
			if (!k.startsWith("@")) write(sb, k, b.get(k));
		}
		p.put("xmldata", sb.toString());
		return p;
	}

	private static void write(StringBuilder sb, String name, Object o) {
		if (o == null) return;
		if (o instanceof Object[] a) {
			for (Object x : a) write(sb, name, x);
			return;
		}
		sb.append('<').append(name);
		if (o instanceof Values v) {
			for (String k : keys(v)) {
				if (k.startsWith("@") && v.get(k) != null) sb.append(' ').append(k.substring(1)).append("=\"").append(XMLCoder.esc(v.get(k).toString(), true)).append('"');
			}
			sb.append('>');
			for (String k : keys(v)) {
				if (!k.startsWith("@")) write(sb, k, v.get(k));
			}
		} else {
			sb.append('>').append(XMLCoder.esc(o.toString(), false));
		}
		sb.append("</").append(name).append('>');
	}

	private static LinkedHashSet<String> keys(Values v) {
		return new LinkedHashSet<>(Collections.list(v.keys()));
	}
}
