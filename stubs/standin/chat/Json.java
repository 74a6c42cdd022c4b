package standin.chat;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;

/**
 * Stand-in servers' part, not part of the app: the JSON the chat backend reads and writes, handed on to Gson
 * so it runs as a plain-JVM program. Objects are read as Map, arrays as List, numbers as Long (or Double),
 * and written from Map, Collection, Object[], String, Number, Boolean and null.
 */
public final class Json {

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	private Json() {
	}

	/** An object from key, value pairs, in that order. */
	public static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
		return map;
	}

	public static String write(Object value) {
		return GSON.toJson(value);
	}

	/** Reads one JSON value; throws IllegalArgumentException on text that is not JSON. */
	public static Object parse(String text) {
		try {
			return GSON.fromJson(text, Object.class);
		} catch (JsonParseException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
