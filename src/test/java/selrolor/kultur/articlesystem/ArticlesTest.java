/*
 * Tests the article tiles on the commune-info page and the article lists that some tiles open.
 * Each tile opens either an ArticleActivity, with a title, a subtitle and an HTML body, or an
 * ArticleListActivity, whose rows open their own article. The test moves forward and back through
 * these screens on one AppDriver, so each step starts from the screen the previous step left.
 */
package selrolor.kultur.articlesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import selrolor.kultur.AppDriver;

/** The commune-info tiles' articles and article lists, from the front page. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

	/**
	 * The article body is handed to the WebView as data, so it is read back from the shadow's last
	 * loaded data rather than from the screen's texts.
	 */
	private static String body(AppDriver app) {
		return shadowOf((WebView) app.view("article_text")).getLastLoadData().data;
	}

	@Test
	public void tilesOpenStoredArticlesAndListsWhoseRowsOpenTheirArticle() {
		// Starts on the commune-info tiles, reached by way of NewsJobsTest.
		AppDriver app = NewsJobsTest.communeInfo();
		app.clickText("Borgmesterens side");
		assertTrue(app.top() instanceof ArticleActivity);
		assertTrue(app.texts().containsAll(Arrays.asList("Borgmesterens side", "Nyt fra borgmesteren")));
		assertTrue(body(app).contains("Velkommen til Mit Thy"));
		app.click("back_button");
		// The label must match exactly, with the hyphen and line break the tile shows.
		app.clickText("Kommunal-\nbestyrelsen");
		assertTrue(app.texts().contains("Kommunalbestyrelsen informerer"));
		app.back();

		app.clickText("Hurtig svar p\u00e5...");
		assertTrue(app.top() instanceof ArticleListActivity);
		// The first 14 texts are the back label, the list's title and its 12 rows, so this checks
		// both the rows and their order.
		assertEquals(Arrays.asList("Tilbage", "Hurtig svar p\u00e5...", "Bl\u00e5t EU-sygesikringskort", "Boligst\u00f8tte",
				"Borgerservice og Ydelser", "Borger.dk og selvbetjening", "B\u00f8rnepasning", "Flytning", "K\u00f8rekort",
				"L\u00e6geskift", "Nem ID", "Pas", "Sygesikringskort", "Vielse"), app.texts().subList(0, 14));
		app.clickText("Pas");
		assertTrue(app.texts().containsAll(Arrays.asList("Pas", "Nyt pas")));
		assertTrue(body(app).contains("Leveringstiden er cirka to uger"));
		// One back closes the article and a second closes the list, which returns to the tiles.
		app.back();
		app.back();

		app.clickText("Akut nr.");
		assertTrue(app.texts().containsAll(Arrays.asList("Akut nr.", "Vandledningsbrud", "Kloakledningsnedbrud")));
		app.clickText("Oversv\u00f8mmelse af veje og stier");
		assertTrue(app.texts().contains("Ring til vejvagten"));
		assertTrue(body(app).contains("vejvagt"));
	}
}
