package selrolor.kultur;

import android.content.DialogInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app from its launcher under Robolectric, as README says, with the taps given in
 * -Dtaps="tap;tap;…": click:ID, text:LABEL[:N] (the (N-th, from 0) view with this text, for the tiles built in code), long:ID,
 * item:LISTID:POSITION, select:SPINNERID:POSITION, touch:ID:X,Y, type:ID:TEXT, back, ok, cancel, neutral
 * (a dialog's buttons), choose:POSITION (a dialog's list), menu:ID, broadcast:ACTION, alarm (fires the armed
 * alarm), notification (taps the latest one), gallery (the gallery answers the app's pick with its picture),
 * fix:LAT,LON (the device moves there), wait:MS (that much time passes). Each screen's Activity and texts are printed, and its screenshot is written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void run() throws Exception {
		AppDriver app = new AppDriver();
		System.out.println("Replacement server at " + app.server.baseUrl());
		app.launch();
		app.show();
		String taps = System.getProperty("taps", "");
		for (String tap : taps.split(";")) {
			tap = tap.trim();
			if (tap.isEmpty() || tap.startsWith("${")) {
				continue;
			}
			System.out.println("> " + tap);
			String[] p = tap.split(":", 3);
			switch (p[0]) {
			case "click": app.click(p[1]); break;
			case "text":
				if (p.length > 2 && p[2].matches("\\d+")) {
					app.clickText(p[1], Integer.parseInt(p[2]));
				} else {
					app.clickText(tap.substring("text:".length()));
				}
				break;
			case "long": app.longClick(p[1]); break;
			case "select": app.select(p[1], Integer.parseInt(p[2])); break;
			case "touch": app.tapAt(p[1], Integer.parseInt(p[2].split(",")[0]), Integer.parseInt(p[2].split(",")[1])); break;
			case "choose": app.dialogItem(Integer.parseInt(p[1])); break;
			case "item": app.item(p[1], Integer.parseInt(p[2])); break;
			case "type": app.type(p[1], p.length > 2 ? p[2] : ""); break;
			case "back": app.back(); break;
			case "ok": app.dialogButton(DialogInterface.BUTTON_POSITIVE); break;
			case "cancel": app.dialogButton(DialogInterface.BUTTON_NEGATIVE); break;
			case "neutral": app.dialogButton(DialogInterface.BUTTON_NEUTRAL); break;
			case "menu": app.menu(p[1]); break;
			case "broadcast": app.broadcast(tap.substring("broadcast:".length())); break;
			case "alarm": app.alarm(); break;
			case "notification": app.notification(); break;
			case "gallery": app.pickFromGallery(); break;
			case "fix": app.fix(Double.parseDouble(p[1].split(",")[0]), Double.parseDouble(p[1].split(",")[1])); break;
			case "wait": app.passTime(Long.parseLong(p[1])); break;
			default: throw new IllegalArgumentException("unknown tap " + tap);
			}
			if (app.top() == null) {
				System.out.println("=== the app has closed");
				break;
			}
			app.show();
		}
		app.stop();
	}
}
