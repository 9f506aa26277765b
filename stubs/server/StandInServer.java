/*
 * Stand-in server: stands in for the app's SOAP web service (POST /WSAndroid.asmx, SOAP 1.1,
 * session cookie), its image handler (GET /Image.ashx?img=<name>_thumb.jpg&sex=M|F) and Google's
 * directions and places web APIs (GET /maps/api/...), all on one 127.0.0.1 port, state in memory.
 * A small HTTP/1.1 server of its own: the directions request carries a raw "|" in its query, which
 * com.sun.net.httpserver refuses with 400. Data files (cities, car types, colours, places, default
 * picture) are read from stubs/server/ under the working directory, else from the classpath.
 *
 * System properties: standin.delayMs answers each SOAP call that many ms late; standin.versionInfo
 * (see TravelService) is the version info it offers.
 *
 * Run alone (from the project root):
 *   javac -encoding UTF-8 -d /tmp/standin stubs/server/*.java && java -cp /tmp/standin server.StandInServer --port 8086
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandInServer
{
	private static final String COOKIE = "SID";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private final TravelService service;
	private final MapsApi maps;
	private final byte[] defaultPicture;
	private final ServerSocket socket;

	private StandInServer(int port) throws IOException
	{
		service = new TravelService(lines("cities.txt"), lines("car_types.txt"), lines("colors.txt"));
		maps = new MapsApi(lines("places.txt"));
		defaultPicture = bytes("default.jpg");
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** Starts a server with empty state on 127.0.0.1:port (0 = a free port); returns the bound port. */
	public static int start(int port) throws IOException
	{
		final StandInServer server = new StandInServer(port);
		Thread accept = new Thread("stand-in server")
		{
			@Override
			public void run()
			{
				while (true)
				{
					try
					{
						final Socket s = server.socket.accept();
						Thread t = new Thread("stand-in request")
						{
							@Override
							public void run()
							{
								server.serve(s);
							}
						};
						t.setDaemon(true);
						t.start();
					}
					catch (IOException e)
					{
						return;
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		return server.socket.getLocalPort();
	}

	/** Arguments: [--port N] (default 8086; 0 picks a free port). */
	public static void main(String[] args) throws Exception
	{
		int port = 8086;
		for (int k = 0; k < args.length; k++)
			if (args[k].equals("--port") && k + 1 < args.length)
				port = Integer.parseInt(args[++k]);
		port = start(port);
		System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ (SOAP: /WSAndroid.asmx, images: /Image.ashx, Google APIs: /maps/api/)");
		Thread.currentThread().join();
	}

	private void serve(Socket s)
	{
		try
		{
			s.setSoTimeout(60000);
			InputStream in = s.getInputStream();
			String[] request = line(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String h = line(in); !h.isEmpty(); h = line(in))
				if (h.indexOf(':') > 0)
					headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			// Only a Content-Length body is read, whereas an HTTP/1.1 server must also accept
			// chunked bodies; a chunked SOAP request is therefore parsed as empty and answered
			// with a fault.
			byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
			for (int n = 0; n < body.length; )
			{
				int r = in.read(body, n, body.length - n);
				if (r < 0)
					throw new IOException("short body");
				n += r;
			}
			String target = request.length > 1 ? request[1] : "/";
			String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
			Map<String, String> query = query(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
			String host = headers.containsKey("host") ? headers.get("host") : "127.0.0.1:" + socket.getLocalPort();
			String extra = "";
			int status = 200;
			String type = "application/json; charset=UTF-8";
			byte[] out;
			if (path.toLowerCase().endsWith("/wsandroid.asmx") && request[0].equals("POST"))
			{
				type = "text/xml; charset=utf-8";
				try
				{
					Thread.sleep(Long.getLong("standin.delayMs", 0L)); // a slow network, to try the app's wait dialogs
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				TravelService.Session session = service.session(cookie(headers.get("cookie")));
				if (session == null)
				{
					session = new TravelService.Session();
					extra = "Set-Cookie: " + COOKIE + "=" + service.newSession(session) + "; path=/\r\n";
				}
				String method = "?", result;
				try
				{
					Document doc = parseXml(body);
					Element call = firstElement(body(doc));
					method = call.getLocalName();
					Map<String, String> params = new HashMap<String, String>();
					for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
						if (n instanceof Element)
						{
							Element e = (Element) n;
							boolean nil = "true".equals(e.getAttributeNS(XSI, "null")) || "true".equals(e.getAttributeNS(XSI, "nil"));
							params.put(e.getLocalName(), nil ? null : e.getTextContent());
						}
					result = "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
							+ xml(service.call(method, params, session, host)) + "</" + method + "Result></" + method + "Response>";
				}
				catch (Exception e)
				{
					e.printStackTrace();
					status = 500;
					result = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + xml(method + ": " + e) + "</faultstring></soap:Fault>";
				}
				out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
						+ " xmlns:xsi=\"" + XSI + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
						+ result + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			}
			else if (path.toLowerCase().endsWith("/image.ashx"))
			{
				String name = TravelService.str(query, "img").replace("_thumb", "").replace(".jpg", "");
				out = name.isEmpty() ? null : service.image(name);
				if (out == null)
					out = defaultPicture;
				type = "image/jpeg";
			}
			else
			{
				String reply = path.contains("/maps/api/") ? maps.reply(path.substring(path.indexOf("/maps/api/") + 10), query) : null;
				if (reply == null)
				{
					status = 404;
					reply = "{\"status\":\"NOT_FOUND\"}";
				}
				out = reply.getBytes(StandardCharsets.UTF_8);
			}
			OutputStream os = s.getOutputStream();
			// Every response closes the connection, so each connection carries one request rather
			// than persisting as HTTP/1.1 allows; any status but 200 gets the reason phrase Error.
			os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
					+ "\r\nContent-Length: " + out.length + "\r\n" + extra + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			os.write(out);
			os.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				s.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	private static String line(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read())
		{
			if (c < 0)
				break;
			if (c != '\r')
				b.write(c);
		}
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static Map<String, String> query(String q) throws IOException
	{
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : q.split("&"))
			if (!pair.isEmpty())
			{
				int eq = pair.indexOf('=');
				m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return m;
	}

	/** The session id in a Cookie header, read leniently ("SID=ab; path=/" as stored by the app). */
	private static String cookie(String header)
	{
		if (header != null)
			for (String part : header.split(";"))
				if (part.trim().startsWith(COOKIE + "="))
					return part.trim().substring(COOKIE.length() + 1);
		return null;
	}

	private static Document parseXml(byte[] body) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
	}

	private static Element body(Document doc)
	{
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && "Body".equals(n.getLocalName()))
				return (Element) n;
		throw new IllegalArgumentException("no SOAP Body");
	}

	private static Element firstElement(Element parent)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		throw new IllegalArgumentException("empty SOAP Body");
	}

	private static String xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static InputStream open(String name) throws IOException
	{
		File f = new File("stubs/server", name);
		InputStream in = f.isFile() ? new FileInputStream(f) : StandInServer.class.getResourceAsStream(name);
		if (in == null)
			throw new IOException("data file " + name + " not found in stubs/server/ or on the classpath");
		return in;
	}

	private static byte[] bytes(String name) throws IOException
	{
		InputStream in = open(name);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n = in.read(buf); n > 0; n = in.read(buf))
			b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}

	/** The lines of a UTF-8 data file, without empty lines. */
	private static List<String> lines(String name) throws IOException
	{
		List<String> out = new ArrayList<String>();
		for (String line : new String(bytes(name), StandardCharsets.UTF_8).split("\r?\n"))
			if (!line.trim().isEmpty())
				out.add(line.trim());
		return out;
	}
}
