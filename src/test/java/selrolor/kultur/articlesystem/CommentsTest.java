/*
 * Tests an image's comments, reached through THY LIV, Vores Thy and a spot in the list. A user who
 * is not logged in is sent through the login screen and comes back to the comments. A blank
 * comment is refused, and a real one is added after the existing ones and is still there after the
 * screen is opened again.
 */
package selrolor.kultur.articlesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import selrolor.kultur.AppDriver;
import selrolor.kultur.main.LoginFacebookActivity;

/** An image's comments (CommentsActivity), from a spot's images. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

	@Test
	public void imageCommentsShowAndALoggedInUserAddsOneLast() {
		AppDriver app = new AppDriver().frontPage();
		app.clickText("THY LIV");
		app.clickText("Vores Thy");
		// Accepts the dialog that opening Vores Thy shows before the spot list.
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		app.item("spot_listview", 1); // Thisted Havn: image 3, "Morgen på havnen"
		app.click("spot_comments_button");
		assertTrue(app.top() instanceof CommentsActivity);
		// The screen text is the failure message, and the image's title is followed directly by
		// the commenter's name.
		assertTrue(app.text(), app.text().contains("Morgen på havnen\nanna\n"));
		assertTrue(app.text().contains("Dejligt sted at starte dagen."));

		app.click("spot_write_comment_button");
		// Writing a comment while logged out shows this notice, whose positive button leads to the
		// login screen.
		assertTrue(app.text().startsWith("Du skal være logget ind for at kommenterer"));
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.top() instanceof LoginFacebookActivity);
		app.login("demo", "demo1234");
		assertTrue(app.top() instanceof CommentsActivity);

		app.click("spot_write_comment_button");
		// Spaces alone count as empty: a toast appears and the list keeps its single comment.
		app.type("comment_textfield", "   ");
		app.click("comment_send_comment");
		assertEquals("Skriv en kommentar", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((ListView) app.view("listview")).getAdapter().getCount());

		app.type("comment_textfield", "Smukt lys i morges");
		app.click("comment_send_comment");
		ListView list = (ListView) app.view("listview");
		assertEquals(2, list.getAdapter().getCount());
		String text = app.text();
		// The new comment, shown under the name demo, comes after the existing comment.
		assertTrue(text, text.indexOf("Dejligt sted at starte dagen.") < text.indexOf("demo\n"));
		assertTrue(text.contains("Smukt lys i morges"));
		// The last visible row is position 1, so the newly added second comment is in view.
		assertEquals(1, list.getLastVisiblePosition());

		// Leaving and opening the comments again reloads them, so this shows that the comment was
		// stored and not only added to the list.
		app.back();
		app.click("spot_comments_button");
		assertTrue("the server keeps it", app.text().contains("Smukt lys i morges"));
	}
}
