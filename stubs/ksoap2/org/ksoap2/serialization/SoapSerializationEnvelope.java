/*
 * Replacement for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope, which no registry
 * here serves: only what the app calls, written from those calls, and the writing and reading
 * that its transport needs.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

/** A SOAP 1.1 envelope whose body is a SoapObject. */
public class SoapSerializationEnvelope extends SoapEnvelope {
	/** true: the values are written in the call's namespace, as .NET services want */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The first value of the answer's element, or null before an answer. */
	public Object getResponse() {
		SoapObject answer = (SoapObject) bodyIn;
		// Unlike ksoap2, which throws for a fault body and returns all values when there are
		// several, this stub always returns only the first value, as a String.
		return answer == null || answer.propertyValues.isEmpty() ? null : answer.propertyValues.get(0);
	}

	/** The request: Envelope, Body, the call's element and a child element per value. */
	public String write() throws IOException {
		SoapObject call = (SoapObject) bodyOut;
		StringWriter out = new StringWriter();
		try {
			XmlSerializer xml = XmlPullParserFactory.newInstance().newSerializer();
			xml.setOutput(out);
			xml.startDocument("UTF-8", null);
			xml.setPrefix("v", ENV);
			xml.setPrefix("n0", call.namespace);
			xml.startTag(ENV, "Envelope").startTag(ENV, "Body").startTag(call.namespace, call.name);
			String valueNamespace = dotNet ? call.namespace : "";
			for (int i = 0; i < call.propertyNames.size(); i++) {
				Object value = call.propertyValues.get(i);
				xml.startTag(valueNamespace, call.propertyNames.get(i));
				if (value != null) {
					xml.text(value.toString());
				}
				xml.endTag(valueNamespace, call.propertyNames.get(i));
			}
			xml.endTag(call.namespace, call.name).endTag(ENV, "Body").endTag(ENV, "Envelope");
			xml.endDocument();
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
		return out.toString();
	}

	/**
	 * Reads an answer into bodyIn: the Body's first element with its child elements' texts.
	 * Returns the fault's faultstring when the Body holds a Fault, else null.
	 */
	public String parse(String answer) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xml = factory.newPullParser();
		xml.setInput(new StringReader(answer));
		while (xml.next() != XmlPullParser.START_TAG || !"Body".equals(xml.getName())) {
			if (xml.getEventType() == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("no SOAP Body in the answer");
			}
		}
		xml.nextTag();
		SoapObject element = new SoapObject(xml.getNamespace(), xml.getName());
		while (xml.nextTag() == XmlPullParser.START_TAG) {
			String name = xml.getName();
			element.addProperty(name, xml.nextText());
		}
		bodyIn = element;
		// A fault is returned here as text, rather than stored in bodyIn as a SoapFault as ksoap2
		// does.
		if (!"Fault".equals(element.name)) {
			return null;
		}
		int i = element.propertyNames.indexOf("faultstring");
		return i < 0 ? "SOAP fault" : (String) element.propertyValues.get(i);
	}
}
