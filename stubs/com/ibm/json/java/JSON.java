/*
 * Stand-in for com.ibm.json.java.JSON. The maker's own JSON library is not taken from a
 * registry: this is a small working replacement written from what this project's callers
 * use. It reads the JSON text the replacement's serialize methods write (objects, arrays,
 * strings with the usual escapes, numbers, true/false/null). Left out: reading from streams
 * or readers, and every other member of the original library.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Entry point to parse any JSON text, and the shared reader/writer of the replacement.
 * Integer numbers are read as Long, other numbers as Double, objects as JSONObject,
 * arrays as JSONArray, true/false as Boolean.
 */
public class JSON {

	/**
	 * Parses a JSON text.
	 * @param str the text
	 * @return a JSONObject, JSONArray, String, Long, Double, Boolean or null
	 * @throws IOException if the text is not well-formed JSON
	 */
	public static Object parse(String str) throws IOException {
		if (str == null)
			throw new IOException("null JSON text");
		Reader r = new Reader(str);
		Object value = r.readValue();
		r.skipSpaces();
		if (r.pos < str.length())
			throw r.error("unexpected text after the JSON value");
		return value;
	}

	/** A small recursive-descent reader. */
	static class Reader {
		private final String s;
		int pos = 0;

		Reader(String s) {
			this.s = s;
		}

		IOException error(String msg) {
			return new IOException(msg + " at position " + pos);
		}

		void skipSpaces() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
				pos++;
		}

		Object readValue() throws IOException {
			skipSpaces();
			if (pos >= s.length())
				throw error("unexpected end of JSON text");
			char c = s.charAt(pos);
			switch (c) {
			case '{':
				return readObject();
			case '[':
				return readArray();
			case '"':
				return readString();
			case 't':
				readWord("true");
				return Boolean.TRUE;
			case 'f':
				readWord("false");
				return Boolean.FALSE;
			case 'n':
				readWord("null");
				return null;
			default:
				if (c == '-' || (c >= '0' && c <= '9'))
					return readNumber();
				throw error("unexpected character '" + c + "'");
			}
		}

		private void readWord(String word) throws IOException {
			if (!s.startsWith(word, pos))
				throw error("expected " + word);
			pos += word.length();
		}

		private JSONObject readObject() throws IOException {
			JSONObject obj = new JSONObject();
			pos++; // '{'
			skipSpaces();
			if (pos < s.length() && s.charAt(pos) == '}') {
				pos++;
				return obj;
			}
			while (true) {
				skipSpaces();
				if (pos >= s.length() || s.charAt(pos) != '"')
					throw error("expected a key string");
				String key = readString();
				skipSpaces();
				if (pos >= s.length() || s.charAt(pos) != ':')
					throw error("expected ':'");
				pos++;
				obj.put(key, readValue());
				skipSpaces();
				if (pos >= s.length())
					throw error("unterminated object");
				char c = s.charAt(pos++);
				if (c == '}')
					return obj;
				if (c != ',')
					throw error("expected ',' or '}'");
			}
		}

		private JSONArray readArray() throws IOException {
			JSONArray array = new JSONArray();
			pos++; // '['
			skipSpaces();
			if (pos < s.length() && s.charAt(pos) == ']') {
				pos++;
				return array;
			}
			while (true) {
				array.add(readValue());
				skipSpaces();
				if (pos >= s.length())
					throw error("unterminated array");
				char c = s.charAt(pos++);
				if (c == ']')
					return array;
				if (c != ',')
					throw error("expected ',' or ']'");
			}
		}

		private String readString() throws IOException {
			StringBuilder sb = new StringBuilder();
			pos++; // opening quote
			while (pos < s.length()) {
				char c = s.charAt(pos++);
				if (c == '"')
					return sb.toString();
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (pos >= s.length())
					break;
				char e = s.charAt(pos++);
				switch (e) {
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					if (pos + 4 > s.length())
						throw error("bad unicode escape");
					try {
						sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
					} catch (NumberFormatException ex) {
						throw error("bad unicode escape");
					}
					pos += 4;
					break;
				default:
					sb.append(e); // \" \\ \/
				}
			}
			throw error("unterminated string");
		}

		private Object readNumber() throws IOException {
			int start = pos;
			boolean integer = true;
			if (s.charAt(pos) == '-')
				pos++;
			while (pos < s.length()) {
				char c = s.charAt(pos);
				if (c >= '0' && c <= '9') {
					pos++;
				} else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
					integer = false;
					pos++;
				} else {
					break;
				}
			}
			String text = s.substring(start, pos);
			try {
				if (integer)
					return Long.valueOf(text);
				return Double.valueOf(text);
			} catch (NumberFormatException ex) {
				throw error("bad number '" + text + "'");
			}
		}
	}

	/**
	 * Writes a value as JSON text.
	 * @param value the value (Map, Collection, String, Number, Boolean, null; anything else is written as its string)
	 * @param verbose true to indent, false for one compact line
	 */
	static void write(StringBuilder sb, Object value, boolean verbose, int depth) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			if (map.isEmpty()) {
				sb.append("{}");
				return;
			}
			sb.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = it.next();
				newLine(sb, verbose, depth + 1);
				writeString(sb, String.valueOf(e.getKey()));
				sb.append(verbose ? ": " : ":");
				write(sb, e.getValue(), verbose, depth + 1);
				if (it.hasNext())
					sb.append(',');
			}
			newLine(sb, verbose, depth);
			sb.append('}');
		} else if (value instanceof Iterable) {
			Iterator<?> it = ((Iterable<?>) value).iterator();
			if (!it.hasNext()) {
				sb.append("[]");
				return;
			}
			sb.append('[');
			while (it.hasNext()) {
				Object item = it.next();
				newLine(sb, verbose, depth + 1);
				write(sb, item, verbose, depth + 1);
				if (it.hasNext())
					sb.append(',');
			}
			newLine(sb, verbose, depth);
			sb.append(']');
		} else if (value instanceof Boolean) {
			sb.append(value.toString());
		} else if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				sb.append("null");
			else
				sb.append(value.toString());
		} else {
			writeString(sb, value.toString());
		}
	}

	private static void newLine(StringBuilder sb, boolean verbose, int depth) {
		if (!verbose)
			return;
		sb.append('\n');
		for (int i = 0; i < depth; i++)
			sb.append("   ");
	}

	private static void writeString(StringBuilder sb, String str) {
		sb.append('"');
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}
}
