/*
 * Robolectric tests of a room's chat against IM clients created here. Each test signs in, creates
 * a room, sets nickname or wall state through SpfHelper or server calls, then opens the chat from
 * the room and sends with say. What another member's client hears is collected in mHeard, so a
 * test can check exactly what was delivered and under which nickname.
 */
package co.vallemex.tiniroom;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.view.ViewChatMsg;

import com.arrownock.exception.ArrownockException;
import com.arrownock.im.AnIM;
import com.arrownock.im.callback.AnIMTopicMessageCallbackData;
import com.arrownock.im.callback.IAnIMCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** A room's chat: live messages between members, the history, the nickname gate and a lost topic. */
public class ChatTest extends RoomCase {
	/**
	 * JUnit builds a new instance per test, so each test starts with this list empty.
	 */
	private final List<String> mHeard = new ArrayList<String>();

	@Test
	public void membersChatLiveAndResumingOrReopeningShowsEachMessageOnce() throws Exception {
		String bob = newUser();
		signIn(newUser());
		Activity room = createRoom("chat" + System.nanoTime()).get();
		SpfHelper.saveNickname(RoomHelper.sRoom.getWallId(), "Ann");
		// Bob joins the topic before the chat opens, so he hears Ann's first message.
		AnIM bobIm = client(bob);

		ActivityController<? extends Activity> chat = openChat(room);
		say(chat.get(), "hello bob");
		assertEquals(singletonList("Ann: hello bob"), mHeard);
		// Bob's nickname travels in the custom data under the same key client reads, and the chat
		// shows both text and name.
		bobIm.sendMessageToTopic(RoomHelper.sRoom.getTopicId(), "hi ann", singletonMap("nickname", "Bob"));
		idle(300);
		assertNotNull(text(root(chat.get()), "hi ann"));
		assertNotNull(text(root(chat.get()), "Bob"));

		// Home and back: the history reloaded on resume adds nothing already listed.
		chat.pause().resume();
		idle(300);
		assertEquals(asList("hello bob", "hi ann"), rows(chat.get()));
		// Still one entry, so resuming sent nothing again.
		assertEquals(singletonList("Ann: hello bob"), mHeard);

		// Reopening from scratch must rebuild the list from the history alone.
		chat.pause().stop().destroy();
		Activity again = openChat(room).get();
		assertNotNull(text(root(again), "hello bob"));
		assertNotNull(text(root(again), "hi ann"));
	}

	@Test
	public void theFirstMessageAsksForAFreeNicknameAndSavesIt() throws Exception {
		String bob = newUser(), ann = newUser();
		signIn(ann);
		Activity room = createRoom("nick" + System.nanoTime()).get();
		// Bob already holds Zed in the circle's nickname field, so Ann choosing Zed must be
		// refused.
		call("circles/update.json", map("circle_id", RoomHelper.sRoom.getCircleId(), "custom_fields",
				map("nickname", new JSONObject().put(bob, "Zed"))));
		client(bob);

		Activity chat = openChat(room).get();
		say(chat, "first");
		// Accepting the prompt shows a second EditText for the nickname.
		answer(chat.getString(R.string.ok));
		EditText nickname = all(root(chat), EditText.class).get(1);
		assertEquals(View.VISIBLE, nickname.getVisibility());
		nickname.setText("Zed");
		tap(image(root(chat), R.drawable.bu_comment_send));
		ok(chat.getString(R.string.nickname_duplicate));
		nickname.setText("  Ann   Lee ");
		tap(image(root(chat), R.drawable.bu_comment_send));

		// The nickname is trimmed and inner runs of spaces collapsed, and the held message goes
		// out once it is saved.
		assertEquals(singletonList("Ann Lee: first"), mHeard);
		assertNicknames(ann, "Ann Lee", bob, "Zed");
	}

	@Test
	public void aRoomWhoseChatIsGoneSaysSoAndMarksAMessageUnsent() throws Exception {
		signIn(newUser());
		Activity room = createRoom("gone" + System.nanoTime()).get();
		// Pointing the wall at a topic id that does not exist, then reloading the wall data, makes
		// the history load fail.
		call("walls/update.json", map("wall_id", RoomHelper.sRoom.getWallId(), "custom_fields", map("topic_id", "gone")));
		RoomHelper.sRoom.setWallData(read("wall", RoomHelper.sRoom.getWallId()));
		SpfHelper.saveNickname(RoomHelper.sRoom.getWallId(), "Ann");

		Activity chat = openChat(room).get();
		ok(chat.getString(R.string.get_history_error));
		say(chat, "anyone?");
		ViewChatMsg row = all(root(chat), ViewChatMsg.class).get(0);
		assertEquals("anyone?", row.content.getText().toString());
		// The unsent message stays listed with its alert icon shown.
		assertEquals(View.VISIBLE, row.imgAlert.getVisibility());
	}

	@Test
	public void aChatThatCannotJoinItsTopicSaysSoAndStopsLoading() throws Exception {
		signIn(newUser());
		Activity room = createRoom("join" + System.nanoTime()).get();
		((TiniroomApplication) app()).anIM = new AnIM(app(), "key") {
			@Override
			public void addClientsToTopic(String topicId, Set<String> clientIds) throws ArrownockException {
				throw new ArrownockException("Not connected", 1002);
			}
		};
		Activity chat = openChat(room).get();
		ok(chat.getString(R.string.get_history_error));
		// mLd is read by reflection to prove the loading dialog was dismissed after the error.
		assertFalse(ReflectionHelpers.<Dialog>getField(chat, "mLd").isShowing());
	}

	private static ActivityController<? extends Activity> openChat(Activity room) throws Exception {
		tap((View) text(root(room), "進入聊天").getParent());
		// The room starts the chat by intent; open builds that activity from the recorded intent.
		return open(shadowOf(room).getNextStartedActivity());
	}

	private static List<String> rows(Activity chat) {
		List<String> out = new ArrayList<String>();
		for (ViewChatMsg row : all(root(chat), ViewChatMsg.class)) out.add(row.content.getText().toString());
		return out;
	}

	private static void say(Activity chat, String msg) {
		all(root(chat), EditText.class).get(0).setText(msg);
		tap(image(root(chat), R.drawable.bu_comment_send));
	}

	/** Another member's own IM client in the room's chat, noting "nickname: text" of what it hears. */
	private AnIM client(String user) throws Exception {
		String clientId = read("user", user).getString("clientId");
		AnIM im = new AnIM(app(), "key");
		im.setCallback((IAnIMCallback) Proxy.newProxyInstance(IAnIMCallback.class.getClassLoader(),
				new Class<?>[] { IAnIMCallback.class }, (o, m, a) -> {
					if (m.getName().equals("receivedTopicMessage")) {
						AnIMTopicMessageCallbackData d = (AnIMTopicMessageCallbackData) a[0];
						mHeard.add(d.getCustomData().get("nickname") + ": " + d.getMessage());
					}
					return null;
				}));
		im.connect(clientId);
		im.addClientsToTopic(RoomHelper.sRoom.getTopicId(), Collections.singleton(clientId));
		// Runs pending tasks so connect and join finish before the client is used.
		idle(0);
		return im;
	}
}
