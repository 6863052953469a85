package com.talbenor.wowtoonwars;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import servers.Proxy;
import servers.Rankings;

/** Starts the app as a user does, from Main's menu, against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
	protected Main main;
	protected App app;

	@Before
	public void startApp() throws Exception {
		Proxy.start(new File("stubs/armory"));
		Rankings.clear();
		// Background work runs when the main looper idles, after the step that started it.
		Handler later = new Handler(Looper.getMainLooper());
		ShadowPausedAsyncTask.overrideExecutor(later::post);
		main = Robolectric.buildActivity(Main.class).setup().get();
		app = (App) main.getApplicationContext();
		idle(2100);
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The screen that the last action on `from` started, started in turn. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		idle(100);
		return controller.get();
	}

	/** Ends a screen that has finished, as Android does: paused, stopped, destroyed. */
	protected static void close(Activity screen) {
		controllers.remove(screen).pause().stop().destroy();
		idle(100);
	}

	protected static <T extends Activity> T click(Activity from, int id, Class<T> type) {
		from.findViewById(id).performClick();
		return next(from, type);
	}

	/** Clicks what reads `label`: the layouts' buttons have no ids. */
	protected static void press(Activity screen, String label) {
		ArrayList<View> found = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) if (view.isClickable()) view.performClick();
		idle(100);
	}

	/** Sends a toon to the ranking service as another player's app does, with every stat at `value`. */
	protected static void ranked(String zone, String realm, String name, int faction, String guild, int value) throws Exception {
		String stats = String.join("|", Collections.nCopies(11, "" + value));
		new URL("http://rankings.example/wowtoonwars/updateToon.php?id=other&zone=" + zone + "&realm=" + realm + "&name=" + name
				+ "&guild=" + URLEncoder.encode(guild, "utf-8") + "&faction=" + faction + "&stats=" + stats).openStream().close();
	}

	/** Answers the dialog on screen with its positive button, and returns its message. */
	protected static String confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		return message;
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The text of view `id` in row `row` of a list. */
	protected static String line(ViewGroup list, int row, int id) {
		return text(list.getChildAt(row), id);
	}

	protected static void choose(Activity screen, int spinnerId, String label) {
		Spinner spinner = screen.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(label)) spinner.setSelection(i);
		}
		idle(100);
	}

	/** Adds a toon through Main's "Add a Toon" and Select, and returns the Chars that shows it. */
	protected Chars addToon(String region, String realm, String name) {
		Select select = click(main, R.id.addToon, Select.class);
		choose(select, R.id.regions, region);
		choose(select, R.id.realms, realm);
		((EditText) select.findViewById(R.id.toon)).setText(name);
		press(select, "OK");
		return next(select, Chars.class);
	}
}
