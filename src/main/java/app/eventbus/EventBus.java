package app.eventbus;

/**
 * The program's one event bus: everything posted reaches each registered @Subscribe method.
 */
public final class EventBus extends com.google.common.eventbus.EventBus {

	private static final EventBus INSTANCE = new EventBus();

	public static EventBus getInstance() {
		return INSTANCE;
	}
}
