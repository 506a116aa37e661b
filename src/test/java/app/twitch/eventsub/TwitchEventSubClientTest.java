/*
 * Runs a TwitchEventSubClient against a TwitchStub server that is started once for the whole
 * class. The tests then check the events posted on the event bus, the variables stored and the
 * lines logged. Standard output is copied into LOG, and one bus subscriber queues every event in
 * EVENTS; a test takes LOG's length as a mark before it acts and then waits for text after that
 * mark. The settings live in a temporary copy of stubs/twitch.properties, named through the
 * twitch.settings system property and restored before each test, so a changed setting does not
 * leak into the next test. Tests run in @Order sequence, and the revocation test, with the highest
 * order, runs last.
 */
package app.twitch.eventsub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import app.core.data.DataMap;
import app.core.variables.VariableKeys;
import app.core.variables.VariableStore;
import app.eventbus.EventBus;
import app.twitch.eventsub.events.ConnectionClosedEvent;
import app.twitch.eventsub.events.EventMessage;
import app.twitch.eventsub.events.FollowEvent;
import app.twitch.eventsub.events.RaidEvent;
import app.twitch.eventsub.types.*;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.common.eventbus.Subscribe;

import twitchstub.TwitchStub;

/**
 * What the client does, through TwitchEventSubClient as app.Main joins it, against the Twitch
 * stand-in in stubs/ started here; then the rules it rests on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TwitchEventSubClientTest {

	/**
	 * The server is built from this file, and each test's settings are reset to a copy of it, so
	 * the client and the server start from the same values.
	 */
	private static final Path STUB_SETTINGS = Path.of("stubs/twitch.properties");
	/**
	 * Base URL for the requests that make the server send a notification or revoke a subscription.
	 */
	private static final String STUB_INPUT = "http://localhost:8080";
	private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	// Everything written to standard output: the client's log and the stand-in's.
	private static final StringBuffer LOG = new StringBuffer();
	/**
	 * Filled by the bus subscriber registered in start. Events can arrive after the triggering
	 * request returns, so readers poll with a timeout rather than reading at once.
	 */
	private static final BlockingQueue<EventMessage> EVENTS = new LinkedBlockingQueue<>();

	/**
	 * Temporary settings file that the client reads through the twitch.settings property;
	 * setting() edits it and reset() overwrites it.
	 */
	private static Path settings;
	private static TwitchStub stub;
	/**
	 * The client connected in start; the close test and the malformed-message test call its
	 * handlers directly instead of going through the server.
	 */
	private static TwitchEventSubClient client;
	/**
	 * LOG as it stood once the start-up subscriptions were done; the connection test and the
	 * subscription test read only this.
	 */
	private static String startLog;

	@BeforeAll
	static void start() throws Exception {
		// The original stream is kept so every byte still reaches the console as well as LOG.
		PrintStream console = System.out;
		// Logger prints through System.out each time it is called, so once this stream is set
		// every client and server line is copied into LOG.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				// Under ISO-8859-1 each byte maps to the char with the same value, so this cast
				// rebuilds the printed text exactly; characters outside that charset are printed
				// as '?'.
				LOG.append((char) b);
				console.write(b);
			}
		}, true, "ISO-8859-1"));
		settings = Files.createTempFile("twitch", ".properties");
		// This must come before the client is built, because TwitchApi reads the path from
		// twitch.settings on every call.
		System.setProperty("twitch.settings", settings.toString());
		Files.copy(STUB_SETTINGS, settings, StandardCopyOption.REPLACE_EXISTING);
		stub = new TwitchStub(STUB_SETTINGS);
		// The server must be listening before the client connects.
		stub.start();
		// Registered before the client exists, so no event posted during start-up is missed.
		EventBus.getInstance().register(new Object() {
			@Subscribe
			public void onEvent(EventMessage event) {
				EVENTS.add(event);
			}
		});
		// Opens the session; welcomeCreatesEachSubscriptionWithItsCondition expects the
		// subscriptions to be created after the welcome message.
		client = new TwitchEventSubClient();
		// channel.subscription.end is taken as the last subscription of start-up, so startLog
		// holds all of them.
		awaitLog(0, "[STUB] subscription channel.subscription.end");
		startLog = LOG.toString();
	}

	@AfterAll
	static void stop() {
		stub.stop();
	}

	@BeforeEach
	void reset() throws Exception {
		// Undoes any setting() a previous test made, and drops events it left in the queue.
		Files.copy(STUB_SETTINGS, settings, StandardCopyOption.REPLACE_EXISTING);
		EVENTS.clear();
	}

	@Test
	void connectsToTheSettingsUrlAndAConnectionErrorEndsTheStart() throws Exception {
		// The connection was made once in start, so the opening line is looked for in startLog.
		assertTrue(startLog.contains("Twitch EventSub connection opened..."));

		// Points the client at a port expected to have nothing listening, so the constructor
		// throws DeploymentException after logging an ERROR line.
		setting("eventsub_url", "ws://localhost:1/ws");
		// awaitLog searches only from this mark on, so text written by earlier tests does not
		// count.
		int mark = LOG.length();
		assertThrows(DeploymentException.class, TwitchEventSubClient::new);
		awaitLog(mark, "[ERROR] [Twitch] Connecting Twitch EventSub WebSocket:");
	}

	@Test
	void welcomeCreatesEachSubscriptionWithItsCondition() {
		Map<String, JSONObject> conditions = new HashMap<>();
		// Each server line of the form "subscription <type> v<digit> <condition JSON> for" becomes
		// one map entry; if a type appears twice, the later condition replaces the first.
		Matcher line = Pattern.compile("\\[STUB\\] subscription (\\S+) v\\d (\\{.*\\}) for").matcher(startLog);
		while (line.find()) {
			conditions.put(line.group(1), new JSONObject(line.group(2)));
		}
		// 26 distinct types are expected; a repeated subscription would not raise this count.
		assertEquals(26, conditions.size());
		assertFalse(startLog.contains("Could not subscribe"));
		// own is the plain condition. Follows and shoutouts must also name the same id as
		// moderator_user_id, and raids must use only to_broadcaster_user_id.
		JSONObject own = new JSONObject().put("broadcaster_user_id", "12345678");
		JSONObject ownModerated = new JSONObject(own.toMap()).put("moderator_user_id", "12345678");
		assertTrue(conditions.get("channel.follow").similar(ownModerated));
		assertTrue(conditions.get("channel.shoutout.receive").similar(ownModerated));
		assertTrue(conditions.get("channel.raid").similar(new JSONObject().put("to_broadcaster_user_id", "12345678")));
		conditions.keySet().removeAll(List.of("channel.follow", "channel.shoutout.receive", "channel.raid"));
		// similar compares content regardless of key order; the message names the condition that
		// failed.
		conditions.values().forEach(condition -> assertTrue(condition.similar(own), condition.toString()));
	}

	@Test
	void refusedSubscriptionClearsTheTokenAndClosesTheSessionWhileOtherErrorsAreLogged() throws Exception {
		// With this user id, the test expects channel.update to be refused for missing scopes.
		setting("user_id", "999");
		int mark = LOG.length();
		new TwitchEventSubClient();
		awaitLog(mark, "Could not subscribe to 'channel.update'. The proper scopes are missing");
		// The refusal must remove access_token from the settings file, as TwitchApi.clearToken
		// does.
		assertFalse(Files.readString(settings).contains("access_token"));
		// With the token gone the later subscriptions get 401: each is logged, and they go on.
		awaitLog(mark, "Could not subscribe to 'channel.subscription.end': (Unauthorized)");
		// The client then closes the session itself with NORMAL_CLOSURE.
		awaitLog(mark, "Twitch EventSub closing: NORMAL_CLOSURE");
		// A close the client asked for must not post ConnectionClosedEvent. The poll waits 300 ms
		// and may return null, which also passes.
		EventMessage event = EVENTS.poll(300, TimeUnit.MILLISECONDS);
		assertFalse(event instanceof ConnectionClosedEvent);
	}

	@Test
	void predictions() throws Exception {
		String prediction = """
				{"id":"p1","title":"Win?","started_at":"2026-01-01T00:00:00Z","locks_at":"2026-01-01T00:05:00Z",
				 "outcomes":[{"id":"o1","title":"Yes","color":"blue","users":3,"channel_points":500,"top_predictors":[]}]}""";
		// Each pair is the subscription suffix and the part of the event name, so "lock" expects
		// PredictionLockEvent.
		for (String[] phase : new String[][] { { "begin", "Begin" }, { "progress", "Progress" }, { "lock", "Lock" }, { "end", "End" } }) {
			EventMessage event = trigger("channel.prediction." + phase[0], prediction, "Prediction" + phase[1] + "Event");
			assertEquals(PredictionEventType.TYPE, event.getType());
			DataMap data = event.getData();
			assertEquals("p1", data.get(EventFields.PREDICTION_ID.key));
			assertEquals("Win?", data.get(EventFields.PREDICTION_TITLE.key));
			// One outcome gives a count of "1", as text.
			assertEquals("1", data.get(EventFields.PREDICTION_OUTCOME_COUNT.key));
			// top_predictors is in the input but not in PREDICTION_OUTCOME_FIELDS, so the expected
			// array lacks it.
			assertTrue(new JSONArray("[{\"id\":\"o1\",\"title\":\"Yes\",\"color\":\"blue\",\"users\":3,\"channel_points\":500}]")
					.similar(new JSONArray(data.get(EventFields.PREDICTION_OUTCOMES.key))));
		}
	}

	@Test
	void pollsKeepTheChoiceFieldsThatAChoiceHas() throws Exception {
		String poll = """
				{"id":"q1","title":"Map?","choices":[{"id":"c1","title":"A","votes":4,"channel_points_votes":3,"extra":1},{"id":"c2","title":"B"}],
				 "bits_voting":{"is_enabled":true,"amount_per_vote":10},"channel_points_voting":{"is_enabled":false,"amount_per_vote":0}}""";
		for (String phase : new String[] { "Begin", "Progress", "End" }) {
			EventMessage event = trigger("channel.poll." + phase.toLowerCase(), poll, "Poll" + phase + "Event");
			assertEquals(PollEventType.TYPE, event.getType());
			DataMap data = event.getData();
			assertEquals("q1", data.get(EventFields.POLL_ID.key));
			assertEquals("2", data.get(EventFields.POLL_CHOICE_COUNT.key));
			// c1 loses its extra field, which is not in POLL_CHOICE_FIELDS, and c2 keeps just the
			// two fields it has, because JsonArrayValue leaves out fields an element lacks.
			assertTrue(new JSONArray("[{\"id\":\"c1\",\"title\":\"A\",\"votes\":4,\"channel_points_votes\":3},{\"id\":\"c2\",\"title\":\"B\"}]")
					.similar(new JSONArray(data.get(EventFields.POLL_CHOICES.key))));
			// true becomes "1" and false "0"; amount_per_vote is kept as given, so disabled points
			// still read "0".
			assertEquals("1", data.get(EventFields.POLL_BITS_ENABLED.key));
			assertEquals("10", data.get(EventFields.POLL_BITS_PER_VOTE.key));
			assertEquals("0", data.get(EventFields.POLL_POINTS_ENABLED.key));
			assertEquals("0", data.get(EventFields.POLL_POINTS_PER_VOTE.key));
		}
	}

	@Test
	void pollVotingWithoutIsEnabledIsOffAtOnePerVote() throws Exception {
		// Empty choices and voting objects without is_enabled: both count as off, and bits report
		// "1" per vote despite amount_per_vote 10.
		DataMap data = trigger("channel.poll.begin",
				"{\"choices\":[],\"bits_voting\":{\"amount_per_vote\":10},\"channel_points_voting\":{}}", "PollBeginEvent").getData();
		assertEquals("0", data.get(EventFields.POLL_BITS_ENABLED.key));
		assertEquals("1", data.get(EventFields.POLL_BITS_PER_VOTE.key));
		assertEquals("0", data.get(EventFields.POLL_POINTS_ENABLED.key));
		assertEquals("1", data.get(EventFields.POLL_POINTS_PER_VOTE.key));
	}

	@Test
	void hypeTrainsFlattenTheLastContribution() throws Exception {
		String train = """
				{"total":700,"progress":200,"goal":1000,"level":2,"expires_at":"2026-01-01T00:05:00Z","top_contributions":[],
				 "last_contribution":{"user_id":"12","user_login":"alpha","user_name":"Alpha","type":"bits","total":500}}""";
		for (String phase : new String[] { "Begin", "Progress", "End" }) {
			EventMessage event = trigger("channel.hype_train." + phase.toLowerCase(), train, "HypeTrain" + phase + "Event");
			assertEquals(HypeTrainEventType.TYPE, event.getType());
			assertEquals("2", event.getData().get(EventFields.HYPE_LEVEL.key));
			// The parts are user_id, user_login, user_name, type and total, in that order.
			assertEquals("12,alpha,Alpha,bits,500", event.getData().get(EventFields.HYPE_LAST_CONTRIBUTION.key));
		}
		// With an empty contribution and no goal, each part becomes "-" and the goal becomes "-1".
		DataMap data = trigger("channel.hype_train.begin", "{\"top_contributions\":[],\"last_contribution\":{}}", "HypeTrainBeginEvent").getData();
		assertEquals("-,-,-,-,-", data.get(EventFields.HYPE_LAST_CONTRIBUTION.key));
		assertEquals("-1", data.get(EventFields.HYPE_GOAL.key));
	}

	@Test
	void goals() throws Exception {
		String goal = "{\"type\":\"follower\",\"description\":\"More\",\"is_achieved\":true,\"current_amount\":90,\"target_amount\":100}";
		for (String phase : new String[] { "Begin", "Progress", "End" }) {
			EventMessage event = trigger("channel.goal." + phase.toLowerCase(), goal, "Goal" + phase + "Event");
			assertEquals(GoalEventType.TYPE, event.getType());
			assertEquals("follower", event.getData().get(EventFields.GOAL_TYPE.key));
			// is_achieved true is stored as "1", and amounts are stored as their integer text.
			assertEquals("1", event.getData().get(EventFields.GOAL_ACHIEVED.key));
			assertEquals("90", event.getData().get(EventFields.GOAL_CURRENT_AMOUNT.key));
		}
	}

	@Test
	void charityCampaigns() throws Exception {
		String campaign = """
				{"charity_name":"Help","current_amount":{"value":123456789,"decimal_places":2,"currency":"EUR"},
				 "target_amount":{"value":500000,"decimal_places":2,"currency":"EUR"}}""";
		// The subscription types use start and stop, but the event names use Begin and End.
		for (String[] phase : new String[][] { { "start", "Begin" }, { "progress", "Progress" }, { "stop", "End" } }) {
			EventMessage event = trigger("channel.charity_campaign." + phase[0], campaign, "CharityCampaign" + phase[1] + "Event");
			assertEquals(CharityEventType.TYPE, event.getType());
			DataMap data = event.getData();
			assertEquals("Help", data.get(EventFields.CHARITY_NAME.key));
			// 123456789 with 2 decimal places is 1234567.89. The target 500000 gives the value
			// "5000.0" as plain double text, but "5000.00" when formatted, which keeps both
			// decimal places.
			assertEquals("1234567.89", data.get(EventFields.CURRENT_AMOUNT_VALUE.key));
			assertEquals("1234567.89 EUR", data.get(EventFields.CURRENT_AMOUNT_FORMATTED.key));
			assertEquals("5000.0", data.get(EventFields.TARGET_AMOUNT_VALUE.key));
			assertEquals("5000.00 EUR", data.get(EventFields.TARGET_AMOUNT_FORMATTED.key));
		}
	}

	@Test
	void charityAmountsFollowTheirDecimalPlacesAndDefaults() throws Exception {
		DataMap data = trigger("channel.charity_campaign.progress",
				"{\"current_amount\":{\"value\":5000,\"decimal_places\":0},\"target_amount\":{\"value\":12345,\"decimal_places\":3,\"currency\":\"USD\"}}",
				"CharityCampaignProgressEvent").getData();
		// With 0 decimal places and no currency, the amount reads "5000 ?", so a missing currency
		// shows as "?"; 12345 with 3 places reads "12.345".
		assertEquals("5000 ?", data.get(EventFields.CURRENT_AMOUNT_FORMATTED.key));
		assertEquals("12.345 USD", data.get(EventFields.TARGET_AMOUNT_FORMATTED.key));

		// With no amount objects at all, values read "0.0" and the formatted text is empty.
		data = trigger("channel.charity_campaign.progress", "{}", "CharityCampaignProgressEvent").getData();
		assertEquals("0.0", data.get(EventFields.CURRENT_AMOUNT_VALUE.key));
		assertEquals("", data.get(EventFields.CURRENT_AMOUNT_FORMATTED.key));
		assertEquals("0.0", data.get(EventFields.TARGET_AMOUNT_VALUE.key));
		assertEquals("", data.get(EventFields.TARGET_AMOUNT_FORMATTED.key));

		// A donation without an amount falls back in the same way.
		data = trigger("channel.charity_campaign.donate", "{\"user_name\":\"Alpha\"}", "CharityCampaignDonationEvent").getData();
		assertEquals("0.0", data.get(EventFields.DONATION_AMOUNT_VALUE.key));
		assertEquals("", data.get(EventFields.DONATION_AMOUNT_FORMATTED.key));
	}

	@Test
	void charityDonations() throws Exception {
		EventMessage event = trigger("channel.charity_campaign.donate",
				"{\"charity_name\":\"Help\",\"user_name\":\"Alpha\",\"amount\":{\"value\":12345,\"decimal_places\":2,\"currency\":\"USD\"}}",
				"CharityCampaignDonationEvent");
		assertEquals(CharityDonationEventType.TYPE, event.getType());
		assertEquals("Alpha", event.getData().get(EventFields.DONATION_USER_NAME.key));
		// 12345 with 2 decimal places gives 123.45.
		assertEquals("123.45", event.getData().get(EventFields.DONATION_AMOUNT_VALUE.key));
		assertEquals("123.45 USD", event.getData().get(EventFields.DONATION_AMOUNT_FORMATTED.key));
	}

	@Test
	void channelUpdates() throws Exception {
		DataMap data = trigger("channel.update",
				"{\"title\":\"Live\",\"language\":\"en\",\"category_name\":\"Chess\",\"content_classification_labels\":[\"Gambling\",\"ProfanityVulgarity\"]}",
				"ChannelUpdateEvent").getData();
		assertEquals("Live", data.get(EventFields.CHANNEL_TITLE.key));
		assertEquals("Chess", data.get(EventFields.CHANNEL_CATEGORY_NAME.key));
		assertEquals("Gambling,ProfanityVulgarity", data.get(EventFields.CHANNEL_CLASSIFICATIONS.key));
	}

	@Test
	void follows() throws Exception {
		EventMessage event = trigger("channel.follow", "{\"user_id\":\"1\",\"user_login\":\"alpha\",\"user_name\":\"Alpha\"}", "FollowEvent");
		assertInstanceOf(FollowEvent.class, event);
		assertEquals(FollowEventType.TYPE, event.getType());
		assertEquals("alpha", event.getData().get(EventFields.FOLLOW_USER_LOGIN.key));
		// A follow also sets LastFollower to user_name, not to user_login.
		assertEquals("Alpha", VariableStore.getInstance().get(VariableKeys.LastFollower.KEY));
	}

	@Test
	void raids() throws Exception {
		EventMessage event = trigger("channel.raid",
				"{\"from_broadcaster_user_id\":\"2\",\"from_broadcaster_user_login\":\"beta\",\"from_broadcaster_user_name\":\"Beta\",\"viewers\":42}", "RaidEvent");
		assertInstanceOf(RaidEvent.class, event);
		assertEquals("ON_TWITCH_NEW_RAID_EVENT", event.getType());
		assertEquals("42", event.getData().get(EventFields.RAID_VIEWERS.key));
		// A raid also sets LastRaider from from_broadcaster_user_name, and LastRaidViewers to the
		// viewer count as text.
		assertEquals("Beta", VariableStore.getInstance().get(VariableKeys.LastRaider.KEY));
		assertEquals("42", VariableStore.getInstance().get(VariableKeys.LastRaidViewers.KEY));
	}

	@Test
	void subscriptionEnds() throws Exception {
		EventMessage event = trigger("channel.subscription.end", "{\"user_name\":\"Alpha\",\"tier\":\"2000\",\"is_gift\":true}", "SubscriptionEndEvent");
		assertEquals(SubscriptionEventType.TYPE, event.getType());
		assertEquals("2000", event.getData().get(EventFields.SUB_TIER.key));
		// is_gift true is stored as "1"; tier is kept as given.
		assertEquals("1", event.getData().get(EventFields.SUB_IS_GIFT.key));
	}

	@Test
	void shoutoutsReceived() throws Exception {
		EventMessage event = trigger("channel.shoutout.receive", "{\"from_broadcaster_user_name\":\"Beta\",\"viewer_count\":7}", "ShoutOutEvent");
		assertEquals(ShoutoutEventType.TYPE, event.getType());
		assertEquals("Beta", event.getData().get(EventFields.SHOUTOUT_BROADCASTER_NAME.key));
		// Shoutout fields come from the from_broadcaster_* input, and viewer_count 7 is stored as
		// "7".
		assertEquals("7", event.getData().get(EventFields.SHOUTOUT_VIEWER_COUNT.key));
	}

	@Test
	void adBreaks() throws Exception {
		EventMessage event = trigger("channel.ad_break.begin", "{\"requester_user_name\":\"Alpha\",\"duration_seconds\":60,\"is_automatic\":true}", "AdBreakEvent");
		assertEquals(AdBreakEventType.TYPE, event.getType());
		// duration_seconds 60 is stored as AD_DURATION "60", and is_automatic true as "1".
		assertEquals("60", event.getData().get(EventFields.AD_DURATION.key));
		assertEquals("1", event.getData().get(EventFields.AD_AUTOMATIC.key));
	}

	@Test
	void bansAndUnbans() throws Exception {
		EventMessage event = trigger("channel.ban", "{\"moderator_user_name\":\"Mod\",\"user_name\":\"Troll\",\"reason\":\"spam\",\"is_permanent\":true}", "ChannelBanEvent");
		// Bans and unbans share the moderation type; names come from moderator_user_name and
		// user_name.
		assertEquals(ChannelModerationEventType.TYPE, event.getType());
		assertEquals("Troll", event.getData().get(EventFields.USER_NAME.key));
		assertEquals("spam", event.getData().get(EventFields.BAN_REASON.key));
		assertEquals("1", event.getData().get(EventFields.BAN_PERMANENT.key));

		event = trigger("channel.unban", "{\"moderator_user_name\":\"Mod\",\"user_name\":\"Troll\"}", "ChannelUnbanEvent");
		assertEquals(ChannelModerationEventType.TYPE, event.getType());
		assertEquals("Mod", event.getData().get(EventFields.MOD_NAME.key));
	}

	@Test
	void cheersArePostedAndLogged() throws Exception {
		int mark = LOG.length();
		EventMessage event = trigger("channel.cheer", "{\"user_name\":\"Alpha\",\"bits\":100,\"message\":\"Cheer100\",\"is_anonymous\":true}", "CheerEvent");
		assertEquals(CheerEventType.TYPE, event.getType());
		assertEquals("Alpha", event.getData().get(EventFields.USER_NAME.key));
		assertEquals("100", event.getData().get(EventFields.CHEER_BITS.key));
		assertEquals("Cheer100", event.getData().get(EventFields.CHEER_MESSAGE.key));
		assertEquals("1", event.getData().get(EventFields.CHEER_ANONYMOUS.key));
		// Besides being posted, a cheer is logged as an INFO line with the user name and the bits.
		awaitLog(mark, "[INFO] [Twitch] Alpha cheered with 100 bits");
	}

	@Test
	@Order(Integer.MAX_VALUE) // it drops the channel.cheer subscription that cheersArePostedAndLogged needs
	void revocationsAreLoggedAsWarnings() throws Exception {
		int mark = LOG.length();
		// Has the server revoke channel.cheer; the client must log a warning with the reason and
		// the revoked type.
		post("/revoke?type=channel.cheer", "");
		awaitLog(mark, "[WARN] [Twitch] Twitch EventSub subscriptions have partly be revoked: authorization_revoked -> channel.cheer");
	}

	@Test
	void closesTheClientDidNotStartAreLoggedAndPosted() throws Exception {
		// Without a valid token no subscription is made, so the server closes the session with 4003.
		setting("access_token", "wrong");
		int mark = LOG.length();
		new TwitchEventSubClient();
		awaitLog(mark, "Could not subscribe to 'channel.subscription.end': (Unauthorized)");
		// A close the client did not ask for is logged with its code and reason, then posted as
		// ConnectionClosedEvent.
		awaitLog(mark, "EventSub Closed (4003) - Twitch did not receive subscription within timeframe.");
		assertInstanceOf(ConnectionClosedEvent.class, EVENTS.poll(5, TimeUnit.SECONDS));

		// Calls the close handler directly with a null session. The log must show the close code
		// name, then the reason on the next line, and an event must be posted.
		client.onClose(null, new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "bye"));
		awaitLog(mark, "Twitch EventSub closing: GOING_AWAY\n[INFO] [Twitch] Twitch EventSub closing: bye");
		assertInstanceOf(ConnectionClosedEvent.class, EVENTS.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void malformedMessagesAreLoggedAsErrorsAndOtherTypesIgnored() {
		// Each message lacks exactly one needed part; the first output after the mark must be an
		// ERROR line naming that part.
		String[][] cases = {
				{ "{\"metadata\":{\"message_type\":\"session_welcome\"}}", "welcome message does not have a payload" },
				{ "{\"metadata\":{\"message_type\":\"session_welcome\"},\"payload\":{}}", "welcome message does not have a session object" },
				{ "{\"metadata\":{\"message_type\":\"notification\"}}", "notification message does not have a payload" },
				{ "{\"metadata\":{\"message_type\":\"notification\"},\"payload\":{\"subscription\":{}}}", "does not have an event object" },
				{ "{\"metadata\":{\"message_type\":\"notification\"},\"payload\":{\"event\":{}}}", "does not have a subscription object" },
				{ "{\"metadata\":{\"message_type\":\"revocation\"}}", "revoke message does not have a payload" },
				{ "{\"metadata\":{\"message_type\":\"revocation\"},\"payload\":{}}", "revoke message does not have a subscription object" } };
		for (String[] message : cases) {
			int mark = LOG.length();
			client.onMessage(message[0]);
			assertTrue(LOG.substring(mark).startsWith("[ERROR] [Twitch] ") && LOG.substring(mark).contains(message[1]), message[0]);
		}
		int mark = LOG.length();
		// Keepalive, reconnect and unknown types must print nothing at all.
		for (String type : new String[] { "session_keepalive", "session_reconnect", "unknown" }) {
			client.onMessage("{\"metadata\":{\"message_type\":\"" + type + "\"},\"payload\":{}}");
		}
		assertEquals("", LOG.substring(mark));
	}

	/**
	 * Reads the file, changes one key and writes it back, so the other settings stay; reset()
	 * restores the file before the next test.
	 */
	private static void setting(String key, String value) throws Exception {
		Properties properties = new Properties();
		try (var in = Files.newInputStream(settings)) {
			properties.load(in);
		}
		properties.setProperty(key, value);
		try (var out = Files.newOutputStream(settings)) {
			properties.store(out, null);
		}
	}

	/**
	 * Sends a POST to the server's control endpoint and returns the reply body; trigger requires
	 * "1".
	 */
	private static String post(String path, String body) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(STUB_INPUT + path)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * Has the stand-in send a notification of the type, and waits for the event of that name.
	 */
	private static EventMessage trigger(String type, String event, String eventName) throws Exception {
		// Cleared first, so only events caused by this notification are searched.
		EVENTS.clear();
		// Any reply other than "1" fails at once, before the wait.
		assertEquals("1", post("/trigger?type=" + type, event));
		// Skips events with other names. The wait ends when no event arrives for 5 s, so a steady
		// stream of other events keeps it going.
		for (EventMessage posted; (posted = EVENTS.poll(5, TimeUnit.SECONDS)) != null;) {
			if (posted.getName().equals(eventName)) {
				return posted;
			}
		}
		// fail always throws; returning it lets the method end without a value of its own.
		return fail("no " + eventName);
	}

	private static void awaitLog(int mark, String text) throws InterruptedException {
		// Checks every 20 ms, up to 750 times (about 15 s), looking only at text from the mark on.
		for (int i = 0; i < 750 && LOG.indexOf(text, mark) < 0; i++) {
			Thread.sleep(20);
		}
		// Checks once more after the loop, so a timeout fails with the text that was never logged.
		assertTrue(LOG.indexOf(text, mark) >= 0, "not logged: " + text);
	}
}
