package selrolor.kultur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import selrolor.kultur.thisted.CultureApplication;
import stubs.server.ReplacementServer;

/**
 * Runs the app the way Android would, under Robolectric: the launcher Activity from the manifest,
 * each Activity it starts on a back stack, a finished one's result handed back to its caller, the
 * services it starts, and the replacement server on a free loopback port. Used by AppStart and the tests.
 */
public class AppDriver {

	public static final double LAT = 56.9550, LON = 8.6940;

	public static class Screen {
		public final ActivityController<? extends Activity> controller;
		public final Intent intent;
		final int requestCode;
		final Screen caller;
		final List<Object[]> results = new ArrayList<Object[]>();
		Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Screen caller) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
			this.caller = caller;
		}
	}

	public final List<Screen> stack = new ArrayList<Screen>();
	public final List<Intent> toAndroid = new ArrayList<Intent>();
	public final ReplacementServer server;
	private int shot;
	private int androidRequestCode;
	private Location fix;
	private long reported;
	private int toastsShown;

	// JSONTask keeps the address it read first, so each test's fresh server takes the same port
	private static int port;
	private static final java.util.concurrent.atomic.AtomicInteger TASKS = new java.util.concurrent.atomic.AtomicInteger();
	private static ReplacementServer running;

	public AppDriver() {
		if (running != null) {
			running.stop();
		}
		running = server = ReplacementServer.start(port);
		port = server.port();
		System.setProperty("kultur.server", server.baseUrl());
		CultureApplication.username = "";
		CultureApplication.password = "";
		CultureApplication.sessionKey = "";
		CultureApplication.timeElapsed = 0;
		// Android's own classes read the clock through SystemClock, which Robolectric starts near 0: set it to now
		android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// a Spinner/Gallery's setSelection(int) reports the choice at its next layout, as on a device, not at once
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// AsyncTasks run as on Android (one after another), counted so that settle() waits until each has ended
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			public void execute(final Runnable r) {
				TASKS.incrementAndGet();
				AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
					public void run() {
						try {
							r.run();
						} finally {
							TASKS.decrementAndGet();
						}
					}
				});
			}
		});
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).setLastKnownLocation(provider, location(LAT, LON));
		}
		fix(LAT, LON);
		Robolectric.setupContentProvider(Device.Gallery.class, MediaStore.AUTHORITY);
		Device.JpegCamera.held = null;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher Activity that the manifest names. */
	public Activity launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent, -1);
	}

	/** Launches the app and downloads its content on the first-run screen without login: the front page. */
	public AppDriver frontPage() {
		launch();
		click("cdialog_cancel_button");
		return this;
	}

	/** Launches the app and logs in on the first-run screen, which downloads the user's content: the front page. */
	public AppDriver loggedIn(String user, String password) {
		launch();
		click("cdialog_continue_button");
		login(user, password);
		return this;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	public Activity start(Intent intent, int requestCode) {
		return start(intent, requestCode, null);
	}

	@SuppressWarnings("unchecked")
	private Activity start(Intent intent, int requestCode, Screen starter) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Screen caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (caller != null) {
			caller.controller.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		stack.add(new Screen(controller, intent, requestCode, starter != null ? starter : caller));
		controller.setup();
		if (stack.size() > 1) {
			stack.get(stack.size() - 2).controller.stop();
		}
		settle();
		return controller.get();
	}

	/** Runs posted work and background tasks until the app is quiet, then follows what it started. */
	public void settle() {
		for (int round = 0; round < 50; round++) {
			runUntilQuiet();
			if (!follow()) {
				return;
			}
		}
	}

	private void runUntilQuiet() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 60000;
		int quiet = 0;
		for (int step = 0; step < 1200 && quiet < 5 && System.currentTimeMillis() < end; step++) {
			step();
			long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
			boolean busy = TASKS.get() > 0 || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle()
					|| (next > 0 && next - android.os.SystemClock.uptimeMillis() < 20);
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(busy ? 20 : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** 50 ms of the device's time: posted work runs, the display draws, and the GPS reports each second. */
	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		if (!stack.isEmpty()) {
			// the display draws the screen, which runs its view animations
			frame();
		}
		if (android.os.SystemClock.uptimeMillis() - reported >= 1000) {
			fix(fix.getLatitude(), fix.getLongitude());
		}
	}

	/** Lets this much time pass, as a user pausing does, on the device's clock and the real one (java.util.Timer's), then settles. */
	public void passTime(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			step();
			Thread.sleep(50);
		}
		settle();
	}

	/** Starts what the app asked Android to start; returns whether anything happened. */
	private boolean follow() {
		boolean acted = false;
		Intent service;
		while ((service = shadowOf(app()).getNextStartedService()) != null) {
			runService(service);
			acted = true;
		}
		// Robolectric records each start twice, with and without its request code, newest first
		List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
		if (!stack.isEmpty()) {
			ShadowActivity.IntentForResult next;
			while ((next = shadowOf(stack.get(0).controller.get()).getNextStartedActivityForResult()) != null) {
				started.add(0, next);
			}
		} else {
			// with no screen open (the app closed), a start from a notification or a service is a plain one: drop its copy
			try {
				Object instrumentation = org.robolectric.shadow.api.Shadow
						.extract(((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
				Method copy = org.robolectric.shadows.ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
				copy.setAccessible(true);
				while (copy.invoke(instrumentation) != null) {
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		Intent fromApp;
		List<Intent> plain = new ArrayList<Intent>();
		while ((fromApp = shadowOf(app()).getNextStartedActivity()) != null) {
			plain.add(0, fromApp);
		}
		if (started.isEmpty()) {
			for (Intent intent : plain) {
				open(intent, -1, null);
				acted = true;
			}
		}
		Screen starter = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		for (ShadowActivity.IntentForResult next : started) {
			open(next.intent, next.requestCode, starter);
			acted = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).controller.get().isFinishing()) {
				finish(i);
				acted = true;
			}
		}
		return acted;
	}

	private void open(Intent intent, int requestCode, Screen starter) {
		if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName())) {
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				for (int i = stack.size() - 1; i >= 0; i--) {
					if (stack.get(i).intent.getComponent().equals(intent.getComponent())) {
						while (stack.size() > i + 1) {
							finishScreen(stack.remove(stack.size() - 1));
						}
						Screen existing = stack.remove(i);
						finishScreen(existing);
						break;
					}
				}
			}
			start(intent, requestCode, starter);
		} else {
			toAndroid.add(intent);
			androidRequestCode = requestCode;
			Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("-> handed to Android: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : "")
					+ (inner != null && inner.getExtras() != null ? " " + inner.getExtras() : ""));
		}
	}

	private void finishScreen(Screen screen) {
		screen.controller.pause().stop().destroy();
	}

	private void finish(int index) {
		boolean wasTop = index == stack.size() - 1;
		Screen done = stack.remove(index);
		Activity finished = done.controller.get();
		if (wasTop) {
			// as Android does: the finishing screen pauses before the one below it resumes
			done.controller.pause();
		}
		if (done.requestCode >= 0 && stack.contains(done.caller)) {
			// as Android does: the caller gets the result when it comes back to the front
			done.caller.results.add(new Object[] { done.requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent() });
		}
		if (wasTop && index > 0) {
			Screen caller = stack.get(index - 1);
			caller.controller.restart().start();
			deliverResults(caller);
			caller.controller.resume();
		} else if (!stack.isEmpty() && stack.get(stack.size() - 1) == done.caller) {
			deliverResults(done.caller);
		}
		if (wasTop) {
			done.controller.stop();
		}
		done.controller.destroy();
	}

	private static void deliverResults(Screen screen) {
		while (!screen.results.isEmpty()) {
			Object[] result = screen.results.remove(0);
			try {
				Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
				onResult.setAccessible(true);
				onResult.invoke(screen.controller.get(), result[0], result[1], result[2]);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void runService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
			if (service instanceof android.app.IntentService) {
				// an IntentService works on its own thread: wait until it has handled the intent
				java.lang.reflect.Field looper = android.app.IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				shadowOf((Looper) looper.get(service)).idle();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The showing dialog, if any. */
	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	public View root() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	public int id(String name) {
		int id = app().getResources().getIdentifier(name, "id", app().getPackageName());
		if (id == 0) {
			throw new IllegalArgumentException("no view id " + name);
		}
		return id;
	}

	public View view(String name) {
		layout();
		View v = root().findViewById(id(name));
		if (v == null && dialog() != null) {
			v = top().getWindow().getDecorView().findViewById(id(name));
		}
		if (v == null) {
			throw new IllegalArgumentException("view " + name + " is not on the screen");
		}
		return v;
	}

	public void click(String name) {
		view(name).performClick();
		settle();
	}

	public void longClick(String name) {
		view(name).performLongClick();
		settle();
	}

	public void item(String list, int position) {
		AdapterView<?> adapterView = (AdapterView<?>) view(list);
		View row = null;
		int first = adapterView.getFirstVisiblePosition();
		if (position - first >= 0 && position - first < adapterView.getChildCount()) {
			row = adapterView.getChildAt(position - first);
		}
		adapterView.performItemClick(row, position, adapterView.getAdapter().getItemId(position));
		settle();
	}

	public void type(String field, String text) {
		((TextView) view(field)).setText(text);
		settle();
	}

	/** Logs in on the login screen on top. */
	public void login(String user, String password) {
		type("login_username_field", user);
		type("login_password_field", password);
		click("btn_login");
	}

	public void back() {
		Dialog d = dialog();
		if (d != null) {
			d.onBackPressed();
			settle();
		} else {
			// the back key, which the screen's onKeyDown sees first
			key(KeyEvent.KEYCODE_BACK);
		}
	}

	/** Presses a dialog's button: -1 positive, -2 negative, -3 neutral. */
	public void dialogButton(int which) {
		Dialog d = dialog();
		((android.app.AlertDialog) d).getButton(which).performClick();
		settle();
	}

	public void menu(String name) {
		top().onMenuItemSelected(0, new org.robolectric.fakes.RoboMenuItem(id(name)));
		settle();
	}

	/** Sends a broadcast; "ACTION?key=value&key=value" gives it string extras (e.g. a push message's data). */
	public void broadcast(String action) {
		String[] parts = action.split("\\?", 2);
		Intent intent = new Intent(parts[0]);
		if (parts.length > 1) {
			for (String pair : parts[1].split("&")) {
				String[] kv = pair.split("=", 2);
				intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		app().sendBroadcast(intent);
		settle();
	}

	/** Fires the next alarm that the app armed. */
	public void alarm() throws Exception {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).getNextScheduledAlarm().operation.send();
		settle();
	}

	/** Taps the latest posted notification; one set to cancel on a tap goes away, as on Android. */
	public void notification() throws Exception {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		android.service.notification.StatusBarNotification latest = null;
		for (android.service.notification.StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
			if (latest == null || n.getPostTime() >= latest.getPostTime()) {
				latest = n;
			}
		}
		if ((latest.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
			nm.cancel(latest.getTag(), latest.getId());
		}
		latest.getNotification().contentIntent.send();
		settle();
	}

	public void key(int code) {
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle();
	}

	private void layout() {
		View root = root();
		int w = app().getResources().getDisplayMetrics().widthPixels;
		int h = app().getResources().getDisplayMetrics().heightPixels;
		if (dialog() != null) {
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		} else {
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
		}
	}

	/** The texts that a user sees on the screen now, in view order. */
	public List<String> texts() {
		layout();
		List<String> out = new ArrayList<String>();
		collect(root(), out);
		return out;
	}

	public String text() {
		return String.join("\n", texts());
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				out.add(t.toString().trim());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (!covered(g, i)) {
					collect(g.getChildAt(i), out);
				}
			}
		}
	}

	/** Whether a later child of g with an opaque background lies over all of child i, so that none of it is seen. */
	private static boolean covered(ViewGroup g, int i) {
		View c = g.getChildAt(i);
		for (int j = i + 1; j < g.getChildCount(); j++) {
			View o = g.getChildAt(j);
			if (o.getVisibility() == View.VISIBLE && o.getBackground() != null && o.getBackground().getOpacity() == android.graphics.PixelFormat.OPAQUE
					&& o.getLeft() <= c.getLeft() && o.getTop() <= c.getTop() && o.getRight() >= c.getRight() && o.getBottom() >= c.getBottom()) {
				return true;
			}
		}
		return false;
	}

	/** Prints the screen's Activity and texts and writes its screenshot to target/screens/. */
	public void show() {
		List<String> texts = texts();
		View root = root();
		String name = top().getClass().getSimpleName() + (dialog() != null ? "-dialog" : "");
		System.out.println("=== " + top().getClass().getName() + (dialog() != null ? " (dialog)" : "") + "   [back stack: " + stackNames() + "]");
		for (String t : texts) {
			System.out.println("  " + t.replace("\n", " / "));
		}
		// each toast shown since the last screen
		List<android.widget.Toast> toasts = shadowOf(app()).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++) {
			Object text = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(toasts.get(toastsShown)), "text");
			System.out.println("  [toast] " + String.valueOf(text).replace("\n", " / "));
		}
		try {
			File dir = new File("target/screens");
			if (shot == 0 && dir.listFiles() != null) {
				for (File old : dir.listFiles()) {
					old.delete();
				}
			}
			dir.mkdirs();
			Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			File file = new File(dir, String.format("%02d-%s.png", ++shot, name));
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("  [screenshot " + file + "]");
		} catch (Exception e) {
			System.out.println("  [no screenshot: " + e + "]");
		}
	}

	private String stackNames() {
		StringBuilder b = new StringBuilder();
		for (Screen screen : stack) {
			b.append(b.length() > 0 ? " > " : "").append(screen.controller.get().getClass().getSimpleName());
		}
		return b.toString();
	}

	public void stop() {
		server.stop();
	}

	/** Clicks the visible view showing this text (or the nearest clickable view that holds it). */
	public void clickText(String text) {
		clickText(text, 0);
	}

	/**
	 * A finger's tap (down, then up) at x,y in the view's own pixels, e.g. on a map, between the frames
	 * that the display draws before and after it (Robolectric draws none itself).
	 */
	public void tapAt(String name, int x, int y) {
		View v = view(name);
		frame();
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		settle();
		frame();
		settle();
	}

	/** Draws the screen once, as the display does after a change. */
	public void frame() {
		layout();
		View root = root();
		try {
			// the time a frame is drawn at, which view animations read
			java.lang.reflect.Field attachInfo = View.class.getDeclaredField("mAttachInfo");
			attachInfo.setAccessible(true);
			Object info = attachInfo.get(root);
			if (info != null) {
				java.lang.reflect.Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
				drawingTime.setAccessible(true);
				drawingTime.setLong(info, android.os.SystemClock.uptimeMillis());
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// onto pixels: a canvas without them clips every child away in native graphics
		if (frameBitmap == null || frameBitmap.getWidth() != Math.max(1, root.getWidth()) || frameBitmap.getHeight() != Math.max(1, root.getHeight())) {
			frameBitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		}
		root.draw(new Canvas(frameBitmap));
	}

	private Bitmap frameBitmap;

	/** Like clickText, for the n-th (from 0) visible view showing this text in view order. */
	public void clickText(String text, int n) {
		layout();
		List<View> all = new ArrayList<View>();
		collectText(root(), text, all);
		if (all.size() <= n) {
			throw new IllegalArgumentException("no text " + text + " #" + n + " on the screen: " + texts());
		}
		View v = all.get(n);
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		settle();
	}

	private static void collectText(View v, String text, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText() != null && ((TextView) v).getText().toString().trim().equals(text)) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (!covered((ViewGroup) v, i)) {
					collectText(((ViewGroup) v).getChildAt(i), text, out);
				}
			}
		}
	}

	/** The device is at lat/lon: its GPS reports the fix now, and again each second from then on. */
	public void fix(double lat, double lon) {
		fix = location(lat, lon);
		reported = android.os.SystemClock.uptimeMillis();
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** The gallery answers the app's pick (the last Intent handed to Android) with the device's one picture. */
	public void pickFromGallery() {
		resultFromAndroid(androidRequestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
	}

	private static Location location(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/**
	 * The answer of an Activity outside the app (one in toAndroid, e.g. the gallery) to the top screen,
	 * as Android gives it: the screen was stopped, restarts, gets onActivityResult, then resumes.
	 */
	public void resultFromAndroid(int requestCode, int resultCode, Intent data) {
		Screen screen = stack.get(stack.size() - 1);
		screen.controller.pause().stop().restart();
		screen.results.add(new Object[] { requestCode, resultCode, data });
		deliverResults(screen);
		screen.controller.resume();
		settle();
	}

	/** Picks row n (from 0) of a spinner's drop-down, as a user does. */
	public void select(String spinner, int n) {
		((AdapterView<?>) view(spinner)).setSelection(n);
		layout();
		settle();
	}

	/** Picks item n (from 0) of the showing dialog's list (AlertDialog.Builder.setItems). */
	public void dialogItem(int n) {
		android.widget.ListView list = ((android.app.AlertDialog) dialog()).getListView();
		list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
		settle();
	}
}
