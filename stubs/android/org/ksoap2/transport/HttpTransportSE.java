// Part of the ksoap2 replacement (stubs/, see README): ksoap2 is not served here.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Replacement for ksoap2's HttpTransportSE (stubs/: ksoap2 is not served here). call() POSTs the
 * envelope as a SOAP 1.1 request and reads the reply's Body into envelope.bodyIn: a Fault throws
 * SoapFault, no server or a cut connection IOException, a reply that is not XML
 * XmlPullParserException.
 */
public class HttpTransportSE {
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private final String url;
	private final int timeout;
	private String xmlVersionTag = "";

	public boolean debug;
	public String requestDump;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void setXmlVersionTag(String tag) {
		xmlVersionTag = tag;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = writeRequest(envelope);
		// Only the request is kept when debug is on; ksoap2 also keeps the reply in responseDump.
		if (debug)
			requestDump = new String(request, "UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null)
				throw new IOException("HTTP " + status);
			try {
				envelope.bodyIn = readBody(in);
			} finally {
				in.close();
			}
			if (status >= 400)
				throw new IOException("HTTP " + status);
		} finally {
			connection.disconnect();
		}
	}

	private byte[] writeRequest(SoapEnvelope envelope) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(xmlVersionTag.getBytes("UTF-8"));
		KXmlSerializer xml = new KXmlSerializer();
		xml.setOutput(bytes, "UTF-8");
		// The envelope's version is never read here, so the request always uses the
		// SoapEnvelope.ENV namespace, whereas ksoap2 writes the SOAP 1.2 envelope namespace for a
		// version 1.2 envelope.
		xml.setPrefix("v", SoapEnvelope.ENV);
		xml.startTag(SoapEnvelope.ENV, "Envelope");
		xml.startTag(SoapEnvelope.ENV, "Header");
		if (envelope.headerOut != null)
			for (Element header : envelope.headerOut)
				header.write(xml);
		xml.endTag(SoapEnvelope.ENV, "Header");
		xml.startTag(SoapEnvelope.ENV, "Body");
		SoapObject body = (SoapObject) envelope.bodyOut;
		boolean dotNet = envelope instanceof SoapSerializationEnvelope && ((SoapSerializationEnvelope) envelope).dotNet;
		String propertyNamespace = dotNet ? body.getNamespace() : "";
		xml.startTag(body.getNamespace(), body.getName());
		for (int i = 0; i < body.getPropertyCount(); i++) {
			xml.startTag(propertyNamespace, body.getPropertyName(i));
			// Each property is written as the plain text of its toString() with no xsi:type
			// attribute, so a nested SoapObject comes out as flat text; ksoap2's
			// SoapSerializationEnvelope writes nested objects as child elements and adds type
			// attributes unless implicitTypes is set.
			Object value = body.getProperty(i);
			if (value != null)
				xml.text(value.toString());
			xml.endTag(propertyNamespace, body.getPropertyName(i));
		}
		xml.endTag(body.getNamespace(), body.getName());
		xml.endTag(SoapEnvelope.ENV, "Body");
		xml.endTag(SoapEnvelope.ENV, "Envelope");
		xml.endDocument();
		return bytes.toByteArray();
	}

	private SoapObject readBody(InputStream in) throws IOException, XmlPullParserException {
		KXmlParser parser = new KXmlParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		Document document = new Document();
		document.parse(parser);

		Element content = null;
		for (Element body : elements(document.getRootElement())) {
			List<Element> contents = elements(body);
			if ("Body".equals(body.getName()) && !contents.isEmpty())
				content = contents.get(0);
		}
		if (content == null)
			throw new XmlPullParserException("no SOAP Body in the reply");
		if ("Fault".equals(content.getName())) {
			Element faultString = content.getElement(null, "faultstring");
			throw new SoapFault(faultString == null ? "SOAP Fault" : text(faultString));
		}
		Object value = read(content);
		return value instanceof SoapObject ? (SoapObject) value : new SoapObject(content.getNamespace(), content.getName());
	}

	/**
	 * An element with child elements becomes a SoapObject, one with text a SoapPrimitive, an
	 * empty or nil one an empty SoapObject named "anyType".
	 */
	private Object read(Element element) {
		List<Element> children = elements(element);
		if (children.isEmpty()) {
			String text = text(element);
			if (text.length() == 0 || "true".equals(element.getAttributeValue(XSI, "nil")))
				return new SoapObject(element.getNamespace(), "anyType");
			return new SoapPrimitive(text);
		}
		SoapObject object = new SoapObject(element.getNamespace(), element.getName());
		for (Element child : children)
			object.addProperty(child.getName(), read(child));
		return object;
	}

	private static List<Element> elements(Element parent) {
		List<Element> elements = new ArrayList<Element>();
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getType(i) == Node.ELEMENT)
				elements.add(parent.getElement(i));
		return elements;
	}

	private static String text(Element element) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < element.getChildCount(); i++)
			if (element.getType(i) == Node.TEXT || element.getType(i) == Node.CDSECT)
				text.append(element.getText(i));
		return text.toString();
	}
}
