package app.core.variables;

/**
 * The keys of the variables in the VariableStore.
 */
public final class VariableKeys {

	public static final class LastFollower {
		public static final String KEY = "LastFollower";
	}

	public static final class LastRaider {
		public static final String KEY = "LastRaider";
	}

	public static final class LastRaidViewers {
		public static final String KEY = "LastRaidViewers";
	}
}
