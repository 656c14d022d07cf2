/*
 * Stand-in for ksoap2-android, which no package registry here serves: only what the app calls,
 * written from its calls. Writes the request envelope and reads the reply's result.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the parameters are written in the method's namespace. */
    public boolean dotNet;
    private SoapObject request;
    private SoapPrimitive response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    /** The first child of the reply's response element, or null when it has none. */
    public Object getResponse() {
        return response;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        xml.append('<').append(request.name).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
        for (PropertyInfo property : request.properties) {
            String name = dotNet ? property.name : property.name + " xmlns=\"\"";
            xml.append('<').append(name).append('>')
                    .append(escape(String.valueOf(property.value)))
                    .append("</").append(property.name).append('>');
        }
        xml.append("</").append(request.name).append("></soap:Body></soap:Envelope>");
        return xml.toString();
    }

    public void parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(in);
            Element body = firstChild((Element) document.getElementsByTagNameNS(ENV, "Body").item(0));
            if (body == null)
                throw new IOException("SOAP reply has an empty body");
            // A fault is thrown here, during the call; ksoap2 instead keeps it as the body, and
            // getResponse throws it as a SoapFault.
            if ("Fault".equals(body.getLocalName()))
                throw new IOException("SOAP fault: " + body.getTextContent());
            Element result = firstChild(body);
            // Every result becomes a SoapPrimitive of its text, even one with child elements;
            // ksoap2 gives a SoapObject for such content.
            response = result == null ? null : new SoapPrimitive(result.getTextContent());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Element firstChild(Element parent) {
        if (parent == null) return null;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE) return (Element) node;
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
