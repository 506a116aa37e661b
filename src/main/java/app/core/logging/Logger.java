package app.core.logging;

/**
 * Writes one line a message to standard output, with its level and tag.
 */
public final class Logger {

	private static final Logger INSTANCE = new Logger();

	public static Logger getInstance() {
		return INSTANCE;
	}

	public void info(String tag, String message) {
		log("INFO", tag, message);
	}

	public void warn(String tag, String message) {
		log("WARN", tag, message);
	}

	public void error(String tag, String message) {
		log("ERROR", tag, message);
	}

	private void log(String level, String tag, String message) {
		System.out.println("[" + level + "] [" + tag + "] " + message);
	}
}
