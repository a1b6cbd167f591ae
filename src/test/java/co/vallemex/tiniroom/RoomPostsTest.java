/*
 * Covers a room's post list and post screen as driven through RoomCase. The cases are writing with
 * and without a nickname, likes and comments counted on a row, the first page of 20 and paging by
 * drag, pull to refresh under real drawing, and several failures. Failures come from swap, which
 * replaces the app's client for one path, or from feeding Post odd JSON directly. Most tests make
 * their own users and a fresh room.
 */
package co.vallemex.tiniroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.Comment;
import co.vallemex.tiniroom.object.Post;
import co.vallemex.tiniroom.object.Room;

import com.arrownock.social.AnSocial;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

/** A room's posts: writing, likes, comments, paging and pull to refresh. */
public class RoomPostsTest extends RoomCase {

	@Test
	public void writeTwoPostsLikeOneAndCommentOnIt() throws Exception {
		signIn(newUser());
		ActivityController<RoomActivity> rc = enter(newRoom(newUser()));
		write(rc, "小明", "第一篇");
		// No nickname is typed the second time; the one given with the first post serves again.
		write(rc, null, "第二篇");
		View room = root(rc.get());
		assertNotNull(text(room, "第二篇"));
		// Each tap toggles the like: 0 becomes 1, then 1 returns to 0. The row is looked up afresh
		// each time.
		tap(text(row(room, "第一篇"), "0 個讚"));
		tap(text(row(room, "第一篇"), "1 個讚"));
		assertNotNull(text(row(room, "第一篇"), "0 個讚"));
		// The post screen returned by comment must show the new comment, and the room's row must
		// then count one comment.
		assertNotNull(text(root(comment(rc.get(), "第一篇", null, "好文")), "好文"));
		assertNotNull(text(row(room, "第一篇"), "1 個留言"));
	}

	/** Nicknames are trimmed, and one another member uses in the room is refused. */
	@Test
	public void aNicknameAnotherMemberUsesIsRefused() throws Exception {
		Room r = newRoom(newUser());
		// Another member's nickname is written straight into the circle, as a JSON object keyed by
		// that member's id.
		call("circles/update.json", map("circle_id", r.getCircleId(), "custom_fields",
				map("nickname", new JSONObject().put(newUser(), "阿明"))));
		signIn(newUser());
		ActivityController<RoomActivity> rc = enter(r);
		// The spaces around the name are trimmed before the check, so it still collides and the
		// post is never written.
		write(rc, " 阿明 ", "不會出現");
		assertNotNull(inDialog(app().getString(R.string.nickname_duplicate)));
		assertNull(text(root(rc.get()), "不會出現"));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		Room r = newRoom(newUser());
		String writer = newUser();
		// 21 posts, one more than the page of 20 shown first.
		for (int i = 0; i < 21; i++) post(r, writer, "帖" + i);
		ListView list = all(all(root(enter(r).get()), SwipeRefreshLayout.class).get(0), ListView.class).get(0);
		// Only data rows count, so header and footer views are taken off.
		assertEquals(20, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// Drags up 800 px at a time, at most 20 times, until 帖0 appears.
		for (int i = 0; i < 20 && text(list, "帖0") == null; i++) drag(list, 1000, 200);
		assertNotNull(text(list, "帖0"));
	}

	/** The spinner's end (View.onAnimationEnd) that starts the refresh comes only from real drawing. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void pullShowsThePostAnotherUserWroteMeanwhile() throws Exception {
		// Real draw traversals are on for this test only, and finally always turns them off for
		// the tests after it.
		ShadowView.setUseRealDrawTraversals(true);
		try {
			signIn(newUser());
			Room r = newRoom(newUser());
			View room = root(enter(r).get());
			assertNotNull(text(room, "這個房間目前沒有貼文，請按下方 + 新增您的貼文"));
			post(r, newUser(), "剛寫的");
			idle(300);
			// The other user's post must not appear on its own within 300 ms, only after the pull.
			assertNull(text(room, "剛寫的"));
			// Drags the refresh layout down 700 px to pull.
			drag(all(room, SwipeRefreshLayout.class).get(0), 200, 900);
			assertNotNull(text(room, "剛寫的"));
		} finally {
			ShadowView.setUseRealDrawTraversals(false);
		}
	}

	/** A comment that could not be sent stays last when the next one's reload takes two pages. */
	@Test
	public void anUnsentCommentStaysWhenTheNextOneIsSent() throws Exception {
		signIn(newUser());
		Room r = newRoom(newUser());
		String writer = newUser();
		String p = post(r, writer, "多留言");
		for (int i = 0; i < 10; i++) {
			call("comments/create.json", map("object_type", "Post", "object_id", p, "user_id", writer, "content", "留" + i,
					"custom_fields", map("nickname", "w", "disabled", i == 9 ? "true" : "false")));
		}
		SpfHelper.saveNickname(r.getWallId(), "我");
		Activity room = enter(r).get();
		tap(text(root(room), "多留言"));
		Activity detail = start(shadowOf(room).getNextStartedActivityForResult().intent);
		// comments/create.json answers with an empty object, so the first send goes to onFailure;
		// the real client is put back before the second send.
		AnSocial online = swap("comments/create.json", new JSONObject());
		edit(root(detail), "留言...").setText("沒送出");
		tap(image(root(detail), R.drawable.bu_comment_send));
		((TiniroomApplication) app()).ansocial = online;
		edit(root(detail), "留言...").setText("送出了");
		tap(image(root(detail), R.drawable.bu_comment_send));
		ListView list = all(root(detail), ListView.class).get(0);
		assertEquals(11, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// The unsent comment must be the last data row, just before the footers.
		assertEquals("沒送出", ((Comment) list.getItemAtPosition(list.getCount() - list.getFooterViewsCount() - 1)).getContent());
	}

	@Test
	public void anHttpsPhotoUrlIsKeptAsItIs() {
		// An https photo url given to the field-by-field constructor must come back unchanged.
		assertEquals("https://example.com/p.png",
				new Post("p", "n", "u", "", "_EMPTY_", "", "https://example.com/p.png", "", "", 0, 0, 0).getPhotoUrl());
	}

	@Test
	public void aNonNumericDisabledCommentCountReadsAsZero() throws Exception {
		JSONObject j = new JSONObject().put("id", "p").put("title", "t").put("likeCount", 0).put("commentCount", 2)
				.put("customFields", new JSONObject().put("disabled_comment_count", ""));
		Post p = new Post(j);
		assertEquals(0, p.getDisabledCommentCount());
		// An empty string and then JSON null, the second through refreshPost, must both read as 0.
		p.refreshPost(j.put("customFields", new JSONObject().put("disabled_comment_count", JSONObject.NULL)));
		assertEquals(0, p.getDisabledCommentCount());
	}

	@Test
	public void theLikeButtonWorksAgainAfterTheLikeQueryFails() throws Exception {
		signIn(newUser());
		Room r = newRoom(newUser());
		post(r, newUser(), "貼文");
		View room = root(enter(r).get());
		// The like query now fails with an empty reply; the like label must still be enabled
		// afterwards.
		swap("likes/query.json", new JSONObject());
		tap(text(row(room, "貼文"), "0 個讚"));
		assertTrue(text(row(room, "貼文"), "0 個讚").isEnabled());
	}

	@Test
	public void tappingAPhotoWhoseLinkNoAppOpensKeepsTheRoom() throws Exception {
		Room r = newRoom(newUser());
		// Borrows the image id of the seeded default wall so the post has a real photo.
		String photo = read("wall", "seed_wall_default_1").getJSONObject("image").getString("id");
		call("posts/create.json", map("wall_id", r.getWallId(), "user_id", newUser(), "title", "_EMPTY_", "content", "看連結",
				"photo_ids", photo, "custom_fields", map("webpage_link", "www.example.com", "disabled", "false")));
		RoomActivity a = enter(r).get();
		// checkActivities(true) makes startActivity throw when no activity handles the intent, as
		// on a device; the tap must start nothing and leave the room open.
		shadowOf(a.getApplication()).checkActivities(true);
		ImageView img = row(root(a), "看連結").img;
		// Waits up to 5 s while the image still shows the empty03 placeholder, so the tap lands on
		// the loaded photo.
		for (int i = 0; i < 50 && shadowOf(img.getDrawable()).getCreatedFromResId() == R.drawable.empty03; i++) idle(100);
		tap(img);
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
