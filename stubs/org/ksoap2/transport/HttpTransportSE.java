// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE: POSTs a SOAP 1.1 envelope
// over HttpURLConnection with SOAPAction and the given headers, parses the reply into the
// envelope and returns the response headers.
package org.ksoap2.transport;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public List<HeaderProperty> call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers)
            throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        envelope.write(body);
        byte[] bytes = body.toByteArray();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            // No Accept-Encoding for gzip is sent and the reply is read as is, where ksoap2 asks
            // for gzip and unpacks it.
            connection.setRequestProperty("Connection", "close");
            if (headers != null) {
                for (HeaderProperty header : headers) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();

            // Any status below 400 is parsed as a reply, and other statuses fail only when no body
            // can be read or parsed, unlike ksoap2, which throws HttpResponseException for most
            // non-success statuses.
            int status = connection.getResponseCode();
            List<HeaderProperty> responseHeaders = new ArrayList<HeaderProperty>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null) {
                    for (String value : entry.getValue()) {
                        responseHeaders.add(new HeaderProperty(entry.getKey(), value));
                    }
                }
            }

            // A Fault comes with status 500, so an error body is parsed too.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + status);
            }
            try {
                envelope.parse(in);
            } catch (XmlPullParserException e) {
                throw new IOException(status == 200 ? "Bad SOAP response: " + e.getMessage() : "HTTP " + status, e);
            } finally {
                in.close();
            }
            return responseHeaders;
        } finally {
            connection.disconnect();
        }
    }
}
