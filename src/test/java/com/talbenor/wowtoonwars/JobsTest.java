/*
 * Drives each job of the app from the screen where a user starts it, using the app and main fields
 * and the click, choose, press and next helpers that JobsTest inherits from Screens. Most tests
 * first add toons, either by reading them through addToon or by ranking them directly with ranked.
 * Each test then checks the job two ways: what the screens show, and what was kept in charsdb, in
 * the shared preferences or as files. Screens started by a click are picked up with next, and idle
 * lets background loads end before views are read.
 */
package com.talbenor.wowtoonwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test a job of the app, each started where a user starts it. */
public class JobsTest extends Screens {

	@Test
	public void mainLoadsTheAppStateAndItsMenuOpensEveryScreen() {
		// Main starts on its static menu, with the dynamic layout hidden.
		assertEquals(View.GONE, main.findViewById(R.id.dynamicLayout).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.staticLayout).getVisibility());
		// The realm lists are already filled: getURealm returns the name itself for an unknown
		// realm, so getting the slug back proves REALMS_EU was loaded.
		assertEquals("argent-dawn", app.getURealm("eu", "Argent Dawn"));
		assertEquals("Set Filters", text(main, R.id.showFilter_text));
		// The two arrays are parallel, so each button must start the screen at its own index.
		// showToon opens Stats and showStat opens Chars, and both showFavs and showRecent open
		// Recent.
		int[] buttons = {R.id.showToon, R.id.showStat, R.id.showGraphs, R.id.addToon, R.id.showFavs, R.id.showRecent, R.id.showNew, R.id.showFilter, R.id.showHelp};
		Class<?>[] screens = {Stats.class, Chars.class, Graphs.class, Select.class, Recent.class, Recent.class, Latest.class, Filters.class, Help.class};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// getNextStartedActivity takes the intent off Robolectric's queue, so each pass sees
			// only the start of its own button.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		press(main, "maker.example");
		assertEquals("http://maker.example", shadowOf(main).getNextStartedActivity().getDataString());
		// Back on Main asks before quitting, and confirming finishes Main.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Really quit?", confirm());
		assertTrue(main.isFinishing());
	}

	@Test
	public void selectFillsTheRealmsOfTheRegionAndOpensTheToonOnDone() {
		Select select = click(main, R.id.addToon, Select.class);
		// Picking Europe fills the realm spinner from REALMS_EU, which lists six realms.
		choose(select, R.id.regions, "Europe");
		Spinner realms = select.findViewById(R.id.realms);
		assertEquals(6, realms.getCount());
		choose(select, R.id.realms, "Twisting Nether");
		EditText name = select.findViewById(R.id.toon);
		name.setText("Vexara");
		// The keyboard's Done submits the form just as a button would, and opens Chars on the
		// toon.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Chars chars = next(select, Chars.class);
		assertEquals("Vexara", text(chars, R.id.name));
		// The realm line shows the realm's name followed by the region in upper case.
		assertEquals("Twisting Nether EU", text(chars, R.id.realm));

		// Select is opened again from main, so that Cancel can be checked on a fresh screen.
		Select again = click(main, R.id.addToon, Select.class);
		press(again, "Cancel");
		assertTrue(again.isFinishing());
	}

	@Test
	public void aToonIsReadRankedStoredAndShown() {
		Chars chars = addToon("US", "Argent Dawn", "Thalion");
		assertEquals("Thalion", text(chars, R.id.name));
		assertEquals("Knights of Dawn - Lvl 25", text(chars, R.id.guild));
		ViewGroup stats = chars.findViewById(R.id.stats);
		// Child 0 is not a stat line: each child i + 1 below is the line of stat id i + 1, and its
		// view id is that stat id.
		assertEquals(12, stats.getChildCount());
		// Values are in stat-id order (achievements, quests, reputations, pets, mounts, normal,
		// heroic, item level, honorable kills, arena, rated BG) and are grouped by nbFormat, for
		// example 12450 is shown as "12,450".
		String[] values = {"12,450", "6", "3", "3", "142", "2", "1", "540", "15,230", "2,210", "1,640"};
		for (int i = 0; i < values.length; i++) {
			View line = stats.getChildAt(i + 1);
			assertEquals(i + 1, line.getId());
			assertEquals(values[i], text(line, R.id.value));
			// Thalion is the only toon ranked, so each rank is #1.
			assertEquals("#1", text(line, R.id.rank));
		}
		assertEquals("#1", text(chars, R.id.overallrank));
		CharsDB.DBToon stored = app.charsdb.getToon("us", "argent-dawn", "Thalion");
		// The 13 fields keep the service's order; the last one is the number of toons ranked.
		assertEquals("1|1|1|1|1|1|1|1|1|1|1|1|1", stored.ranks);
		// downloadItemImage keeps the thumbnail as the private file "<id>.jpg".
		assertTrue(new File(chars.getFilesDir(), stored.id + ".jpg").isFile());
	}

	@Test
	public void latestToonIsTheLastViewedOrARandomOneTheFirstTime() throws Exception {
		ranked("us", "illidan", "Grukk", 1, "Blood Legion", 10);
		Chars first = click(main, R.id.showStat, Chars.class);
		// With no toon viewed yet, Chars asks "First Time?"; confirming shows a random ranked
		// toon, here the only one, Grukk.
		assertEquals("First Time?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		confirm();
		assertEquals("Grukk", text(first, R.id.name));

		addToon("Europe", "Draenor", "Elowyn");
		Chars latest = click(main, R.id.showStat, Chars.class);
		// Once a toon has been viewed, the same button opens that latest toon instead of a random
		// one.
		assertEquals("Elowyn", text(latest, R.id.name));
	}

	@Test
	public void toonActions() {
		Chars chars = addToon("US", "Argent Dawn", "Thalion");
		chars.findViewById(R.id.fav).performClick();
		// all(true) lists only the favourites.
		assertEquals(1, app.charsdb.all(true).length);

		((ViewGroup) chars.findViewById(R.id.stats)).getChildAt(9).performClick();
		Stats stats = next(chars, Stats.class);
		assertEquals("Honorable Kills", text(stats, R.id.name));

		shadowOf(chars).clickMenuItem(R.id.armory);
		// The Armory link is built from the region, the realm slug and the name.
		assertEquals("http://us.battle.net/wow/en/character/argent-dawn/Thalion/simple", shadowOf(chars).getNextStartedActivity().getDataString());
		chars.findViewById(R.id.guild).performClick();
		assertEquals("Open the Armory page for the guild 'Knights of Dawn' in a browser?", confirm());
		assertEquals("http://us.battle.net/wow/en/guild/argent-dawn/Knights of Dawn/", shadowOf(chars).getNextStartedActivity().getDataString());

		// Refresh reads the toon again. idle lets the read end, and the favourite must survive it
		// without adding a second favourite.
		chars.findViewById(R.id.refresh).performClick();
		idle(100);
		assertEquals("Thalion", text(chars, R.id.name));
		assertEquals(1, app.charsdb.all(true).length);
		assertEquals(R.drawable.fav_on, shadowOf(((ImageView) chars.findViewById(R.id.fav)).getDrawable()).getCreatedFromResId());

		// Home sets goHome, which makes every screen close on resume, and closes Chars first.
		shadowOf(chars).clickMenuItem(R.id.home);
		assertTrue(app.goHome && chars.isFinishing());
	}

	@Test
	public void rankingsListTheRankedToonsAndOpenOne() throws Exception {
		ranked("us", "illidan", "Grukk", 1, "Blood Legion", 10);
		ranked("eu", "draenor", "Elowyn", 0, "", 20);
		Stats stats = click(main, R.id.showToon, Stats.class);
		assertEquals("Overall", text(stats, R.id.name));
		ViewGroup ranks = stats.findViewById(R.id.ranks);
		// One row that is not a toon comes first, then one row for each ranked toon.
		assertEquals(3, ranks.getChildCount());
		View top = ranks.getChildAt(1);
		assertEquals("Elowyn", text(top, R.id.toon));
		assertEquals("Draenor EU", text(top, R.id.realm));
		// Overall sums the 11 stats: ranked gives Elowyn 20 in each, so 11 × 20 = 220, which puts
		// her ahead of Grukk's 110.
		assertEquals("220", text(top, R.id.value));
		top.performClick();
		assertEquals("Elowyn", text(next(stats, Chars.class), R.id.name));
	}

	@Test
	public void favouritesAndRecentToonsListTheStoredToons() {
		Recent empty = click(main, R.id.showFavs, Recent.class);
		// With no favourites, Recent shows a message instead of rows.
		assertEquals("You don't seem to have any favorites yet.", text(empty, R.id.test));
		addToon("US", "Argent Dawn", "Thalion");
		addToon("US", "Illidan", "Grukk");
		Recent recent = click(main, R.id.showRecent, Recent.class);
		ViewGroup rows = recent.findViewById(R.id.toonlist);
		assertEquals(2, rows.getChildCount());
		// The most recently added toon, Grukk, comes first.
		assertEquals("Illidan US", line(rows, 0, R.id.realm));
		CharsDB.DBToon grukk = app.charsdb.getToon("us", "illidan", "Grukk");
		// A row's favourite button has the toon's id plus 10000, while the row itself has the
		// toon's id.
		recent.findViewById(grukk.id + 10000).performClick();
		assertEquals(1, app.charsdb.all(true).length);
		recent.findViewById(grukk.id).performClick();
		assertEquals("Grukk", text(next(recent, Chars.class), R.id.name));
		assertEquals(1, click(main, R.id.showFavs, Recent.class).<ViewGroup>findViewById(R.id.toonlist).getChildCount());
	}

	@Test
	public void latestAddedListsTheNewestToonsFirst() throws Exception {
		ranked("us", "illidan", "Grukk", 1, "Blood Legion", 10);
		// The dates are kept in whole seconds, so without the sleep the two toons could tie and
		// their order would not be fixed.
		Thread.sleep(1100); // the dates have whole seconds
		ranked("eu", "draenor", "Elowyn", 0, "", 20);
		Latest latest = click(main, R.id.showNew, Latest.class);
		ViewGroup rows = latest.findViewById(R.id.latest);
		assertEquals(3, rows.getChildCount());
		// Row 0 is not a toon; the newest toon, Elowyn, is the first row after it.
		assertEquals("Elowyn", line(rows, 1, R.id.toon));
		rows.getChildAt(2).performClick();
		assertEquals("Grukk", text(next(latest, Chars.class), R.id.name));
	}

	@Test
	public void graphsShowBarsThatOpenFilteredRankings() throws Exception {
		ranked("us", "illidan", "Grukk", 1, "Blood Legion", 10);
		ranked("eu", "draenor", "Elowyn", 0, "", 20);
		ranked("eu", "draenor", "Ayla", 0, "", 5);
		Graphs graphs = click(main, R.id.showGraphs, Graphs.class);
		ViewGroup bars = graphs.findViewById(R.id.barlist);
		assertEquals(4, bars.getChildCount());
		assertEquals("1. Alliance", line(bars, 0, R.id.label));
		// Elowyn and Ayla are both Alliance (faction 0), which gives the Alliance bar 2 toons.
		assertEquals("2", line(bars, 0, R.id.value));
		press(graphs, "Realms");
		assertEquals("1. Draenor EU", line(bars, 0, R.id.label));
		// Clicking the realm bar opens the ranking filtered on Draenor's slug: one row that is not
		// a toon, then Elowyn and Ayla.
		bars.getChildAt(0).performClick();
		Stats stats = next(graphs, Stats.class);
		assertEquals(3, stats.<ViewGroup>findViewById(R.id.ranks).getChildCount());
		assertEquals("draenor", app.filters[2]);
	}

	@Test
	public void filtersAreSavedAndNarrowTheRankings() throws Exception {
		ranked("us", "illidan", "Grukk", 1, "Blood Legion", 10);
		ranked("eu", "draenor", "Elowyn", 0, "", 20);
		Filters filters = click(main, R.id.showFilter, Filters.class);
		choose(filters, R.id.factions, "Horde");
		choose(filters, R.id.regions, "US");
		choose(filters, R.id.realms, "Illidan");
		EditText guild = filters.findViewById(R.id.guild);
		guild.setText("Blood Legion");
		guild.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Done and closing the screen together save the filters under "wowtoonwars_saveddata",
		// with the realm kept as its slug.
		press(filters, "Done");
		close(filters);
		assertEquals("Blood Legion", app.getSharedPreferences("wowtoonwars_saveddata", Context.MODE_PRIVATE).getString("filter_guild", null));
		assertEquals("illidan", app.getSharedPreferences("wowtoonwars_saveddata", Context.MODE_PRIVATE).getString("filter_realm", null));

		Stats stats = click(main, R.id.showToon, Stats.class);
		ViewGroup ranks = stats.findViewById(R.id.ranks);
		// Only Grukk matches Horde, US, Illidan and Blood Legion, so there is one toon row after
		// the first row.
		assertEquals(2, ranks.getChildCount());
		assertEquals("Grukk", line(ranks, 1, R.id.toon));
	}

	@Test
	public void helpShowsTheHelpWithItsVersion() {
		Help help = click(main, R.id.showHelp, Help.class);
		String desc = text(help, R.id.desc);
		assertTrue(desc.startsWith("WoW Toon Wars 1.0"));
		// The help's HTML is rendered, so its tags never show up as text.
		assertFalse(desc.contains("<b>"));
	}
}
