package app.core.data;

import java.util.LinkedHashMap;

/**
 * The data an event carries: text keys, text values, kept in the order they were put.
 */
public class DataMap extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;
}
