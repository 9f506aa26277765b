/*
 * Stand-in server (stands in for the app's SOAP web service and Google's web APIs): the small JSON
 * reader and writer it needs, so that it runs on the plain JDK without org.json.
 */
package server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json
{
	private final String s;
	private int i;

	private Json(String s)
	{
		this.s = s;
	}

	/** Parses a JSON text into Map (LinkedHashMap), List, String, Double, Long, Boolean or null. */
	static Object parse(String text)
	{
		Json p = new Json(text.trim());
		Object v = p.value();
		p.ws();
		if (p.i != p.s.length())
			throw new IllegalArgumentException("trailing text at " + p.i);
		return v;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> parseObject(String text)
	{
		return (Map<String, Object>) parse(text);
	}

	private void ws()
	{
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private Object value()
	{
		ws();
		if (i >= s.length())
			throw new IllegalArgumentException("unexpected end");
		char c = s.charAt(i);
		if (c == '{')
		{
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			i++;
			ws();
			if (s.charAt(i) == '}')
			{
				i++;
				return m;
			}
			while (true)
			{
				ws();
				String k = string();
				ws();
				expect(':');
				m.put(k, value());
				ws();
				if (s.charAt(i++) == '}')
					return m;
			}
		}
		if (c == '[')
		{
			List<Object> l = new ArrayList<Object>();
			i++;
			ws();
			if (s.charAt(i) == ']')
			{
				i++;
				return l;
			}
			while (true)
			{
				l.add(value());
				ws();
				if (s.charAt(i++) == ']')
					return l;
			}
		}
		if (c == '"')
			return string();
		if (s.startsWith("true", i))
		{
			i += 4;
			return Boolean.TRUE;
		}
		if (s.startsWith("false", i))
		{
			i += 5;
			return Boolean.FALSE;
		}
		if (s.startsWith("null", i))
		{
			i += 4;
			return null;
		}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		String num = s.substring(start, i);
		if (num.isEmpty())
			throw new IllegalArgumentException("bad value at " + start);
		if (num.matches("-?\\d+"))
			return Long.valueOf(num);
		return Double.valueOf(num);
	}

	private void expect(char c)
	{
		if (s.charAt(i++) != c)
			throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
	}

	private String string()
	{
		expect('"');
		StringBuilder b = new StringBuilder();
		while (true)
		{
			char c = s.charAt(i++);
			if (c == '"')
				return b.toString();
			if (c == '\\')
			{
				c = s.charAt(i++);
				switch (c)
				{
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(c);
				}
			}
			else
				b.append(c);
		}
	}

	/** Writes Map, List, String, Number, Boolean and null as JSON text. */
	static String write(Object v)
	{
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v)
	{
		if (v == null)
			b.append("null");
		else if (v instanceof Map)
		{
			b.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<?, ?> e = it.next();
				write(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				if (it.hasNext())
					b.append(',');
			}
			b.append('}');
		}
		else if (v instanceof List)
		{
			b.append('[');
			Iterator<?> it = ((List<?>) v).iterator();
			while (it.hasNext())
			{
				write(b, it.next());
				if (it.hasNext())
					b.append(',');
			}
			b.append(']');
		}
		else if (v instanceof Number || v instanceof Boolean)
			b.append(v);
		else
		{
			String t = v.toString();
			b.append('"');
			for (int k = 0; k < t.length(); k++)
			{
				char c = t.charAt(k);
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		}
	}
}
