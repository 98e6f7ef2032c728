package selrolor.kultur.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import selrolor.kultur.AppDriver;
import selrolor.kultur.thisted.GetContentActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsFrontPageSectionsUnderFirstRunScreen() {
		AppDriver app = new AppDriver();
		app.launch();
		assertTrue(app.top() instanceof GetContentActivity);
		assertTrue(app.text().contains("Hent uden login"));
		assertTrue(app.stack.get(0).controller.get() instanceof FrontPageActivity);
		app.click("cdialog_cancel_button");
		assertTrue(app.top() instanceof FrontPageActivity);
		assertEquals(1, app.stack.size());
		List<String> texts = app.texts();
		for (String section : new String[] { "STEDER", "ARRANGEMENTER", "THY LIV", "MIN KOMMUNE", "BRUG KOMMUNEN" }) {
			assertTrue(section + " in " + texts, texts.contains(section));
		}
	}
}
