// Stands in for the IM client library's AnIM and for its server: the topics (seeded from the rooms
// of com/arrownock/social/seed.json), their parties, the messages and the connected clients live
// in memory for the whole process, so the AnIM objects connected in this process talk to each
// other. State changes at once; callbacks go to the current callback slot, posted to the main thread.
package com.arrownock.im;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.arrownock.exception.ArrownockException;
import com.arrownock.im.callback.AnIMAddClientsCallbackData;
import com.arrownock.im.callback.AnIMCreateTopicCallbackData;
import com.arrownock.im.callback.AnIMGetClientsStatusCallbackData;
import com.arrownock.im.callback.AnIMGetTopicInfoCallbackData;
import com.arrownock.im.callback.AnIMGetTopicListCallbackData;
import com.arrownock.im.callback.AnIMMessageSentCallbackData;
import com.arrownock.im.callback.AnIMRemoveClientsCallbackData;
import com.arrownock.im.callback.AnIMStatusUpdateCallbackData;
import com.arrownock.im.callback.AnIMTopicMessageCallbackData;
import com.arrownock.im.callback.IAnIMCallback;
import com.arrownock.im.callback.IAnIMHistoryCallback;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnIM {
	// server side, shared by every AnIM of the process
	private static final Map<String, Set<String>> sParties = new LinkedHashMap<String, Set<String>>();
	private static final Map<String, String> sTopicNames = new HashMap<String, String>();
	private static final List<AnIMMessage> sMessages = new ArrayList<AnIMMessage>();
	private static final List<AnIM> sOnline = new ArrayList<AnIM>();
	private static long sSeq;

	private IAnIMCallback mCallback;
	private String mClientId;

	static {
		// the chat topics of the operator's rooms
		try (InputStream in = AnIM.class.getResourceAsStream("/com/arrownock/social/seed.json")) {
			if (in != null) {
				JSONArray rooms = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("rooms");
				for (int i = 0; i < rooms.length(); i++) {
					sParties.put(rooms.getJSONObject(i).getString("topic"), new HashSet<String>());
					sTopicNames.put(rooms.getJSONObject(i).getString("topic"), rooms.getJSONObject(i).getString("name"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The context and app key are ignored here and no server is contacted, so any key is accepted,
	 * unlike the real client.
	 */
	public AnIM(Context context, String appKey) throws ArrownockException {
	}

	public void setCallback(IAnIMCallback callback) {
		mCallback = callback;
	}

	public void connect(String clientId) throws ArrownockException {
		if (clientId == null || clientId.length() == 0) throw new ArrownockException("Invalid client id", 1001);
		synchronized (AnIM.class) {
			mClientId = clientId;
			if (!sOnline.contains(this)) sOnline.add(this);
		}
		final AnIMStatusUpdateCallbackData data = new AnIMStatusUpdateCallbackData(AnIMStatusUpdateCallbackData.Status.ONLINE, null);
		post(cb -> cb.statusUpdate(data));
	}

	public void disconnect() throws ArrownockException {
		synchronized (AnIM.class) {
			sOnline.remove(this);
		}
		final AnIMStatusUpdateCallbackData data = new AnIMStatusUpdateCallbackData(AnIMStatusUpdateCallbackData.Status.OFFLINE, null);
		post(cb -> cb.statusUpdate(data));
	}

	public boolean isOnline() {
		synchronized (AnIM.class) {
			return sOnline.contains(this);
		}
	}

	public void createTopic(String name) throws ArrownockException {
		final String id;
		synchronized (AnIM.class) {
			checkOnline();
			id = newId();
			sParties.put(id, new HashSet<String>());
			sTopicNames.put(id, name);
		}
		post(cb -> cb.createTopic(new AnIMCreateTopicCallbackData(id, null)));
	}

	public void addClientsToTopic(String topicId, Set<String> clientIds) throws ArrownockException {
		final ArrownockException e;
		synchronized (AnIM.class) {
			e = noTopic(topicId);
			if (e == null) sParties.get(topicId).addAll(clientIds);
		}
		post(cb -> cb.addClientsToTopic(new AnIMAddClientsCallbackData(e)));
	}

	public void removeClientsFromTopic(String topicId, Set<String> clientIds) throws ArrownockException {
		final ArrownockException e;
		synchronized (AnIM.class) {
			e = noTopic(topicId);
			if (e == null) sParties.get(topicId).removeAll(clientIds);
		}
		post(cb -> cb.removeClientsFromTopic(new AnIMRemoveClientsCallbackData(e)));
	}

	public void getTopicInfo(String topicId) throws ArrownockException {
		final ArrownockException e;
		final Set<String> parties;
		synchronized (AnIM.class) {
			e = noTopic(topicId);
			parties = e == null ? new HashSet<String>(sParties.get(topicId)) : null;
		}
		post(cb -> cb.getTopicInfo(new AnIMGetTopicInfoCallbackData(parties, e)));
	}

	/** The topics whose parties hold this client, as {"id","name"}. */
	public void getMyTopicList() throws ArrownockException {
		final List<JSONObject> topics = new ArrayList<JSONObject>();
		synchronized (AnIM.class) {
			checkOnline();
			for (Map.Entry<String, Set<String>> en : sParties.entrySet()) {
				if (!en.getValue().contains(mClientId)) continue;
				JSONObject topic = new JSONObject();
				try {
					topic.put("id", en.getKey()).put("name", sTopicNames.get(en.getKey()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				topics.add(topic);
			}
		}
		post(cb -> cb.getTopicList(new AnIMGetTopicListCallbackData(topics, null)));
	}

	/** Online means some AnIM of this process is connected with that client id. */
	public void getClientsStatus(Set<String> clientIds) throws ArrownockException {
		final Map<String, Boolean> status = new HashMap<String, Boolean>();
		synchronized (AnIM.class) {
			for (String id : clientIds) {
				boolean online = false;
				for (AnIM im : sOnline) online |= id.equals(im.mClientId);
				status.put(id, online);
			}
		}
		post(cb -> cb.getClientsStatus(new AnIMGetClientsStatusCallbackData(status, null)));
	}

	/** Stores the message and hands it to the other connected parties of the topic (never back to the sender). */
	public String sendMessageToTopic(String topicId, String message, Map<String, String> customData)
			throws ArrownockException {
		final String id;
		final ArrownockException e;
		synchronized (AnIM.class) {
			checkOnline();
			id = newId();
			e = noTopic(topicId);
			if (e == null) {
				final AnIMMessage msg = new AnIMMessage(id, topicId, message,
						new HashMap<String, String>(customData != null ? customData : new HashMap<String, String>()),
						mClientId, System.currentTimeMillis());
				sMessages.add(msg);
				for (AnIM im : sOnline) {
					if (im != this && !mClientId.equals(im.mClientId) && sParties.get(topicId).contains(im.mClientId)) {
						im.post(cb -> cb.receivedTopicMessage(new AnIMTopicMessageCallbackData(msg)));
					}
				}
			}
		}
		post(cb -> cb.messageSent(new AnIMMessageSentCallbackData(id, e)));
		return id;
	}

	/** Up to limit messages of the topic sent before timestamp (all when null), newest ones, oldest first. */
	public void getFullTopicHistory(String topicId, int limit, Long timestamp, final IAnIMHistoryCallback callback) {
		final ArrownockException e;
		final List<AnIMMessage> list = new ArrayList<AnIMMessage>();
		synchronized (AnIM.class) {
			e = noTopic(topicId);
			for (AnIMMessage m : sMessages) {
				if (m.getTopicId().equals(topicId) && (timestamp == null || m.getTimestamp() < timestamp)) list.add(m);
			}
		}
		final List<AnIMMessage> page = new ArrayList<AnIMMessage>(list.subList(Math.max(0, list.size() - limit), list.size()));
		new Handler(Looper.getMainLooper()).post(() -> {
			if (e != null) {
				callback.onError(e);
			} else {
				callback.onSuccess(page, page.size());
			}
		});
	}

	private void checkOnline() throws ArrownockException {
		if (!sOnline.contains(this)) throw new ArrownockException("Not connected", 1002);
	}

	private static ArrownockException noTopic(String topicId) {
		return sParties.containsKey(topicId) ? null : new ArrownockException("Topic not found: " + topicId, 1003);
	}

	private static String newId() {
		return String.format("%012x%012x", System.currentTimeMillis(), ++sSeq);
	}

	/** Runs the event on the main thread with the callback that is set by then. */
	private void post(final Consumer<IAnIMCallback> event) {
		new Handler(Looper.getMainLooper()).post(() -> {
			IAnIMCallback cb = mCallback;
			if (cb != null) event.accept(cb);
		});
	}
}
