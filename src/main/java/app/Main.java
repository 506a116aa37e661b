package app;

import app.core.logging.Logger;
import app.eventbus.EventBus;
import app.twitch.eventsub.TwitchEventSubClient;
import app.twitch.eventsub.events.ConnectionClosedEvent;
import app.twitch.eventsub.events.EventMessage;

import java.util.concurrent.CountDownLatch;

import javax.websocket.DeploymentException;

import com.google.common.eventbus.Subscribe;

/**
 * Starts the program: logs every event posted on the event bus and connects to Twitch EventSub.
 * It ends when the EventSub connection is closed.
 */
public final class Main {

	public static void main(String[] args) throws InterruptedException {
		CountDownLatch closed = new CountDownLatch(1);
		EventBus.getInstance().register(new Object() {
			@Subscribe
			public void onEvent(EventMessage event) {
				Logger.getInstance().info("Main", "Event " + event.getName() + " (" + event.getType() + "): " + event.getData());
				if (event instanceof ConnectionClosedEvent) {
					closed.countDown();
				}
			}
		});

		try {
			new TwitchEventSubClient();
		} catch (DeploymentException err) {
			System.exit(1);
		}
		closed.await();
		System.exit(0);
	}
}
