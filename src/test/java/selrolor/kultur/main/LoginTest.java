/*
 * Drives the app with AppDriver under Robolectric to check login: the login screen reached from
 * the front page, empty and wrong passwords, the forgotten-password dialog, a Facebook login
 * started from a place's favourite dialog, and registration of a new user. Each test builds its
 * own AppDriver, acts on views by id or visible text, and then checks the top activity, the screen
 * stack, the latest toast, CultureApplication's static fields and the values held in KeyStore. The
 * helpers key, toast, screen and count read those results.
 */
package selrolor.kultur.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import com.facebook.Session;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import selrolor.kultur.AppDriver;
import selrolor.kultur.frontpage.FrontPageActivity;
import selrolor.kultur.inviationsystem.InvitationsActivity;
import selrolor.kultur.placesystem.PlaceInfoActivity;
import selrolor.kultur.providers.KeyStore;
import selrolor.kultur.thisted.CultureApplication;
import selrolor.kultur.thisted.RegistrationActivity;

@RunWith(RobolectricTestRunner.class)

public class LoginTest {

	/**
	 * The toast a failed login shows, both for an empty form and for a wrong password.
	 */
	private static final String WRONG = "Brugernavn eller password er forkert";

	@Before
	public void noFacebookSession() {
		// Session's active session is static, so clearing it before each test means no test begins
		// with a Facebook session already open.
		Session.setActiveSession(null);
	}

	private static String key(String name) {
		// Reads what KeyStore holds under name for the application that AppDriver.app() returns,
		// so stored credentials can be compared with what was typed.
		return KeyStore.getValue(name, "", AppDriver.app());
	}

	private static String toast() {
		// Trims the latest toast so messages compare without surrounding whitespace.
		return ShadowToast.getTextOfLatestToast().trim();
	}

	/**
	 * Returns the first entry of app.stack, in its iteration order, whose activity is an instance
	 * of cls, or null if there is none.
	 */
	private static AppDriver.Screen screen(AppDriver app, Class<? extends Activity> cls) {
		for (AppDriver.Screen s : app.stack) {
			if (cls.isInstance(s.controller.get())) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Counts the stack entries whose activity is an instance of cls; two stacked login screens
	 * would give 2, which is how the first test proves only one opened.
	 */
	private static int count(AppDriver app, Class<? extends Activity> cls) {
		int n = 0;
		for (AppDriver.Screen s : app.stack) {
			n += cls.isInstance(s.controller.get()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void loginFromFrontPageOpensOneLoginScreenThenStoresTheUserAndOpensTheInvitations() {
		AppDriver app = new AppDriver().frontPage();
		app.clickText("THY LIV");
		app.clickText("Min Profil");
		assertTrue(app.top() instanceof LoginFacebookActivity);
		assertEquals(1, count(app, LoginFacebookActivity.class));
		// Going back from the login screen lands on the front page, so the profile tab pushed only
		// the login screen.
		app.back();
		assertTrue(app.top() instanceof FrontPageActivity);

		// A guest pressing the invitations button is sent to the login screen, which is why login
		// can be called next.
		app.click("btn_invites");
		app.login("demo", "demo1234");
		// A successful login removes the login screen from the stack and keeps the name, password
		// and user id both in CultureApplication and in KeyStore.
		assertEquals(0, count(app, LoginFacebookActivity.class));
		assertEquals("demo", CultureApplication.username);
		assertEquals("demo", key("culture_username"));
		assertEquals("demo1234", key("culture_password"));
		assertEquals("1", key("culture_user_id"));
		// The invitations screen is looked up anywhere on the stack, and its intent must ask for
		// the invites tab.
		AppDriver.Screen invitations = screen(app, InvitationsActivity.class);
		assertNotNull(invitations);
		assertEquals("invites", invitations.intent.getStringExtra("tab_open"));
	}

	@Test
	public void emptyOrWrongPasswordStaysOnLoginScreen() {
		AppDriver app = new AppDriver().frontPage();
		app.click("btn_profile");
		// Pressing login with both fields empty gives the same message as a wrong password.
		app.click("btn_login");
		assertEquals(WRONG, toast());
		// Clearing the recorded toasts makes the next check see only the toast from the wrong
		// password.
		ShadowToast.reset();
		app.login("demo", "anna1234");
		assertEquals(WRONG, toast());
		assertTrue(app.top() instanceof LoginFacebookActivity);
		assertFalse(CultureApplication.isLoggedIn());
		assertEquals("", key("culture_username"));
	}

	@Test
	public void forgotPasswordShowsTheServersAnswer() {
		AppDriver app = new AppDriver().frontPage();
		app.click("btn_profile");
		app.click("btn_forgot_password");
		// The address is typed with spaces around it, but the expected toast names it without
		// them.
		app.type("login_forgot_field", " anna@example.com ");
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Dit password er sendt til anna@example.com", toast());
		// The dialog opens again from the same login screen, and an unknown name gets the server's
		// other answer.
		app.click("btn_forgot_password");
		app.type("login_forgot_field", "nobody");
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Der findes ingen bruger med det brugernavn eller den e-mail", toast());
		assertTrue(app.top() instanceof LoginFacebookActivity);
	}

	@Test
	public void facebookLoginFromPlaceDialogGivesSessionKey() {
		AppDriver app = new AppDriver().frontPage();
		app.clickText("STEDER");
		app.clickText("Alle");
		app.click("places_panel_nearby");
		app.item("places_listview", 1);
		app.click("favorite_place_container");
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		app.click("btn_login_facebook");
		// After the Facebook login the login screen has closed and the place screen is on top
		// again.
		assertTrue(app.top() instanceof PlaceInfoActivity);
		assertTrue(Session.getActiveSession().isOpened());
		assertFalse(CultureApplication.sessionKey.isEmpty());
		assertEquals(CultureApplication.sessionKey, key("culture_session_key"));
		assertEquals(CultureApplication.username, key("culture_username"));
		assertTrue(key("culture_username").startsWith("Facebook-bruger"));
		assertEquals(Session.getActiveSession().getAccessToken(), key("culture_facebook_access_token"));
		// the server acts for the user that the session key names
		app.click("favorite_place_container");
		// The toast text is also the assertion message, so a failure shows which toast appeared
		// instead.
		assertTrue(toast(), toast().contains("er nu tilføjet som favorit."));
	}

	@Test
	public void registrationChecksTheFormThenLogsTheNewUserIn() {
		AppDriver app = new AppDriver();
		app.launch();
		app.click("cdialog_continue_button");
		app.click("btn_create_user");
		assertTrue(app.top() instanceof RegistrationActivity);
		String[][] steps = {
				{ "uc_username_field", "x", "Brugernavn skal være mindst to karakterer" },
				{ "uc_username_field", "demo", "Ugyldig email" },
				{ "uc_email_field", "ny@mail", "Ugyldig email" },
				{ "uc_email_field", "ny@mail.dk", "Adgangskoderne er ikke ens" },
				{ "uc_repeat_password_field", "abc", "Adgangskoden skal indeholde mindst fire tegn" },
				{ "uc_password_field", "abcd", "Adgangskoderne er ikke ens" },
				{ "uc_repeat_password_field", "abcd", "Accepter brugerbetingelserne for at oprette dig" } };
		// Set before the table so the repeat-password rows have a password to compare with.
		app.type("uc_password_field", "abc");
		for (String[] step : steps) {
			app.type(step[0], step[1]);
			app.click("uc_user_create");
			assertEquals(step[2], toast());
		}
		// With every field valid and the terms accepted, the request reaches the server, which
		// rejects the existing name demo.
		app.click("register_accept_terms");
		app.click("uc_user_create");
		assertEquals("Brugernavnet demo er optaget", toast());
		assertTrue(app.top() instanceof RegistrationActivity);

		app.type("uc_username_field", "nybruger");
		app.click("uc_user_create");
		// showedToast searches all toasts shown, not only the latest.
		assertTrue(ShadowToast.showedToast("Velkommen til Mit Thy nybruger"));
		assertTrue(app.top() instanceof FrontPageActivity);
		// Registration leaves only the front page on the stack.
		assertEquals(1, app.stack.size());
		assertTrue(CultureApplication.isLoggedIn());
		assertEquals("nybruger", key("culture_username"));
		assertEquals("abcd", key("culture_password"));
		assertFalse(key("culture_user_id").equals("-1"));
		// the new user has no invitations: the profile tab shows only its settings
		app.click("btn_profile");
		assertTrue(app.text(), app.texts().contains("Brugernavn: nybruger"));
		assertFalse(app.text(), app.text().contains("Ingen invitationer"));
	}
}
