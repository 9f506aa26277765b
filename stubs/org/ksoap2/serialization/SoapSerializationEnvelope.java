// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope: writes a
// SoapObject as the request Body (each parameter with an xsi:type from its value's class, a null
// as i:null) and reads the response: the single child of the result element, or a Fault.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** True: parameters are written in the method's namespace, as .NET services expect. */
    public boolean dotNet;
    private Object bodyOut;
    private Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The response value, or null when the result element is empty. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        return bodyIn;
    }

    @Override
    protected void writeBody(XmlSerializer xs) throws IOException {
        SoapObject request = (SoapObject) bodyOut;
        xs.setPrefix(dotNet ? "" : "n0", request.namespace);
        xs.startTag(request.namespace, request.name);
        xs.attribute(null, "id", "o0");
        xs.attribute(ENC, "root", "1");
        String childNamespace = dotNet ? request.namespace : "";
        for (PropertyInfo property : request.properties) {
            xs.startTag(childNamespace, property.name);
            Object value = property.value;
            if (value == null) {
                xs.attribute(XSI, "null", "true");
            } else {
                xs.attribute(XSI, "type", "d:" + xsdType(value));
                xs.text(value.toString());
            }
            xs.endTag(childNamespace, property.name);
        }
        xs.endTag(request.namespace, request.name);
    }

    private static String xsdType(Object value) {
        if (value instanceof Integer) return "int";
        if (value instanceof Number || value instanceof Boolean) {
            return value.getClass().getSimpleName().toLowerCase();
        }
        return "string";
    }

    @Override
    protected void parseBody(XmlPullParser p) throws IOException, XmlPullParserException {
        bodyIn = null;
        if (p.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        if (ENV.equals(p.getNamespace()) && "Fault".equals(p.getName())) {
            String code = null, text = null;
            while (p.nextTag() == XmlPullParser.START_TAG) {
                String name = p.getName();
                String value = readText(p);
                if ("faultcode".equals(name)) code = value;
                else if ("faultstring".equals(name)) text = value;
            }
            bodyIn = new SoapFault(code, text);
            return;
        }
        while (p.nextTag() == XmlPullParser.START_TAG) {
            String namespace = p.getNamespace(), name = p.getName();
            // A nested element's text is flattened into one primitive here, where ksoap2 would
            // build a SoapObject.
            String text = readText(p);
            // Only the first child is kept, whereas with several children ksoap2's getResponse
            // returns them all.
            if (bodyIn == null) {
                bodyIn = new SoapPrimitive(namespace, name, text);
            }
        }
    }
}
