// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope: a SOAP 1.1 envelope that writes its
// Body with writeBody and reads a response Body with parseBody.
package org.ksoap2;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Here the envelope is abstract and only VER11 exists; ksoap2's envelope is concrete, offers VER10
 * and VER12 too, and has public bodyIn, bodyOut, headerIn and headerOut fields.
 */
public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    protected abstract void writeBody(XmlSerializer xs) throws IOException;

    protected abstract void parseBody(XmlPullParser p) throws IOException, XmlPullParserException;

    public void write(OutputStream out) throws IOException {
        XmlSerializer xs = Xml.newSerializer();
        xs.setOutput(out, "UTF-8");
        xs.setPrefix("i", XSI);
        xs.setPrefix("d", XSD);
        xs.setPrefix("c", ENC);
        xs.setPrefix("v", ENV);
        xs.startTag(ENV, "Envelope");
        // The Header is always written empty, where ksoap2 writes the elements of headerOut.
        xs.startTag(ENV, "Header");
        xs.endTag(ENV, "Header");
        xs.startTag(ENV, "Body");
        writeBody(xs);
        xs.endTag(ENV, "Body");
        xs.endTag(ENV, "Envelope");
        xs.endDocument();
    }

    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(in, null);
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Envelope");
        p.nextTag();
        if ("Header".equals(p.getName())) {
            // Response header elements are read and thrown away, not kept as ksoap2 keeps them in
            // headerIn.
            readText(p);
            p.nextTag();
        }
        p.require(XmlPullParser.START_TAG, ENV, "Body");
        parseBody(p);
    }

    /** Reads the text inside the element the parser stands on, and leaves it on its end tag. */
    public static String readText(XmlPullParser p) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        for (int depth = 1; depth > 0; ) {
            int event = p.next();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
            else if (event == XmlPullParser.TEXT) text.append(p.getText());
            else if (event == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("unexpected end");
        }
        return text.toString();
    }
}
