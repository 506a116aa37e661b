/*
 * STAND-IN, not part of the program: a small local replacement for the two Twitch servers that the
 * client talks to, the EventSub websocket and the API's subscriptions endpoint, for the README's run
 * and for the tests. Its /trigger and /revoke endpoints stand in for what happens on a channel.
 */
package twitchstub;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpointConfig;

import org.glassfish.tyrus.spi.ServerContainer;
import org.glassfish.tyrus.spi.ServerContainerFactory;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the websocket at eventsub_url and the API at api_url's port, trusting the client id,
 * token and user id of its settings file (in the program's own format).
 */
public final class TwitchStub extends Endpoint {

	private static final String[] USER_ID_FIELDS = { "broadcaster_user_id", "moderator_user_id", "to_broadcaster_user_id" };

	private final Properties settings = new Properties();
	// The open sessions and their subscriptions, by session id.
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, List<JSONObject>> subscriptions = new ConcurrentHashMap<>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private ServerContainer websocket;
	private HttpServer api;

	public TwitchStub(Path settingsFile) throws IOException {
		try (InputStream in = Files.newInputStream(settingsFile)) {
			settings.load(in);
		}
	}

	public static void main(String[] args) throws Exception {
		TwitchStub stub = new TwitchStub(Path.of(args.length > 0 ? args[0] : "stubs/twitch.properties"));
		stub.start();
		Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
	}

	public void start() throws Exception {
		URI eventSub = URI.create(settings.getProperty("eventsub_url"));
		websocket = ServerContainerFactory.createServerContainer(null);
		websocket.addEndpoint(ServerEndpointConfig.Builder.create(TwitchStub.class, eventSub.getPath())
				.configurator(new ServerEndpointConfig.Configurator() {
					@Override
					public <T> T getEndpointInstance(Class<T> endpointClass) {
						return endpointClass.cast(TwitchStub.this);
					}
				}).build());
		websocket.start("/", eventSub.getPort());

		URI apiUrl = URI.create(settings.getProperty("api_url"));
		api = HttpServer.create(new InetSocketAddress(apiUrl.getHost(), apiUrl.getPort()), 0);
		api.createContext(apiUrl.getPath() + "/eventsub/subscriptions", exchange -> reply(exchange, createSubscription(exchange)));
		api.createContext("/trigger", exchange -> reply(exchange, trigger(exchange)));
		api.createContext("/revoke", exchange -> reply(exchange, revoke(exchange)));
		api.start();
		log("serving EventSub at " + eventSub + " and the API at " + apiUrl);
	}

	public void stop() {
		api.stop(0);
		websocket.stop();
		timer.shutdownNow();
		log("stopped");
	}

	@Override
	public void onOpen(Session session, EndpointConfig config) {
		String id = UUID.randomUUID().toString();
		session.getUserProperties().put("id", id);
		subscriptions.put(id, new CopyOnWriteArrayList<>());
		sessions.put(id, session);
		log("connection " + id);
		// The welcome announces a 10-second keepalive timeout, but this stub never sends
		// session_keepalive messages afterwards, unlike Twitch, which sends one whenever no other
		// message has gone out within that time.
		send(session, message("session_welcome", null).put("payload", new JSONObject().put("session", new JSONObject()
				.put("id", id)
				.put("status", "connected")
				.put("keepalive_timeout_seconds", 10)
				.put("reconnect_url", JSONObject.NULL)
				.put("connected_at", Instant.now().toString()))));

		// As Twitch does: a session with no subscription 10 seconds after its welcome is closed.
		timer.schedule(() -> {
			if (subscriptions.get(id).isEmpty() && session.isOpen()) {
				try {
					session.close(new CloseReason(CloseReason.CloseCodes.getCloseCode(4003), "connection unused"));
				} catch (IOException err) {
					log("closing " + id + ": " + err.getMessage());
				}
			}
		}, 10, TimeUnit.SECONDS);
	}

	@Override
	public void onClose(Session session, CloseReason reason) {
		String id = (String) session.getUserProperties().get("id");
		sessions.remove(id);
		subscriptions.remove(id);
		log("close " + id + " (" + reason.getCloseCode().getCode() + ")");
	}

	/**
	 * POST {api_url}/eventsub/subscriptions: checks the client, the transport and the condition,
	 * then adds the subscription to its session.
	 */
	private Reply createSubscription(HttpExchange exchange) throws IOException {
		// Credentials are only compared with the fixed client_id and access_token of the settings
		// file, unlike Twitch, which validates the token itself and rejects one that has expired.
		if (!settings.getProperty("client_id").equals(exchange.getRequestHeaders().getFirst("Client-Id"))
				|| !("Bearer " + settings.getProperty("access_token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			return error(401, "Unauthorized", "invalid access token or client id");
		}
		JSONObject body = new JSONObject(body(exchange));
		JSONObject transport = body.optJSONObject("transport", new JSONObject());
		String sessionId = transport.optString("session_id");
		if (!"websocket".equals(transport.optString("method")) || !sessions.containsKey(sessionId)) {
			return error(400, "Bad Request", "websocket transport session does not exist or has already disconnected");
		}
		JSONObject condition = body.optJSONObject("condition", new JSONObject());
		for (String field : USER_ID_FIELDS) {
			if (condition.has(field) && !settings.getProperty("user_id").equals(condition.optString(field))) {
				return error(403, "Forbidden", "subscription missing proper authorization");
			}
		}
		// Any type and version are accepted here, with no check that they exist or that the token
		// holds the scopes they need, unlike Twitch, which rejects an unknown type or version with
		// 400.
		String type = body.optString("type");
		String version = body.optString("version");
		List<JSONObject> held = subscriptions.get(sessionId);
		for (JSONObject subscription : held) {
			if (subscription.getString("type").equals(type) && subscription.getString("version").equals(version)
					&& subscription.getJSONObject("condition").similar(condition)) {
				return error(409, "Conflict", "subscription already exists");
			}
		}
		JSONObject subscription = new JSONObject()
				.put("id", UUID.randomUUID().toString())
				.put("status", "enabled")
				.put("type", type)
				.put("version", version)
				.put("condition", condition)
				.put("created_at", Instant.now().toString())
				.put("transport", transport)
				.put("cost", 0);
		held.add(subscription);
		log("subscription " + type + " v" + version + " " + condition + " for " + sessionId);
		// The reply carries only data, unlike Twitch, whose reply also gives total, total_cost and
		// max_total_cost.
		return new Reply(202, new JSONObject().put("data", List.of(subscription)).toString());
	}

	/**
	 * POST /trigger?type=T: sends the body as the event of a notification to each session
	 * subscribed to T, or a notification without event when the body is empty.
	 */
	private Reply trigger(HttpExchange exchange) throws IOException {
		String type = type(exchange);
		String body = body(exchange);
		JSONObject event = body.isBlank()? null : new JSONObject(body);
		int reached = 0;
		for (Map.Entry<String, List<JSONObject>> held : subscriptions.entrySet()) {
			for (JSONObject subscription : held.getValue()) {
				if (subscription.getString("type").equals(type)) {
					// A null event leaves the key out.
					JSONObject payload = new JSONObject().put("subscription", subscription).put("event", event);
					send(sessions.get(held.getKey()), message("notification", subscription).put("payload", payload));
					reached++;
					break;
				}
			}
		}
		log("delivered " + type + " to " + reached + " session(s)");
		return new Reply(200, "" + reached);
	}

	/**
	 * POST /revoke?type=T: drops the subscriptions to T and tells each session that held one.
	 */
	private Reply revoke(HttpExchange exchange) {
		String type = type(exchange);
		int reached = 0;
		for (Map.Entry<String, List<JSONObject>> held : subscriptions.entrySet()) {
			for (JSONObject subscription : held.getValue()) {
				if (subscription.getString("type").equals(type)) {
					held.getValue().remove(subscription);
					subscription.put("status", "authorization_revoked");
					send(sessions.get(held.getKey()), message("revocation", subscription).put("payload", new JSONObject().put("subscription", subscription)));
					reached++;
				}
			}
		}
		log("revoked " + type + " for " + reached + " session(s)");
		return new Reply(200, "" + reached);
	}

	private static JSONObject message(String messageType, JSONObject subscription) {
		JSONObject metadata = new JSONObject()
				.put("message_id", UUID.randomUUID().toString())
				.put("message_type", messageType)
				.put("message_timestamp", Instant.now().toString());
		if (subscription != null) {
			metadata.put("subscription_type", subscription.get("type")).put("subscription_version", subscription.get("version"));
		}
		return new JSONObject().put("metadata", metadata);
	}

	private static void send(Session session, JSONObject message) {
		// One sender at a time per session: the welcome, the API's and the timer's threads share it.
		synchronized (session) {
			try {
				session.getBasicRemote().sendText(message.toString());
			} catch (IOException err) {
				log("sending to " + session.getUserProperties().get("id") + ": " + err.getMessage());
			}
		}
	}

	private static String type(HttpExchange exchange) {
		String query = exchange.getRequestURI().getQuery();
		return (query != null && query.startsWith("type="))? query.substring("type=".length()) : "";
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Reply error(int status, String error, String message) {
		return new Reply(status, new JSONObject().put("error", error).put("status", status).put("message", message).toString());
	}

	private static void reply(HttpExchange exchange, Reply reply) throws IOException {
		byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(reply.status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static void log(String message) {
		System.out.println("[STUB] " + message);
	}

	private record Reply(int status, String body) {
	}
}
