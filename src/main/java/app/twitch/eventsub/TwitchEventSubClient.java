/*
 * Keeps one websocket connection to Twitch EventSub and turns the messages it receives into
 * application events. The constructor connects, and the container then calls the annotated
 * callbacks on the same instance. onOpen stores the session. onMessage branches on the metadata
 * message type. A welcome stores the session id and creates the channel subscriptions, and the
 * subscribe calls depend on that id. A notification is flattened into a DataMap of string fields,
 * posted on the EventBus and logged. The closing flag is shared between subscribe and onClose: it
 * is set when a 403 answer forces the session shut, so that close is not reported as a lost
 * connection.
 */
package app.twitch.eventsub;

import app.core.data.DataMap;
import app.core.data.JsonArrayValue;
import app.core.logging.Logger;
import app.core.variables.VariableKeys;
import app.core.variables.VariableStore;
import app.eventbus.EventBus;
import app.twitch.eventsub.events.ConnectionClosedEvent;
import app.twitch.eventsub.events.EventMessage;
import app.twitch.eventsub.events.FollowEvent;
import app.twitch.eventsub.events.RaidEvent;
import app.twitch.eventsub.types.AdBreakEventType;
import app.twitch.eventsub.types.ChannelModerationEventType;
import app.twitch.eventsub.types.CharityDonationEventType;
import app.twitch.eventsub.types.CharityEventType;
import app.twitch.eventsub.types.CheerEventType;
import app.twitch.eventsub.types.FollowEventType;
import app.twitch.eventsub.types.GoalEventType;
import app.twitch.eventsub.types.HypeTrainEventType;
import app.twitch.eventsub.types.PollEventType;
import app.twitch.eventsub.types.PredictionEventType;
import app.twitch.eventsub.types.ShoutoutEventType;
import app.twitch.eventsub.types.SubscriptionEventType;

import java.io.IOException;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Twitch EventSub client.<br />
 * 
 * Opens a websocket connection to Twitch EventSub, subscribes to a set of channel events once
 * the session is welcomed and posts every received notification as an event on the event bus.
 */
@ClientEndpoint
public final class TwitchEventSubClient {

    /**
     * Open websocket session, stored by onOpen and cleared by closeSession; it stays null until
     * the container opens the connection and again after closeSession.
     */
    private Session session;
    // Id of the EventSub session, needed to create the subscriptions.
    private String  sessionId;
    // Set when the connection is closed on purpose; no closed event is posted then.
    private AtomicBoolean closing;
    

    /**
     * Connects synchronously with this instance as the endpoint. A DeploymentException is logged
     * and rethrown to the caller. Any other Exception or Error is only logged, so construction
     * still completes and logs "done" even when no connection was made.
     */
    public TwitchEventSubClient() throws DeploymentException {
    	this.session = null;
    	// Stays empty until a session_welcome arrives; each subscription request sends this value,
    	// so subscribing before the welcome would use the empty id.
    	this.sessionId = "";
    	
    	// Starts false so that any close not started by subscribe posts a ConnectionClosedEvent;
    	// nothing in this class resets it once it is set.
    	this.closing = new AtomicBoolean(false);

        Logger.getInstance().info("Twitch", "Start Twitch EventSub websocket...");
    	
        try {
             // The container comes from the JSR 356 service lookup; the same container then builds
             // the session for this endpoint.
             WebSocketContainer container = ContainerProvider.getWebSocketContainer();
             // The timeout is in milliseconds, 300000 ms = 300 s = 5 minutes, and it is set before
             // connectToServer so that the new session picks it up.
             container.setDefaultMaxSessionIdleTimeout(300000); // 5 minutes
             
             // Passing this annotated instance makes the container route onOpen, onMessage,
             // onError and onClose to it; a malformed URL throws URISyntaxException, which lands
             // in the generic Exception branch below.
             container.connectToServer(this, new URI(TwitchApi.getEventSubUrl()));  
        } catch (DeploymentException err) {
        	// The cause is logged here before the exception is rethrown, so the caller still sees
        	// the failure.
        	Logger.getInstance().error("Twitch", "Connecting Twitch EventSub WebSocket: " + err.getMessage());
        	
        	// Rethrowing is the only way the caller learns that the connection could not be
        	// deployed.
        	throw err;
        } catch (Exception err) {
        	// Swallowed here; the constructor returns normally and session stays null.
        	Logger.getInstance().error("Twitch", "Twitch PubSub WebSocket execption error: " + err.getMessage());
        } catch (Error error) {
        	// Errors are caught as well and only logged, so construction still completes.
        	Logger.getInstance().error("Twitch", "Twitch PubSub WebSocket error: " + error.getMessage());
        }

        // Logged on every path that does not rethrow, including the swallowed failures above.
        Logger.getInstance().info("Twitch", "Start Twitch EventSub websocket... done!");
    }

    /**
     * Called by the container once the handshake is done; closeSession later needs the session
     * stored here.
     */
    @OnOpen
    public final void onOpen(Session session) {
    	// Logged before the session is stored; nothing is sent to Twitch here, since subscriptions
    	// wait for the welcome message.
    	Logger.getInstance().info("Twitch", "Twitch EventSub connection opened...");
    	// Replaces any earlier value; closeSession later closes exactly this session.
    	this.session = session;
    }
    
    /**
     * Only logs the throwable's message; the session is not closed and no event is posted here, so
     * any resulting close shows up through onClose.
     */
    @OnError
    public final void onError(Session session, Throwable throwable) {
    	// Logged at info level even though it reports an error.
    	Logger.getInstance().info("Twitch", "Twitch EventSub error: " + throwable.getMessage());
    }

    /**
     * Logs why the connection ended, then reports the loss on the bus unless subscribe closed the
     * session on purpose.
     */
    @OnClose
    public final void onClose(Session session, CloseReason reason) {
        // Codes 4000 to 4007 each get their own explanation with the reason phrase; any other code
        // falls to the default branch, which logs the code and the phrase on two lines.
        switch (reason.getCloseCode().getCode()) {
        	case 4000: Logger.getInstance().info("Twitch", "EventSub Closed (4000) - Twitch Server issues ("+ reason.getReasonPhrase() + ")"); break;
        	case 4001: Logger.getInstance().info("Twitch", "EventSub Closed (4001) - Twitch received custom messages which is not allowed. (" + reason.getReasonPhrase() + ")"); break;
        	case 4002: Logger.getInstance().info("Twitch", "EventSub Closed (4002) - Twitch did not receive ping pong commmunication. (" + reason.getReasonPhrase() + ")"); break;
        	case 4003: Logger.getInstance().info("Twitch", "EventSub Closed (4003) - Twitch did not receive subscription within timeframe. (" + reason.getReasonPhrase() + ")"); break;
        	case 4004: Logger.getInstance().info("Twitch", "EventSub Closed (4004) - This connection has been disconnected within the reconnect procedure. (" + reason.getReasonPhrase() + ")"); break;
        	case 4005: Logger.getInstance().info("Twitch", "EventSub Closed (4005) - Transient network timeout. (" + reason.getReasonPhrase() + ")"); break;
        	case 4006: Logger.getInstance().info("Twitch", "EventSub Closed (4006) - Transient network error. (" + reason.getReasonPhrase() + ")"); break;
        	case 4007: Logger.getInstance().info("Twitch", "EventSub Closed (4007) - Reconnect URL is invalid. (" + reason.getReasonPhrase() + ")"); break;
        	// Covers standard close codes and anything outside the 4000 to 4007 range handled
        	// above.
        	default:
        		Logger.getInstance().info("Twitch", "Twitch EventSub closing: " + reason.getCloseCode());
        		Logger.getInstance().info("Twitch", "Twitch EventSub closing: " + reason.getReasonPhrase());
        	}
		// closing is set only in subscribe, right before closeSession, so the close it triggers is
		// kept off the bus; every other close, such as 4002 or a network error, posts
		// ConnectionClosedEvent.
		if(!closing.get()){
			// Listeners get only the fact of the close; the code and reason are only in the log.
			EventBus.getInstance().post(new ConnectionClosedEvent());
		}
    }
    
    /**
     * Closes the session if there is one and forgets it.
     */
    private void closeSession() {
    	// An IOException from close is ignored so that the reference is still cleared below.
    	try {
    		// The null check makes a call before onOpen, or a second call, a no-op.
    		if (this.session != null) {
    			this.session.close();
    		}
    	} catch (IOException exc) {
    		// ignored
    	}
    	
    	// Cleared even if close failed, so a later call does nothing.
    	this.session = null;
    }
    
    /**
     * Each text frame is one JSON message. metadata.message_type selects the branch. A missing
     * metadata object becomes "error" and a missing message_type becomes "", and neither matches a
     * case, so such messages are dropped without logging.
     */
    @OnMessage
    public final void onMessage(String m) {
    	// m is json
    	JsonMessage msg = new JsonMessage(m);
    	// The has check keeps a message without metadata from reaching optJSONObject;
    	// metadataObject is then null and the type becomes "error".
    	JSONObject metadataObject = (msg.has("metadata"))? msg.optJSONObject("metadata") : null;
		// "error" is only a marker that matches no case label below.
		String messageType = (metadataObject != null)? 
				metadataObject.optString("message_type","") : "error";
    	
    	// Unlisted message types fall out of the switch unhandled.
    	switch (messageType) {
    	case "session_welcome":
			// Both getPayload and the session lookup are checked for null before use, and each
			// failure logs the full message.
			JSONObject payloadObject = msg.getPayload();
			JSONObject sessionObject = (payloadObject != null)? payloadObject.optJSONObject("session") : null;
			// A welcome without a payload is logged at the else below, and no subscriptions are
			// created.
			if (payloadObject != null) {
				// Without a session object no id is stored, so no subscriptions are attempted.
				if (sessionObject == null) {
					Logger.getInstance().error("Twitch", "Twitch EventSub welcome message does not have a session object. Received:\n" + msg.toString());	
				} else {
					// Store session ID for future reference.
					this.sessionId = sessionObject.optString("id");
					
					// Other session info, currently unused
					int keepaliveTimeoutSeconds = sessionObject.optInt("keepalive_timeout_seconds", 10);
					// Read with an empty default when the welcome carries no reconnect URL.
					String reconnectUrl = sessionObject.optString("reconnect_url","");
					
					// Now subscribe to the events ...
					subscribe("channel.update","2");
					
					// Follow version 2 needs both a broadcaster and a moderator id, so it uses the
					// three-argument overload with the own user id in both places.
					subscribe("channel.follow","2", new JSONObject()
							.put("broadcaster_user_id",TwitchApi.getUserId())
							.put("moderator_user_id",TwitchApi.getUserId()));
					
					// Each two-argument call sends the own user id as broadcaster_user_id. The
					// calls run one after another on this callback, and each makes a separate API
					// request. A 403 in one call closes the session, but the calls below it still
					// execute.
					subscribe("channel.hype_train.begin","1");
					subscribe("channel.hype_train.progress","1");
					subscribe("channel.hype_train.end","1");
					
					// Goal begin, progress and end are three separate subscription types, and each
					// needs its own request.
					subscribe("channel.goal.begin","1");
					subscribe("channel.goal.progress","1");
					subscribe("channel.goal.end","1");
					
					// The donate type at the end of this group gets its own handler, while start,
					// progress and stop share buildCharityCampaignData.
					subscribe("channel.charity_campaign.start","1");
					subscribe("channel.charity_campaign.progress","1");
					subscribe("channel.charity_campaign.stop","1");
					subscribe("channel.charity_campaign.donate","1");
					
					// Lock is the only extra phase here compared with polls; all four types are
					// handled by buildPredictionData.
					subscribe("channel.prediction.begin","1");
					subscribe("channel.prediction.progress","1");
					subscribe("channel.prediction.lock","1");
					subscribe("channel.prediction.end","1");
					
					// All three poll phases share buildPollData and differ only in the posted
					// event name.
					subscribe("channel.poll.begin","1");
					subscribe("channel.poll.progress","1");
					subscribe("channel.poll.end","1");
					
					// Ban and unban notifications are posted with the same moderation type
					// constant.
					subscribe("channel.unban","1");
					subscribe("channel.ban","1");
					
					subscribe("channel.cheer","1");
					
					// The raid condition filters on to_broadcaster_user_id, so only raids coming
					// into the own channel are delivered, not outgoing ones.
					subscribe("channel.raid","1", new JSONObject().put("to_broadcaster_user_id", TwitchApi.getUserId()));
					
					// Ad break begin uses the default broadcaster condition like most types.
					subscribe("channel.ad_break.begin", "1");
					
					// Shoutout receive, like follow version 2, needs the moderator id as well, so
					// both ids are set to the own user.
					subscribe("channel.shoutout.receive","1", new JSONObject()
							.put("broadcaster_user_id",TwitchApi.getUserId())
							.put("moderator_user_id",TwitchApi.getUserId()));
					
					// Subscription end is the only subscription event type created here.
					subscribe("channel.subscription.end","1");
					
				}
			} else {
				Logger.getInstance().error("Twitch", "Twitch EventSub welcome message does not have a payload. Received:\n" + msg.toString());
			}
    		// The welcome branch ends here whether or not the subscriptions were attempted.
    		break;
    	// Keepalives carry no data to act on and are accepted without logging.
    	case "session_keepalive":
    		// nothing to do
    		break;
    	// A notification needs a payload holding both an event and a subscription object;
    	// subscription.type picks the case, and types with no case are ignored.
    	case "notification":
			// The variable declared in the welcome case is reused here because all switch cases
			// share one scope.
			payloadObject = msg.getPayload();
			// Without a payload there is nothing to read, so the full message is logged instead.
			if (payloadObject == null) {
				Logger.getInstance().error("Twitch", "Twitch EventSub notification message does not have a payload. Received:\n" + msg.toString());
			} else {
				// Assigned fresh in each case; each case builds its own DataMap and posts it.
				DataMap data;
				// The event object holds the fields of this notification and is read by each case
				// below.
				JSONObject eventObject = payloadObject.optJSONObject("event");
				// Only its type field is read, to pick the case below.
				JSONObject subscriptionObject = payloadObject.optJSONObject("subscription");
				
				// Without an event object nothing is posted; the else at the end logs the message.
				if (eventObject != null) {
					// The type lives only in the subscription object, so without it no case can be
					// chosen.
					if (subscriptionObject != null) {
						// The default "Unknown Type" matches no label, so a subscription without a
						// type is skipped silently.
						switch (subscriptionObject.optString("type", "Unknown Type")) {
						// The four prediction phases use the same builder and log layout; only the
						// event name and the log label differ.
						case "channel.prediction.begin":
							data = buildPredictionData(eventObject);
							
		                	// The event name tells the prediction phase apart, while
		                	// PredictionEventType.TYPE is the same for all four.
		                	EventBus.getInstance().post(new EventMessage("PredictionBeginEvent", PredictionEventType.TYPE, data));
		                	
							// Reads back from the DataMap, so the log shows exactly the stored
							// strings, such as the outcome count as text.
							Logger.getInstance().info(
									"Twitch", 
									"Prediction Begin (id = " + data.get(EventFields.PREDICTION_ID.key) + ")" +
									"\n          Title:          " + data.get(EventFields.PREDICTION_TITLE.key) +
									"\n          Outcome count:  " + data.get(EventFields.PREDICTION_OUTCOME_COUNT.key));
							
							break;
						// Same handling as begin, posted as PredictionProgressEvent.
						case "channel.prediction.progress":
							data = buildPredictionData(eventObject);
							
		                	EventBus.getInstance().post(new EventMessage("PredictionProgressEvent", PredictionEventType.TYPE, data));
		                	
							Logger.getInstance().info(
									"Twitch", 
									"Prediction Progress (id = " + data.get(EventFields.PREDICTION_ID.key) + ")" +
									"\n          Title:          " + data.get(EventFields.PREDICTION_TITLE.key) +
									"\n          Outcome count:  " + data.get(EventFields.PREDICTION_OUTCOME_COUNT.key));
							
							break;
						// Same handling as begin, posted as PredictionLockEvent.
						case "channel.prediction.lock":
							data = buildPredictionData(eventObject);
							
		                	EventBus.getInstance().post(new EventMessage("PredictionLockEvent", PredictionEventType.TYPE, data));
		                	
							Logger.getInstance().info(
									"Twitch", 
									"Prediction Lock (id = " + data.get(EventFields.PREDICTION_ID.key) + ")" +
									"\n          Title:          " + data.get(EventFields.PREDICTION_TITLE.key) +
									"\n          Outcome count:  " + data.get(EventFields.PREDICTION_OUTCOME_COUNT.key));
							
							break;
						// Same handling as begin, posted as PredictionEndEvent.
						case "channel.prediction.end":
							data = buildPredictionData(eventObject);
							
		                	EventBus.getInstance().post(new EventMessage("PredictionEndEvent", PredictionEventType.TYPE, data));
		                	
							Logger.getInstance().info(
									"Twitch", 
									"Prediction End (id = " + data.get(EventFields.PREDICTION_ID.key) + ")" +
									"\n          Title:          " + data.get(EventFields.PREDICTION_TITLE.key) +
									"\n          Outcome count:  " + data.get(EventFields.PREDICTION_OUTCOME_COUNT.key));
							
							break;
						// The three poll phases share buildPollData and differ only in the event
						// name and the log label.
						case "channel.poll.begin":
							data = buildPollData(eventObject);
							
		                	EventBus.getInstance().post(new EventMessage("PollBeginEvent", PollEventType.TYPE, data));
		                	
							Logger.getInstance().info(
									"Twitch", 
									"Poll Begin (id = " + data.get(EventFields.POLL_ID.key) + ")" +
									"\n          Title:          " + data.get(EventFields.POLL_TITLE.key) +
									"\n          Choice count:  " + data.get(EventFields.POLL_CHOICE_COUNT.key));
							
							break;
						// Same handling as poll begin, posted as PollProgressEvent.
						case "channel.poll.progress":
							data = buildPollData(eventObject);
							
		                	EventBus.getInstance().post(new EventMessage("PollProgressEvent", PollEventType.TYPE, data));
		                	
							Logger.getInstance().info(
									"Twitch", 
									"Poll Progress (id = " + data.get(EventFields.POLL_ID.key) + ")" +
									"\n          Title:          " + data.get(EventFields.POLL_TITLE.key) +
									"\n          Choice count:  " + data.get(EventFields.POLL_CHOICE_COUNT.key));
							
							break;
						// Same handling as poll begin, posted as PollEndEvent.
						case "channel.poll.end":
							data = buildPollData(eventObject);
							
		                	EventBus.getInstance().post(new EventMessage("PollEndEvent", PollEventType.TYPE, data));
		                	
							Logger.getInstance().info(
									"Twitch", 
									"Poll End (id = " + data.get(EventFields.POLL_ID.key) + ")" +
									"\n          Title:          " + data.get(EventFields.POLL_TITLE.key) +
									"\n          Choice count:  " + data.get(EventFields.POLL_CHOICE_COUNT.key));
							
							break;
						// Missing numbers become -1. top_contributions is kept as raw JSON text.
						// last_contribution is flattened in the order user_id, user_login,
						// user_name, type, total, with "-" for each missing field: user_id "7",
						// login "ann", name "Ann", type "bits" and total 500 give
						// "7,ann,Ann,bits,500".
						case "channel.hype_train.begin":
							// Get values first
							int total = eventObject.optInt("total", -1);
							int progress = eventObject.optInt("progress", -1);
							int goal = eventObject.optInt("goal", -1);
							int level = eventObject.optInt("level", -1);
							// optString without a default gives an empty string when the key is
							// absent.
							String startedAt = eventObject.optString("started_at");
							String expiresAt = eventObject.optString("expires_at");
							// Stored as JSON text below instead of being flattened like the last
							// contribution.
							JSONArray topContributions = eventObject.optJSONArray("top_contributions");
							JSONObject lastContributionObject = eventObject.optJSONObject("last_contribution");
							// Flatten the Last Contribution
							String lastContribution = 
									lastContributionObject.optString("user_id", "-") + "," + 
									lastContributionObject.optString("user_login", "-") + "," + 
									lastContributionObject.optString("user_name", "-") + "," + 
									lastContributionObject.optString("type", "-") + "," + 
									lastContributionObject.optString("total", "-"); 

							// Store them in the data object
							data = new DataMap();
							// Each int is stored as its decimal string, so -1 ends up as "-1" for
							// a missing field.
							data.put(EventFields.HYPE_TOTAL.key,""+total);
							data.put(EventFields.HYPE_PROGRESS.key,""+progress);
							data.put(EventFields.HYPE_GOAL.key,""+goal);
							data.put(EventFields.HYPE_LEVEL.key,""+level);
							data.put(EventFields.HYPE_STARTED_AT.key,startedAt);
							data.put(EventFields.HYPE_EXPIRES_AT.key,expiresAt);
							data.put(EventFields.HYPE_LAST_CONTRIBUTION.key,lastContribution);
							// JSONArray.toString gives compact JSON text, such as
							// [{"user_id":"7","type":"bits","total":500}].
							data.put(EventFields.HYPE_TOP_CONTRIBUTIONS.key,topContributions.toString());
							
		                	// The event name tells the phase apart; all three hype train phases
		                	// share HypeTrainEventType.TYPE.
		                	EventBus.getInstance().post(new EventMessage("HypeTrainBeginEvent", HypeTrainEventType.TYPE, data));
		                	
							// Progress is shown as progress/goal, so with progress 300 and goal
							// 1000 at level 2 the line reads "300/1000 at level 2".
							Logger.getInstance().info(
									"Twitch", 
									"Hypetrain Start" + 
									"\n          Progress         " + progress + "/" + goal +" at level " + level + 
									"\n          Total:           " + total + 
									"\n          Expires at:      " + expiresAt);
							
							break;
						// Same extraction as begin, reusing the locals declared there, and posted
						// as HypeTrainProgressEvent.
						case "channel.hype_train.progress":
							// Get values first
							total = eventObject.optInt("total", -1);
							progress = eventObject.optInt("progress", -1);
							goal = eventObject.optInt("goal", -1);
							level = eventObject.optInt("level", -1);
							startedAt = eventObject.optString("started_at");
							expiresAt = eventObject.optString("expires_at");
							topContributions = eventObject.optJSONArray("top_contributions");
							lastContributionObject = eventObject.optJSONObject("last_contribution");
							// Flatten the Last Contribution
							lastContribution = 
									lastContributionObject.optString("user_id", "-") + "," + 
									lastContributionObject.optString("user_login", "-") + "," + 
									lastContributionObject.optString("user_name", "-") + "," + 
									lastContributionObject.optString("type", "-") + "," + 
									lastContributionObject.optString("total", "-"); 

							// Store them in the data object
							data = new DataMap();
							data.put(EventFields.HYPE_TOTAL.key,""+total);
							data.put(EventFields.HYPE_PROGRESS.key,""+progress);
							data.put(EventFields.HYPE_GOAL.key,""+goal);
							data.put(EventFields.HYPE_LEVEL.key,""+level);
							data.put(EventFields.HYPE_STARTED_AT.key,startedAt);
							data.put(EventFields.HYPE_EXPIRES_AT.key,expiresAt);
							data.put(EventFields.HYPE_LAST_CONTRIBUTION.key,lastContribution);
							data.put(EventFields.HYPE_TOP_CONTRIBUTIONS.key,topContributions.toString());
							
		                	EventBus.getInstance().post(new EventMessage("HypeTrainProgressEvent", HypeTrainEventType.TYPE, data));
		                	
							Logger.getInstance().info(
									"Twitch", 
									"Hypetrain Progress" + 
									"\n          Progress         " + progress + "/" + goal +" at level " + level + 
									"\n          Total:           " + total + 
									"\n          Expires at:      " + expiresAt);
							
							break;
						// Same extraction as begin, posted as HypeTrainEndEvent.
						case "channel.hype_train.end":
							// Get values first
							total = eventObject.optInt("total", -1);
							progress = eventObject.optInt("progress", -1);
							goal = eventObject.optInt("goal", -1);
							level = eventObject.optInt("level", -1);
							startedAt = eventObject.optString("started_at");
							expiresAt = eventObject.optString("expires_at");
							topContributions = eventObject.optJSONArray("top_contributions");
							lastContributionObject = eventObject.optJSONObject("last_contribution");
							// Flatten the Last Contribution
							lastContribution = 
									lastContributionObject.optString("user_id", "-") + "," + 
									lastContributionObject.optString("user_login", "-") + "," + 
									lastContributionObject.optString("user_name", "-") + "," + 
									lastContributionObject.optString("type", "-") + "," + 
									lastContributionObject.optString("total", "-"); 

							// Store them in the data object
							data = new DataMap();
							data.put(EventFields.HYPE_TOTAL.key,""+total);
							data.put(EventFields.HYPE_PROGRESS.key,""+progress);
							data.put(EventFields.HYPE_GOAL.key,""+goal);
							data.put(EventFields.HYPE_LEVEL.key,""+level);
							data.put(EventFields.HYPE_STARTED_AT.key,startedAt);
							data.put(EventFields.HYPE_EXPIRES_AT.key,expiresAt);
							data.put(EventFields.HYPE_LAST_CONTRIBUTION.key,lastContribution);
							data.put(EventFields.HYPE_TOP_CONTRIBUTIONS.key,topContributions.toString());
							
		                	EventBus.getInstance().post(new EventMessage("HypeTrainEndEvent", HypeTrainEventType.TYPE, data));
		                	
							Logger.getInstance().info(
									"Twitch", 
									"Hypetrain End" + 
									"\n          Progress         " + progress + "/" + goal +" at level " + level + 
									"\n          Total:           " + total + 
									"\n          Expires at:      " + expiresAt);
							
							break;
						// current_amount defaults to 0 and target_amount to 1, so a notification
						// without amounts reads as progress 0/1. is_achieved is stored as "1" or
						// "0".
						case "channel.goal.begin":
							String type = eventObject.optString("type");
							String description = eventObject.optString("description");
							boolean isAchieved = eventObject.optBoolean("is_achieved");
							int currentAmount = eventObject.optInt("current_amount",0);
							// The default of 1 rather than 0 keeps a missing target from being
							// stored as 0.
							int targetAmount = eventObject.optInt("target_amount",1);
							startedAt = eventObject.optString("started_at");
							String endedAt = eventObject.optString("ended_at");

							// Store them in the data object
							data = new DataMap();
							data.put(EventFields.GOAL_TYPE.key,type);
							data.put(EventFields.GOAL_DESCRIPTION.key,description);
							// Booleans are stored as "1"/"0" here, as in the other cases.
							data.put(EventFields.GOAL_ACHIEVED.key,isAchieved?"1":"0");
							data.put(EventFields.GOAL_CURRENT_AMOUNT.key,""+currentAmount);
							data.put(EventFields.GOAL_TARGET_AMOUNT.key,""+targetAmount);
							data.put(EventFields.GOAL_STARTED_AT.key,startedAt);
							data.put(EventFields.GOAL_ENDED_AT.key,endedAt);
							
		                	// GoalEventType.TYPE is shared by all goal phases; the event name
		                	// marks the phase.
		                	EventBus.getInstance().post(new EventMessage("GoalBeginEvent", GoalEventType.TYPE, data));

							// The ended_at value is logged under the label "Expires at".
							Logger.getInstance().info("Twitch", 
									"Goal Start" + 
									"\n          Type:           " + type + 
									"\n          Progress         " + currentAmount + "/" + targetAmount + 
									"\n          Expires at:      " + endedAt);
							
							break;
						// Same extraction as goal begin, posted as GoalProgressEvent.
						case "channel.goal.progress":
							type = eventObject.optString("type");
							description = eventObject.optString("description");
							isAchieved = eventObject.optBoolean("is_achieved");
							currentAmount = eventObject.optInt("current_amount",0);
							targetAmount = eventObject.optInt("target_amount",1);
							startedAt = eventObject.optString("started_at");
							endedAt = eventObject.optString("ended_at");

							// Store them in the data object
							data = new DataMap();
							data.put(EventFields.GOAL_TYPE.key,type);
							data.put(EventFields.GOAL_DESCRIPTION.key,description);
							data.put(EventFields.GOAL_ACHIEVED.key,isAchieved?"1":"0");
							data.put(EventFields.GOAL_CURRENT_AMOUNT.key,""+currentAmount);
							data.put(EventFields.GOAL_TARGET_AMOUNT.key,""+targetAmount);
							data.put(EventFields.GOAL_STARTED_AT.key,startedAt);
							data.put(EventFields.GOAL_ENDED_AT.key,endedAt);
							
		                	EventBus.getInstance().post(new EventMessage("GoalProgressEvent", GoalEventType.TYPE, data));

							Logger.getInstance().info("Twitch", 
									"Goal Progress" + 
									"\n          Type:           " + type + 
									"\n          Progress         " + currentAmount + "/" + targetAmount + 
									"\n          Expires at:      " + endedAt);
							
							break;
						// Same extraction as goal begin, posted as GoalEndEvent.
						case "channel.goal.end":
							type = eventObject.optString("type");
							description = eventObject.optString("description");
							isAchieved = eventObject.optBoolean("is_achieved");
							currentAmount = eventObject.optInt("current_amount",0);
							targetAmount = eventObject.optInt("target_amount",1);
							startedAt = eventObject.optString("started_at");
							endedAt = eventObject.optString("ended_at");

							// Store them in the data object
							data = new DataMap();
							data.put(EventFields.GOAL_TYPE.key,type);
							data.put(EventFields.GOAL_DESCRIPTION.key,description);
							data.put(EventFields.GOAL_ACHIEVED.key,isAchieved?"1":"0");
							data.put(EventFields.GOAL_CURRENT_AMOUNT.key,""+currentAmount);
							data.put(EventFields.GOAL_TARGET_AMOUNT.key,""+targetAmount);
							data.put(EventFields.GOAL_STARTED_AT.key,startedAt);
							data.put(EventFields.GOAL_ENDED_AT.key,endedAt);
							
		                	EventBus.getInstance().post(new EventMessage("GoalEndEvent", GoalEventType.TYPE, data));

							Logger.getInstance().info("Twitch", 
									"Goal End" + 
									"\n          Type:           " + type + 
									"\n          Progress         " + currentAmount + "/" + targetAmount + 
									"\n          Expires at:      " + endedAt);
							
							break;
						// Amounts arrive already formatted from buildCharityCampaignData as
						// "<number> <currency>"; the log shows current/target from those strings.
						case "channel.charity_campaign.start":
							// Store them in the data object
							data = buildCharityCampaignData(eventObject);
							
		                	EventBus.getInstance().post(new EventMessage("CharityCampaignBeginEvent", CharityEventType.TYPE, data));

							Logger.getInstance().info("Twitch", 
									"Charity Campaign Start" + 
									"\n          Name:         " + data.get(EventFields.CHARITY_NAME.key) + 
									"\n          Logo:         " + data.get(EventFields.CHARITY_LOGO.key) + 
									"\n          Website:      " + data.get(EventFields.CHARITY_WEBSITE.key) + 
									"\n          Progress      " + data.get(EventFields.CURRENT_AMOUNT_FORMATTED.key) + "/" + data.get(EventFields.TARGET_AMOUNT_FORMATTED.key));
							
							break;
						case "channel.charity_campaign.progress":
							// Store them in the data object
							data = buildCharityCampaignData(eventObject);
							
		                	// Posted as CharityCampaignProgressEvent; unlike start and stop, the
		                	// log omits logo and website.
		                	EventBus.getInstance().post(new EventMessage("CharityCampaignProgressEvent", CharityEventType.TYPE, data));

							Logger.getInstance().info("Twitch", 
									"Charity Campaign Progress" + 
									"\n          Name:         " + data.get(EventFields.CHARITY_NAME.key) + 
									"\n          Progress      " + data.get(EventFields.CURRENT_AMOUNT_FORMATTED.key) + "/" + data.get(EventFields.TARGET_AMOUNT_FORMATTED.key));
							break;
						case "channel.charity_campaign.stop":
							// Store them in the data object
							data = buildCharityCampaignData(eventObject);
							
		                	// The stop notification is posted under the name
		                	// CharityCampaignEndEvent.
		                	EventBus.getInstance().post(new EventMessage("CharityCampaignEndEvent", CharityEventType.TYPE, data));

							Logger.getInstance().info("Twitch", 
									"Charity Campaign Stop" + 
									"\n          Name:         " + data.get(EventFields.CHARITY_NAME.key) + 
									"\n          Logo:         " + data.get(EventFields.CHARITY_LOGO.key) + 
									"\n          Website:      " + data.get(EventFields.CHARITY_WEBSITE.key) + 
									"\n          Progress      " + data.get(EventFields.CURRENT_AMOUNT_FORMATTED.key) + "/" + data.get(EventFields.TARGET_AMOUNT_FORMATTED.key));
							
							break;
						// The donation handler builds, posts and logs its own event, so this case
						// only delegates.
						case "channel.charity_campaign.donate":
							onCharityDonation(eventObject);
							break;
						// Posting and logging happen inside onChannelUpdate.
						case "channel.update":
							onChannelUpdate(eventObject);
							break;
						// Follow stores the follower's display name in the variable store and
						// posts a FollowEvent rather than an EventMessage; data and type are set
						// on it before posting.
						case "channel.follow":
							String userId = eventObject.optString("user_id");
							String userLogin = eventObject.optString("user_login");
							String userName = eventObject.optString("user_name");
							// Set before the event is posted, so listeners that read LastFollower
							// already see this follower.
							VariableStore.getInstance().set(VariableKeys.LastFollower.KEY, userName);

							// Store them in the data object
							data = new DataMap();
							data.put(EventFields.FOLLOW_USER_LOGIN.key,userLogin);
							data.put(EventFields.FOLLOW_USER_NAME.key,userName);
							data.put(EventFields.FOLLOW_USER_ID.key,userId);
							
		                	// The whole raw event object is logged, not only the chosen fields.
		                	Logger.getInstance().info("Twitch", "Sending Twitch Follow event: " + eventObject.toString());

							// FollowEvent is built from the display name, and the full field map
							// is attached afterwards.
							FollowEvent event = new FollowEvent(userName);
		                	event.setData(data);
		                	event.setType(FollowEventType.TYPE);
		                	EventBus.getInstance().post(event);
		                	
							break;
						// Raids read the from_broadcaster fields, which describe the raiding
						// channel. viewers defaults to 0 and is kept as a string because both the
						// variable store and the DataMap take the text.
						case "channel.raid":
							userId = eventObject.optString("from_broadcaster_user_id","");
							userLogin = eventObject.optString("from_broadcaster_user_login","");
							userName = eventObject.optString("from_broadcaster_user_name","");
							// Converted once to text and reused in the store, the data and the
							// event; a missing count becomes "0".
							String viewers = "" + eventObject.optInt("viewers",0);
							// Both variables are updated before the event is posted.
							VariableStore.getInstance().set(VariableKeys.LastRaider.KEY, userName);
							VariableStore.getInstance().set(VariableKeys.LastRaidViewers.KEY, viewers);

							// Store them in the data object
							data = new DataMap();
							data.put(EventFields.RAID_ID.key,userId);
							data.put(EventFields.RAID_LOGIN.key,userLogin);
							data.put(EventFields.RAID_NAME.key,userName);
							data.put(EventFields.RAID_VIEWERS.key,viewers);
							
				        	// The event gets the raider's display name and the viewer count string
				        	// in its constructor.
				        	RaidEvent raidEvent = new RaidEvent(userName, viewers);
				        	// The type is a string literal here, not a TYPE constant as in the
				        	// other cases.
				        	raidEvent.setType("ON_TWITCH_NEW_RAID_EVENT");
				        	raidEvent.setData(data);
				        	
				        	EventBus.getInstance().post(raidEvent);

							Logger.getInstance().info("Twitch", "Incoming Raid from " + userLogin + " - Viewers count: " + viewers);
							
							break;
						// Subscription end posts the user, tier and gift flag; tier is kept as the
						// raw string Twitch sends, and a missing tier becomes "".
						case "channel.subscription.end":
							userId = eventObject.optString("user_id", "");
							userLogin = eventObject.optString("user_login", "");
							userName = eventObject.optString("user_name", "");
							String tier = eventObject.optString("tier", "");
							// Booleans are stored as "1"/"0" like the other flags.
							String isGift = eventObject.optBoolean("is_gift", false)? "1" : "0";
							
							// Store them in the data object
							data = new DataMap();
							data.put(EventFields.SUB_USER_ID.key,userId);
							data.put(EventFields.SUB_USER_LOGIN.key,userLogin);
							data.put(EventFields.SUB_USER_NAME.key,userName);
							data.put(EventFields.SUB_TIER.key,tier);
							data.put(EventFields.SUB_IS_GIFT.key,isGift);
							
				        	EventBus.getInstance().post(new EventMessage("SubscriptionEndEvent", SubscriptionEventType.TYPE, data));
				        	

							Logger.getInstance().info("Twitch", userName + "'s subscription Ended ");
							
							break;
							
						// A shoutout carries the sending broadcaster; viewer_count defaults to -1
						// when absent and is stored as text.
						case "channel.shoutout.receive":
							String broadcasterId = eventObject.optString("from_broadcaster_user_id", "");
							String broadcasterLogin = eventObject.optString("from_broadcaster_user_login", "");
							String broadcasterName = eventObject.optString("from_broadcaster_user_name", "");
							int viewerCount = eventObject.optInt("viewer_count", -1);
							startedAt = eventObject.optString("started_at", "");
							
							// Store them in the data object
							data = new DataMap();
							data.put(EventFields.SHOUTOUT_BROADCASTER_ID.key,broadcasterId);
							data.put(EventFields.SHOUTOUT_BROADCASTER_LOGIN.key,broadcasterLogin);
							data.put(EventFields.SHOUTOUT_BROADCASTER_NAME.key,broadcasterName);
							data.put(EventFields.SHOUTOUT_STARTED_AT.key,startedAt);
							data.put(EventFields.SHOUTOUT_VIEWER_COUNT.key,""+viewerCount);
						
							EventBus.getInstance().post(new EventMessage("ShoutOutEvent", ShoutoutEventType.TYPE, data));
						

							Logger.getInstance().info("Twitch", "Shout Out from " + broadcasterName + " with "+viewerCount+" viewers.");
	
							break;
							
						// duration_seconds defaults to -1, and is_automatic becomes "1" or "0".
						case "channel.ad_break.begin":
							String requesterId = eventObject.optString("requester_user_id", "");
							String requesterLogin = eventObject.optString("requester_user_login", "");
							String requesterName = eventObject.optString("requester_user_name", "");
							int duration = eventObject.optInt("duration_seconds", -1);
							String timestamp = eventObject.optString("timestamp", "");
							String isAutomatic = eventObject.optBoolean("is_automatic", false)? "1" : "0";
							
							// Store them in the data object
							data = new DataMap();
							data.put(EventFields.AD_REQUESTER_ID.key,requesterId);
							data.put(EventFields.AD_REQUESTER_LOGIN.key,requesterLogin);
							data.put(EventFields.AD_REQUESTER_NAME.key,requesterName);
							data.put(EventFields.AD_TIMESTAMP.key,timestamp);
							// Appending an empty string turns the int into text, so a missing
							// duration is stored as "-1".
							data.put(EventFields.AD_DURATION.key,duration+"");
							data.put(EventFields.AD_AUTOMATIC.key,isAutomatic);

				        	EventBus.getInstance().post(new EventMessage("AdBreakEvent", AdBreakEventType.TYPE, data));
				        	

							Logger.getInstance().info("Twitch", "Ad Break started of " + duration + " seconds by "+requesterName);							
							break;
							
						// Unban and ban write the same MOD_ and USER_ keys and share
						// ChannelModerationEventType.TYPE; only the event name and the extra ban
						// fields tell them apart.
						case "channel.unban":
							String moderatorId = eventObject.optString("moderator_user_id", "");
							String moderatorLogin = eventObject.optString("moderator_user_login", "");
							String moderatorName = eventObject.optString("moderator_user_name", "");
							userId = eventObject.optString("user_id", "");
							userLogin = eventObject.optString("user_login", "");
							userName = eventObject.optString("user_name", "");
							
							// Store them in the data object
							data = new DataMap();
							data.put(EventFields.MOD_ID.key,moderatorId);
							data.put(EventFields.MOD_LOGIN.key,moderatorLogin);
							data.put(EventFields.MOD_NAME.key,moderatorName);
							data.put(EventFields.USER_ID.key,userId);
							data.put(EventFields.USER_LOGIN.key,userLogin);
							data.put(EventFields.USER_NAME.key,userName);
							
				        	EventBus.getInstance().post(new EventMessage("ChannelUnbanEvent", ChannelModerationEventType.TYPE, data));
				        	

							Logger.getInstance().info("Twitch", moderatorName + " unbanned " + userName);
							
							break;
						// Ban adds the reason, times and a permanent flag. A missing ends_at is
						// stored as "", and is_permanent becomes "1" or "0".
						case "channel.ban":
							moderatorId = eventObject.optString("moderator_user_id", "");
							moderatorLogin = eventObject.optString("moderator_user_login", "");
							moderatorName = eventObject.optString("moderator_user_name", "");
							userId = eventObject.optString("user_id", "");
							userLogin = eventObject.optString("user_login", "");
							userName = eventObject.optString("user_name", "");
							String reason = eventObject.optString("reason", "");
							String bannedAt = eventObject.optString("banned_at", "");
							String endsAt = eventObject.optString("ends_at", "");
							String isPermanent = eventObject.optBoolean("is_permanent", false)? "1" : "0";
							
							// Store them in the data object
							data = new DataMap();
							data.put(EventFields.MOD_ID.key,moderatorId);
							data.put(EventFields.MOD_LOGIN.key,moderatorLogin);
							data.put(EventFields.MOD_NAME.key,moderatorName);
							data.put(EventFields.USER_ID.key,userId);
							data.put(EventFields.USER_LOGIN.key,userLogin);
							data.put(EventFields.USER_NAME.key,userName);
							data.put(EventFields.BAN_REASON.key,reason);
							data.put(EventFields.BANNED_AT.key,bannedAt);
							data.put(EventFields.BAN_ENDS_AT.key,endsAt);
							data.put(EventFields.BAN_PERMANENT.key,isPermanent);
							
				        	EventBus.getInstance().post(new EventMessage("ChannelBanEvent", ChannelModerationEventType.TYPE, data));
				        	

							Logger.getInstance().info("Twitch", moderatorName + " banned " + userName + " because of reason: " + reason);
							
							break;
						// bits defaults to 0. is_anonymous is stored as "1"/"0", while the user
						// fields are passed on as Twitch sends them.
						case "channel.cheer":
							userId = eventObject.optString("user_id", "");
							userLogin = eventObject.optString("user_login", "");
							userName = eventObject.optString("user_name", "");
							String message = eventObject.optString("message", "");
							int bits = eventObject.optInt("bits", 0);
							boolean isAnonymous = eventObject.optBoolean("is_anonymous", false);
							
							// Store them in the data object
							data = new DataMap();
							data.put(EventFields.USER_ID.key,userId);
							data.put(EventFields.USER_LOGIN.key,userLogin);
							data.put(EventFields.USER_NAME.key,userName);
							data.put(EventFields.CHEER_MESSAGE.key,message);
							data.put(EventFields.CHEER_BITS.key,""+bits);
							data.put(EventFields.CHEER_ANONYMOUS.key,isAnonymous? "1" : "0");
							
				        	EventBus.getInstance().post(new EventMessage("CheerEvent", CheerEventType.TYPE, data));
				        	
							Logger.getInstance().info("Twitch", userName + " cheered with "+bits+" bits");
							
							break;
						}
    			} else {
    				// Reached for a notification whose payload has an event but no subscription
    				// object.
    				Logger.getInstance().error("Twitch", "Twitch EventSub revoke message does not have a subscription object. Received:\n" + msg.toString());	
    			}
    			
			} else {
				// Reached for a notification whose payload has no event object.
				Logger.getInstance().error("Twitch", "Twitch EventSub revoke message does not have an event object. Received:\n" + msg.toString());	
    		}
			}
    		// Ends the notification branch; session_reconnect below is accepted but does nothing.
    		break;
    		
    	case "session_reconnect":
    		// not handled
    		break;
    	// A revocation is only logged as a warning with status and type; nothing is posted and no
    	// subscription is recreated.
    	case "revocation":
    		payloadObject = msg.getPayload();
    		if (payloadObject == null) {
    			Logger.getInstance().error("Twitch", "Twitch EventSub revoke message does not have a payload. Received:\n" + msg.toString());	
    		} else {
    			JSONObject subscriptionObject = payloadObject.optJSONObject("subscription");
    			if (subscriptionObject == null) {
    				Logger.getInstance().error("Twitch", "Twitch EventSub revoke message does not have a subscription object. Received:\n" + msg.toString());	
    			} else {
    				// Missing fields are shown as "Unknown Status" and "Unknown Type" in the
    				// warning.
    				String status = subscriptionObject.optString("status", "Unknown Status");
    				String type = subscriptionObject.optString("type", "Unknown Type");
    				Logger.getInstance().warn("Twitch", "Twitch EventSub subscriptions have partly be revoked: " + status + " -> " + type);	
    			}
    			
    		}
    		break;
    	}
    }
    

    /**
     * Subscribes to the given subscription type for the saved session, with the own channel as broadcaster condition.
     * 
     * @param type the subscription type to subscribe to
     * @param version the version of the subscription type
     */
    private void subscribe(String type, String version) {
    	// Most types need only the broadcaster condition, so this overload builds
    	// {"broadcaster_user_id": own id} and delegates.
    	subscribe(type,version, new JSONObject().put("broadcaster_user_id", TwitchApi.getUserId()));
    }
	
	/**
	 * Creates one subscription of the given type and version for the stored session, with the given
	 * condition. Failures are logged here and never thrown to the caller.
	 */
	private void subscribe(String type, String version, JSONObject condition) {
		// Blocks until the API returns the response body. The id stored from the welcome ties the
		// subscription to this websocket session.
		String response = TwitchApi.createSubscription(this.sessionId, type, version, condition);
		
		try {
			// A body that is not a JSON object throws, and the catch below logs it, so subscribe
			// never fails its caller.
			JSONObject obj = new JSONObject(response);
			// Only a body with an "error" key counts as a failure; any other body is taken as
			// success and not inspected further.
			if (obj.has("error")) {
				
				// 0 is the fallback when the error body has no status.
				int status = obj.optInt("status", 0);
				// HTTP 403 (forbidden) is taken to mean the token lacks the scopes. The token is
				// cleared and the session is closed, while other errors are only logged.
				if (status == 403) {
					// Missing scopes: drop the token so the user has to re-authenticate
					TwitchApi.clearToken();
					Logger.getInstance().error(
							"Twitch",
							"Could not subscribe to '"+type+"'. The proper scopes are missing in the connection details. " + 
							"Please re-authenticate with Twitch in the settings.");
					
					// Must come before closeSession, so that onClose sees the flag and does not
					// post ConnectionClosedEvent for this deliberate close.
					this.closing.set(true);

					// Also clears the session reference, so a later 403 in the same welcome finds
					// no session to close.
					closeSession();
				} else {

					// Logs the error and message fields, with "-" for any that are missing.
					Logger.getInstance().error("Twitch", "Could not subscribe to '"+type+"': (" + obj.optString("error", "-") + ") " + obj.optString("message", "-"));
				}
			}
		} catch (Exception err) {
			// Catches parse errors and any other exception raised while reading the response.
			Logger.getInstance().error("Twitch", "Could not subscribe to '"+type+"': " + err.getMessage());
		}
	}
	
	/**
	 * Builds the Data for Polls as is received for the various triggers. 
	 * 
	 * @param eventObject the event object of the notification.
	 * @return the data instance.
	 */
	private static DataMap buildPollData(JSONObject eventObject) {
		// Missing strings become "". Bits voting and channel points voting each give an enabled
		// flag "1"/"0" and a per-vote amount. The choices array supplies both a count and a
		// serialized value.
		String pollId = eventObject.optString("id", "");
		String pollTitle = eventObject.optString("title", "");
		String startedAt = eventObject.optString("started_at", "");
		String endsAt = eventObject.optString("ends_at", "");
		JSONObject bitsVotingObject = eventObject.optJSONObject("bits_voting");
		// Stays 1 when bits_voting has no is_enabled key, together with enabled "0".
		int bitsPerVote = 1;
		String enabled = "0";
		// The amount is read only when is_enabled is present;
		// {"is_enabled":true,"amount_per_vote":100} gives "1" and 100.
		if (bitsVotingObject.has("is_enabled")) {
			enabled = bitsVotingObject.optBoolean("is_enabled", false)? "1" : "0";
			bitsPerVote = bitsVotingObject.optInt("amount_per_vote", 1);
		}
		JSONObject channelPointsVotingObject = eventObject.optJSONObject("channel_points_voting");
		String pointsEnabled = "0";
		int pointsPerVote = 1;
		// Same rule as bits voting, applied to channel points.
		if (channelPointsVotingObject.has("is_enabled")) {
			pointsEnabled = channelPointsVotingObject.optBoolean("is_enabled", false)? "1" : "0";
			pointsPerVote = channelPointsVotingObject.optInt("amount_per_vote", 1);
		}
		JSONArray choicesArray = eventObject.optJSONArray("choices");
		// The count is the array length, so a poll with three choices stores "3".
		int choiceCount = choicesArray.length();
		
		// Store them in the data object
		DataMap data = new DataMap();
		data.put(EventFields.POLL_ID.key,pollId);
		data.put(EventFields.POLL_TITLE.key,pollTitle);
		data.put(EventFields.POLL_STARTED_AT.key,startedAt);
		data.put(EventFields.POLL_ENDS_AT.key,endsAt);
		data.put(EventFields.POLL_CHOICE_COUNT.key,""+choiceCount);
		// JsonArrayValue is given the array and TwitchApi.POLL_CHOICE_FIELDS, and its toString
		// result is what listeners receive.
		data.put(EventFields.POLL_CHOICES.key,new JsonArrayValue(choicesArray, TwitchApi.POLL_CHOICE_FIELDS).toString());
		// Stored as "1"/"0" strings, like the other flags in this client.
		data.put(EventFields.POLL_BITS_ENABLED.key,enabled);
		data.put(EventFields.POLL_BITS_PER_VOTE.key,""+bitsPerVote);
		data.put(EventFields.POLL_POINTS_ENABLED.key,pointsEnabled);
		data.put(EventFields.POLL_POINTS_PER_VOTE.key,""+pointsPerVote);
		return data;
	}
	
	/**
	 * Builds the Data for Predictions as is received for the various triggers. 
	 * 
	 * @param eventObject the event object of the notification.
	 * @return the data instance.
	 */
	private static DataMap buildPredictionData(JSONObject eventObject) {
		// Builds the same keys for every prediction phase; missing fields stay "", except the
		// title, which falls back to a fixed text.
		String predictionId = eventObject.optString("id", "");
		String predictionTitle = eventObject.optString("title", "Unknown Prediction Title");
		String startedAt = eventObject.optString("started_at", "");
		String locksAt = eventObject.optString("locks_at", "");
		String lockedAt = eventObject.optString("locked_at", "");
		String winningOutcomeId = eventObject.optString("winning_outcome_id", "-1");
		
		JSONArray outcomesArray = eventObject.optJSONArray("outcomes");
		
		// The outcome count comes from the array length; two outcomes store "2".
		int outcomeCount = outcomesArray.length();
		
		// Store them in the data object
		DataMap data = new DataMap();
		data.put(EventFields.PREDICTION_ID.key,predictionId);
		data.put(EventFields.PREDICTION_TITLE.key,predictionTitle);
		data.put(EventFields.PREDICTION_STARTED_AT.key,startedAt);
		data.put(EventFields.PREDICTION_LOCKS_AT.key,locksAt);
		data.put(EventFields.PREDICTION_LOCKED_AT.key,lockedAt);
		data.put(EventFields.PREDICTION_OUTCOME_COUNT.key,""+outcomeCount);
		// Serialized the same way as poll choices, with TwitchApi.PREDICTION_OUTCOME_FIELDS as the
		// field list.
		data.put(EventFields.PREDICTION_OUTCOMES.key,new JsonArrayValue(outcomesArray, TwitchApi.PREDICTION_OUTCOME_FIELDS).toString());
		return data;
	}
	
	/**
	 * Builds, posts and logs a donation. The amount is value / 10^decimal_places, formatted with
	 * exactly decimal_places digits after a '.' and followed by the currency. value 1050,
	 * decimal_places 2, currency "USD" gives 10.5 and "10.50 USD". Without an amount object the
	 * value stays 0 and the formatted text stays "".
	 */
	private static void onCharityDonation(JSONObject eventObject) {
		String charityName = eventObject.optString("charity_name");
		String charityDescription = eventObject.optString("charity_description");
		String charityLogo = eventObject.optString("charity_logo");
		String charityWebsite = eventObject.optString("charity_website");
		String userId = eventObject.optString("user_id");
		String userLogin = eventObject.optString("user_login");
		String userName = eventObject.optString("user_name");
		
		double amount = 0;
		String currentAmountFormatted = "";
		
		JSONObject amountObject = eventObject.optJSONObject("amount");
		if (amountObject != null) {

			String currency = amountObject.optString("currency", "?");
			// Defaults of 1 and 2 give 0.01 when the amount object lacks both fields.
			int value = amountObject.optInt("value", 1);
			int decimalPlaces = amountObject.optInt("decimal_places", 2);
			
			try {
			    // calculated amount
			    amount = value / Math.pow(10, decimalPlaces);
			    
			    // Use '.' as decimal separator
			    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
			    // Setting the separator on the locale's symbols keeps '.' as the decimal point in
			    // every default locale.
			    symbols.setDecimalSeparator('.');

				// Build the pattern for the number of decimal places
			    String pattern = "#0";
				// With 0 decimal places the pattern stays "#0", so value 25 formats as "25".
				if (decimalPlaces > 0) {
				    // Each forced "0" keeps trailing zeros, so 3 places turn 1.5 into "1.500".
				    pattern += "." + "0".repeat(decimalPlaces);
				}
				
				// Use mask and format it
				DecimalFormat formatter = new DecimalFormat(pattern, symbols);
				
				// No grouping separators
			    formatter.setGroupingUsed(false);
			    // Grouping is switched off just before this, so 123456.78 prints without
			    // separators, for example "123456.78 EUR".
			    currentAmountFormatted = formatter.format(amount) + " " + currency;
			} catch(Exception ex) {
				// On failure the formatted text stays "" while amount keeps whatever was computed
				// before the exception.
				Logger.getInstance().error("Twitch", "|EventSub| Could not parse charity campaign current amount. " + ex.getMessage());
			}
		}

		// Store them in the data object
		DataMap data = new DataMap();
		data.put(EventFields.DONATION_CHARITY_NAME.key,charityName);
		data.put(EventFields.DONATION_CHARITY_DESCRIPTION.key,charityDescription);
		data.put(EventFields.DONATION_CHARITY_LOGO.key,charityLogo);
		data.put(EventFields.DONATION_CHARITY_WEBSITE.key,charityWebsite);
		data.put(EventFields.DONATION_USER_LOGIN.key,userLogin);
		data.put(EventFields.DONATION_USER_NAME.key,userName);
		data.put(EventFields.DONATION_USER_ID.key,userId);
		// Double concatenation gives Java's double text, so 10.5 is stored as "10.5" and a missing
		// amount as "0.0".
		data.put(EventFields.DONATION_AMOUNT_VALUE.key,""+amount);
		data.put(EventFields.DONATION_AMOUNT_FORMATTED.key,currentAmountFormatted);
		
    	// Posted from this static method, separately from the campaign events.
    	EventBus.getInstance().post(new EventMessage("CharityCampaignDonationEvent", CharityDonationEventType.TYPE, data));
    	
    	Logger.getInstance().info("Twitch", "Charity Donation!" + 
    	"\n          User:           " + userName + 
    	"\n          Amount:         " + currentAmountFormatted);
	}
	
	/**
	 * Formats current_amount and target_amount with the same rule as a donation, value /
	 * 10^decimal_places plus currency. Current 5000 and target 100000 at 2 places in "EUR" give
	 * "50.00 EUR" and "1000.00 EUR". Each missing amount object leaves 0 and "".
	 */
	private static DataMap buildCharityCampaignData(JSONObject eventObject) {
		String charityName = eventObject.optString("charity_name");
		String charityDescription = eventObject.optString("charity_description");
		String charityLogo = eventObject.optString("charity_logo");
		String charityWebsite = eventObject.optString("charity_website");
		String startedAt = eventObject.optString("started_at");
		String stoppedAt = eventObject.optString("stopped_at");
		
		double currentAmount = 0;
		String currentAmountFormatted = "";
		// Each amount object is handled separately, so a missing current amount does not affect
		// the target.
		JSONObject currentAmountObject = eventObject.optJSONObject("current_amount");
		if (currentAmountObject != null) {
			String currency = currentAmountObject.optString("currency", "?");
			// Defaults of value 1 and 2 places give 0.01 for an object without those fields.
			int value = currentAmountObject.optInt("value", 1);
			int decimalPlaces = currentAmountObject.optInt("decimal_places", 2);
			
			try {
	    	// calculated amount
	    	currentAmount = value / Math.pow(10, decimalPlaces);
	    	
	    	// Use '.' as decimal separator
	    	DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
	    	// '.' is forced as in the donation handler, so the text does not depend on the locale.
	    	symbols.setDecimalSeparator('.');

			// Build the pattern for the number of decimal places
	    	String pattern = "#0";
			// Zero places keep the pattern "#0", so the text has no decimal point.
			if (decimalPlaces > 0) {
			    pattern += "." + "0".repeat(decimalPlaces);
			}
			
			// Use mask and format it
			DecimalFormat formatter = new DecimalFormat(pattern, symbols);
			
			// No grouping separators
	        formatter.setGroupingUsed(false);
	        // The currency code follows after one space, with "?" when the object has none.
	        currentAmountFormatted = formatter.format(currentAmount) + " " + currency;
			} catch(Exception ex) {
				Logger.getInstance().error("Twitch", "|EventSub| Could not parse charity campaign current amount. " + ex.getMessage());
			}
		}

		// Remains 0 with empty text when target_amount is absent.
		double targetAmount = 0;
		String targetAmountFormatted = "";
		JSONObject targetAmountObject = eventObject.optJSONObject("target_amount");
		
		if (targetAmountObject != null) {
			
			String currency = targetAmountObject.optString("currency", "?");
			// Same defaults as the current amount, so both amounts read the same way when fields
			// are missing.
			int value = targetAmountObject.optInt("value", 1);
			int decimalPlaces = targetAmountObject.optInt("decimal_places", 2);
			
			try {
			// calculated amount
			targetAmount = value / Math.pow(10, decimalPlaces);
	        
	        // Use '.' as decimal separator
	        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
	        symbols.setDecimalSeparator('.');
	        
			// Build the pattern for the number of decimal places
	        String pattern = "#0";
			// Same pattern rule as above, with one forced digit per decimal place.
			if (decimalPlaces > 0) {
			    pattern += "." + "0".repeat(decimalPlaces);
			}

	        // Built fresh for each call from the pattern and the '.' symbols.
	        DecimalFormat formatter = new DecimalFormat(pattern, symbols);
			
	        // Use mask and format it, without grouping separators
	        formatter.setGroupingUsed(false);
	    
            // Uses the target's own currency and precision, which need not match the current
            // amount's.
            targetAmountFormatted = formatter.format(targetAmount) + " " + currency;
			} catch(Exception ex) {
				Logger.getInstance().error("Twitch", "|EventSub| Could not parse charity campaign target amount. " + ex.getMessage());
			}

		}

		// Store them in the data object
		DataMap data = new DataMap();
		data.put(EventFields.CHARITY_NAME.key,charityName);
		data.put(EventFields.CHARITY_DESCRIPTION.key,charityDescription);
		data.put(EventFields.CHARITY_LOGO.key,charityLogo);
		data.put(EventFields.CHARITY_WEBSITE.key,charityWebsite);
		data.put(EventFields.CAMPAIGN_STARTED_AT.key,startedAt);
		data.put(EventFields.CAMPAIGN_STOPPED_AT.key,stoppedAt);
		// Both raw values are stored as double text next to their formatted strings, as in 50.0
		// and "50.00 EUR".
		data.put(EventFields.CURRENT_AMOUNT_VALUE.key,""+currentAmount);
		data.put(EventFields.CURRENT_AMOUNT_FORMATTED.key,currentAmountFormatted);
		data.put(EventFields.TARGET_AMOUNT_VALUE.key,""+targetAmount);
		data.put(EventFields.TARGET_AMOUNT_FORMATTED.key,targetAmountFormatted);
		return data;
	}
	
	/**
	 * Joins the classification labels into one comma string and posts a ChannelUpdateEvent; the
	 * title, language and category fields are stored as received, with "" when missing.
	 */
	private static void onChannelUpdate(JSONObject eventObject) {
		String title = eventObject.optString("title");
		String language = eventObject.optString("language");
		String categoryId = eventObject.optString("category_id");
		String categoryName = eventObject.optString("category_name");
		
		// Join the classification labels into one comma separated string
		JSONArray contentClassificationLabels = eventObject.optJSONArray("content_classification_labels");
		
		// With no labels the joiner yields "", so the classifications field is empty rather than
		// absent.
		StringJoiner joiner = new StringJoiner(",");
		// Expects the content_classification_labels array in the event; each element is taken in
		// order.
		for (int i = 0; i < contentClassificationLabels.length(); i++) {
			// getString requires each element to be a JSON string; any other element makes
			// org.json throw a JSONException.
			joiner.add(contentClassificationLabels.getString(i));
		}
		// Labels ["Violence","Gambling"] become "Violence,Gambling", with no spaces added.
		String classifications = joiner.toString();
	
		// Store them in the data object
		DataMap data = new DataMap();
		data.put(EventFields.CHANNEL_TITLE.key,title);
		data.put(EventFields.CHANNEL_LANGUAGE.key,language);
		data.put(EventFields.CHANNEL_CATEGORY_ID.key,categoryId);
		data.put(EventFields.CHANNEL_CATEGORY_NAME.key,categoryName);
		data.put(EventFields.CHANNEL_CLASSIFICATIONS.key,classifications);
		
		// This is the only post that uses the two-argument EventMessage constructor, without a
		// TYPE constant.
		EventBus.getInstance().post(new EventMessage("ChannelUpdateEvent", data));
    	

		// Logs every stored field, including the joined classifications.
		Logger.getInstance().info("Twitch", "Channel Info Updated" + 
		"\n          Title:           " + title + 
		"\n          Language:        " + language + 
		"\n          Category Id:     " + categoryId + 
		"\n          Category Name:   " + categoryName + 
		"\n          Classifications: " + classifications);
	}
}
