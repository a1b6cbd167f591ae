/*
 * Covers the post row's more menu: a writer deleting their own post, a member reporting a post to
 * the owner, and an owner removing a member or deleting a member's post. Each test creates users,
 * a room and posts on the backend, enters the room and taps the row's post_more image. It answers
 * the dialogs in order, then reads the stored post, circle, user or notification back. Failed
 * requests are made by swapping the application's AnSocial, which is restored afterwards.
 */
package co.vallemex.tiniroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.view.LoadingDialog;

import com.arrownock.social.AnSocial;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The post row's menu: delete, report, and the room owner's removal of a member. */
public class ModeratePostTest extends RoomCase {

	@Test
	public void theWriterDeletesTheirPost() throws Exception {
		Room r = newRoom(newUser());
		String id = post(r, signIn(newUser()), "我的貼文");
		View room = root(enter(r).get());
		tap(image(row(room, "我的貼文"), R.drawable.post_more));
		answer("刪除");
		assertNull(text(room, "我的貼文"));
		// Deletion only sets the post's disabled custom field to "true", so the record can still
		// be read.
		assertEquals("true", read("post", id).getJSONObject("customFields").getString("disabled"));
	}

	@Test
	public void aMemberReportsAPostToTheRoomOwner() throws Exception {
		signIn(newUser());
		String owner = newUser();
		Room r = newRoom(owner);
		String id = post(r, newUser(), "可疑貼文");
		tap(image(row(root(enter(r).get()), "可疑貼文"), R.drawable.post_more));
		answer(app().getString(R.string.report_description2));
		assertNotNull(inDialog("檢舉成功"));
		// The report leaves a Report_post notification aimed at the owner, naming the reported
		// post.
		JSONObject n = call("objects/notification/search.json", map("circle_id", r.getCircleId(), "target_users", owner))
				.getJSONArray("notifications").getJSONObject(0);
		assertEquals("Report_post", n.getString("type"));
		assertEquals(id, n.getString("post_id"));
	}

	@Test
	public void theOwnerRemovesAMemberFromTheirPost() throws Exception {
		Room r = newRoom(signIn(newUser()));
		String member = newUser();
		// Adding the member directly to the circle is what lets the owner remove them.
		call("circles/update.json", map("circle_id", r.getCircleId(), "add_user_ids", member));
		post(r, member, "成員的貼文");
		tap(image(row(root(enter(r).get()), "成員的貼文"), R.drawable.post_more));
		answer(app().getString(R.string.remove_user));
		answer("移除");
		assertNotNull(inDialog("此人已被移除，您想要同時刪除這篇貼文嗎？"));
		JSONObject c = read("circle", r.getCircleId());
		assertFalse(c.getJSONArray("users").toString().contains(member));
		// Removal both drops the member from users and adds them to bucketed_user, which
		// JoinRoomTest relies on to refuse re-entry.
		assertTrue(c.getJSONObject("customFields").getJSONArray("bucketed_user").toString().contains(member));
	}

	/** The owner's menu still opens, without the delete record, when the record cannot be asked for. */
	@Test
	public void theOwnersMenuOpensWhenTheRecordCannotBeAsked() throws Exception {
		Room r = newRoom(signIn(newUser()));
		post(r, newUser(), "成員的貼文");
		View room = root(enter(r).get());
		// users/get.json fails only while the menu opens, and the removal choice must still be
		// offered.
		AnSocial online = swap("users/get.json", null);
		try {
			tap(image(row(room, "成員的貼文"), R.drawable.post_more));
		} finally {
			((TiniroomApplication) app()).ansocial = online;
		}
		assertTrue(inDialog(app().getString(R.string.remove_user)).isShown());
	}

	/** Reading or writing the member list can't be sent: the spinner goes and the owner is told. */
	@Test
	public void aRemovalThatCannotBeSentSaysSo() throws Exception {
		// Each path fails in its own round, with a fresh owner, room and post, so no state carries
		// over between rounds.
		for (String path : new String[] { "circles/get.json", "circles/update.json" }) {
			Room r = newRoom(signIn(newUser()));
			post(r, newUser(), "成員的貼文");
			tap(image(row(root(enter(r).get()), "成員的貼文"), R.drawable.post_more));
			answer(app().getString(R.string.remove_user));
			AnSocial online = swap(path, null);
			// The swap happens after the menu answers, so only the removal's own request fails.
			answer("移除");
			((TiniroomApplication) app()).ansocial = online;
			// No loading dialog may still be showing when the failure message appears.
			for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof LoadingDialog && d.isShowing());
			ok("可能是網路出了點問題，現在無法正常移除此人，請稍後再試一次");
		}
	}

	@Test
	public void aReloadWhileTheDeletePromptIsOpenDeletesTheTappedPost() throws Exception {
		Room r = newRoom(newUser());
		String me = signIn(newUser());
		String id = post(r, me, "甲");
		post(r, me, "乙");
		ActivityController<RoomActivity> rc = enter(r);
		tap(image(row(root(rc.get()), "甲"), R.drawable.post_more));
		// A third post plus a refresh change the list while the prompt is open. The delete must
		// still remove 甲, leave 乙 and disable 甲's stored post.
		post(r, newUser(), "丙");
		rc.get().refreshData(true);
		answer("刪除");
		assertNull(text(root(rc.get()), "甲"));
		assertNotNull(text(root(rc.get()), "乙"));
		assertEquals("true", read("post", id).getJSONObject("customFields").getString("disabled"));
	}

	@Test
	public void theOwnersDeleteKeepsTheWritersRecordsOfOtherRooms() throws Exception {
		Room r = newRoom(signIn(newUser()));
		String member = newUser();
		// The member starts with delete counts for room c0. The owner's delete must add an entry
		// for this room with Post 1 and leave c0's counts as they were.
		call("users/update.json", map("user_id", member, "custom_fields", map("deleteRecord", map("c0", map("Post", "2", "Comment", "5")))));
		post(r, member, "成員的貼文");
		tap(image(row(root(enter(r).get()), "成員的貼文"), R.drawable.post_more));
		answer(app().getString(R.string.delete_post));
		answer("刪除");
		JSONObject rec = read("user", member).getJSONObject("customFields").getJSONObject("deleteRecord");
		assertEquals("2", rec.getJSONObject("c0").getString("Post"));
		assertEquals(1, rec.getJSONObject(r.getCircleId()).getInt("Post"));
	}
}
