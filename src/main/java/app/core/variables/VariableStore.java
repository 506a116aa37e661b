/*
 * Keeps named text variables in one shared ConcurrentHashMap, so any thread can set and read them.
 */
package app.core.variables;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's variables, held in memory.
 */
public final class VariableStore {

	private static final VariableStore INSTANCE = new VariableStore();

	private final Map<String, String> values = new ConcurrentHashMap<>();

	public static VariableStore getInstance() {
		return INSTANCE;
	}

	/**
	 * A later set on the same key replaces the value; a null key or value throws
	 * NullPointerException.
	 */
	public void set(String key, String value) {
		values.put(key, value);
	}

	public String get(String key) {
		return values.get(key);
	}
}
