/*
 * Robolectric tests of the account flows, each starting from the home activity opened in openHome
 * and reaching the sign-in view through a Settings item label. Inputs go in with signIn, expected
 * dialog texts are checked with ok, and login state is read back from SpfHelper. Tests that need
 * an account sign up a fresh email first, so none depends on another's data.
 */
package co.vallemex.tiniroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;

import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.view.SignInView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Sign up, log in, log out and change password on the Settings screen's sign-in view; its feedback row. */
public class AccountTest extends UiCase {
	private Activity home;

	@Before
	public void openHome() throws Exception {
		home = home().get();
	}

	/** Signs up a new email with the password; the email. */
	private String signUp(String pwd) throws Exception {
		String email = newEmail();
		Activity s = settings(home, "註冊");
		signIn(s, email, pwd);
		ok("註冊成功");
		// Lets time pass so the screen has finished closing when isFinishing is checked.
		idle(1500);
		assertTrue(s.isFinishing());
		return email;
	}

	private void logOut() throws Exception {
		settings(home, "登出");
		ok("您剛剛已經成功登出 Tiniroom");
	}

	@Test
	public void signUpStoresTheUserAndTheSameEmailIsRefusedNextTime() throws Exception {
		String email = signUp("secret_1");
		assertTrue(SpfHelper.isLogin());
		assertEquals(email, SpfHelper.getUserEmail());
		logOut();

		Activity s = settings(home, "註冊");
		signIn(s, email, "secret_2");
		// A different password than the first sign up, so only the reused email can explain the
		// refusal.
		ok("您輸入的Email已經有人使用");
		assertFalse(SpfHelper.isLogin());
	}

	@Test
	public void logInNeedsTheRightPasswordAndLogOutEndsIt() throws Exception {
		String email = signUp("secret_1");
		String userId = SpfHelper.getUserId();
		logOut();
		assertFalse(SpfHelper.isLogin());

		Activity s = settings(home, "登入");
		signIn(s, email, "secret_2");
		ok("Email 或 密碼輸入不正確");
		assertFalse(SpfHelper.isLogin());
		signIn(s, email, "secret_1");
		assertEquals(userId, SpfHelper.getUserId());
		idle(1500);
		assertTrue(s.isFinishing());
	}

	@Test
	public void changedPasswordLogsInAndTheOldOneNoLonger() throws Exception {
		String email = signUp("before_1");
		Activity s = settings(home, "變更密碼");
		// In change-password mode the two inputs are the old and the new password, not email and
		// password.
		signIn(s, "before_1", "after_22");
		ok("您剛剛已經成功更換成新的密碼");
		logOut();

		s = settings(home, "登入");
		signIn(s, email, "before_1");
		ok("Email 或 密碼輸入不正確");
		signIn(s, email, "after_22");
		assertTrue(SpfHelper.isLogin());
	}

	@Test
	public void signUpChecksEmailAndPasswordBeforeAsking() throws Exception {
		Activity s = settings(home, "註冊");
		// Each bad input gets its own message: a refused email form, a five-character password, a
		// symbol in the password; an empty password gets no dialog and no login.
		signIn(s, "Someone@example.com", "secret_1");
		ok("Email 格式不正確");
		signIn(s, newEmail(), "abc12");
		ok("密碼長度最少6個字元，並且不能使用符號來當作您的密碼");
		signIn(s, newEmail(), "secret-1");
		ok("密碼長度最少6個字元，並且不能使用符號來當作您的密碼");
		signIn(s, newEmail(), "");
		assertNull(dialog());
		assertFalse(SpfHelper.isLogin());
	}

	@Test
	public void changePasswordRefusesAWrongOldOrABadNewPassword() throws Exception {
		String email = signUp("before_1");
		Activity s = settings(home, "變更密碼");
		signIn(s, "wrong_1", "after_22");
		ok("您的舊密碼輸入錯誤");
		// Upper case in the new password draws the same rule message as a symbol does.
		signIn(s, "before_1", "After_22");
		ok("密碼長度最少6個字元，並且不能使用符號來當作您的密碼");
		logOut();
		s = settings(home, "登入");
		// The old password still logs in, so neither refused change was applied.
		signIn(s, email, "before_1");
		assertTrue(SpfHelper.isLogin());
	}

	/** The sign-in view once shown to change the password reads as a log-in when the screen shows it for one. */
	@Test
	public void theViewShownToChangeThePasswordLaterLogsInPlainly() throws Exception {
		// A logged-in user is needed for the change-password item; show(0, null, null) must then
		// restore the sign-up link, the email hint and plain-text input.
		RoomCase.signIn(RoomCase.newUser());
		SignInView v = all(root(settings(home, "變更密碼")), SignInView.class).get(0);
		v.show(0, null, null);
		idle(500);
		assertTrue(text(v, "我要註冊").isShown());
		assertEquals("請輸入您的 email", RoomCase.edit(v, "請輸入您的 email").getHint().toString());
		assertFalse(RoomCase.edit(v, "請輸入您的 email").getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void feedbackWithoutAMailAppSaysWhereToWrite() throws Exception {
		// checkActivities(true) makes starting an intent that no activity can handle fail, as on a
		// device without a mail app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		settings(home, "意見回饋");
		ok("找不到可以寄信的 App，請寄信至 support@mail.example");
	}
}
