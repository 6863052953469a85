package com.talbenor.wowtoonwars;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import servers.Proxy;
import servers.Rankings;

/** Starts the app as a user does, from Main's menu, against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
	protected Main main;
	protected App app;

	@Before
	public void startApp() throws Exception {
		Proxy.start(new File("stubs/armory"));
		Rankings.clear();
		// Background work runs at once; its results reach the screen when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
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
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		idle(100);
		return screen;
	}

	protected static <T extends Activity> T click(Activity from, int id, Class<T> type) {
		from.findViewById(id).performClick();
		return next(from, type);
	}

	/** Clicks the button that reads `label`: the layouts' buttons have no ids. */
	protected static void press(Activity screen, String label) {
		ArrayList<View> found = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) if (view instanceof Button) view.performClick();
		idle(100);
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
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
