package app.twitch.eventsub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The link to the Twitch API and to the Twitch settings.<br />
 * 
 * The settings are a properties file, twitch.properties in the working directory unless the
 * system property twitch.settings names another. It is read on each call, so an edit counts from
 * the next call.
 */
public final class TwitchApi {

	// The fields of a poll choice and of a prediction outcome that are kept in the event data.
	public static final String[] POLL_CHOICE_FIELDS = { "id", "title", "votes", "channel_points_votes", "bits_votes" };
	public static final String[] PREDICTION_OUTCOME_FIELDS = { "id", "title", "color", "users", "channel_points" };

	private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	private TwitchApi() {
	}

	private static Path settingsPath() {
		return Path.of(System.getProperty("twitch.settings", "twitch.properties"));
	}

	private static Properties settings() {
		Properties settings = new Properties();
		try (InputStream in = Files.newInputStream(settingsPath())) {
			settings.load(in);
		} catch (NoSuchFileException err) {
			// no settings: the defaults count
		} catch (IOException err) {
			throw new UncheckedIOException(err);
		}
		return settings;
	}

	public static String getUserId() {
		return settings().getProperty("user_id", "");
	}

	public static String getEventSubUrl() {
		return settings().getProperty("eventsub_url", "wss://eventsub.wss.twitch.tv/ws");
	}

	/**
	 * Creates an EventSub subscription for the websocket session.
	 * 
	 * @return the body of the reply, whatever its status; an error reply carries error, status and
	 *         message. A request that fails gives such an error reply, with status 0.
	 */
	public static String createSubscription(String sessionId, String type, String version, JSONObject condition) {
		try {
			Properties settings = settings();
			JSONObject body = new JSONObject()
					.put("type", type)
					.put("version", version)
					.put("condition", condition)
					.put("transport", new JSONObject().put("method", "websocket").put("session_id", sessionId));
			HttpRequest request = HttpRequest.newBuilder(URI.create(settings.getProperty("api_url", "https://api.twitch.tv/helix") + "/eventsub/subscriptions"))
					.header("Client-Id", settings.getProperty("client_id", ""))
					.header("Authorization", "Bearer " + settings.getProperty("access_token", ""))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(body.toString()))
					.build();
			return HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body();
		} catch (Exception err) {
			return new JSONObject().put("error", err.getClass().getSimpleName()).put("status", 0).put("message", "" + err.getMessage()).toString();
		}
	}

	/**
	 * Removes the access token from the settings file.
	 */
	public static void clearToken() {
		Properties settings = settings();
		settings.remove("access_token");
		try (OutputStream out = Files.newOutputStream(settingsPath())) {
			settings.store(out, null);
		} catch (IOException err) {
			throw new UncheckedIOException(err);
		}
	}
}
