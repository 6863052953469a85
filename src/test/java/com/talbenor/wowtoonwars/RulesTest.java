/*
 * Tests the rules that the jobs rest on: unknown toons, answers that are not the ranking
 * service's, empty answers, the field order of the ranks, the limits of the local toon store, the
 * cache and paging of ranking pages, and filters set from Graphs. The tests use the app and main
 * that Screens provides. After Rankings.clear(), whatever a screen still shows has to come from
 * the phone's stores rather than from the service.
 */
package com.talbenor.wowtoonwars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import servers.Rankings;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends Screens {

	@Test
	public void anUnknownToonIsNotFoundAndCanBeCheckedOrTriedAgain() {
		addToon("US", "Argent Dawn", "Thalion");
		Chars chars = addToon("US", "Illidan", "Nobody");
		// A toon the Armory doesn't know shows "Not Found" and a button that opens its Armory
		// page.
		assertEquals("Not Found", text(chars, R.id.name));
		assertEquals(View.VISIBLE, chars.findViewById(R.id.checkArmory).getVisibility());
		press(chars, "Check the Armory");
		assertEquals("http://us.battle.net/wow/en/character/illidan/Nobody/simple", shadowOf(chars).getNextStartedActivity().getDataString());
		// Try Again reads the toon again: it is still not found, the loading button stays visible,
		// and the Armory button still opens the same page.
		press(chars, "Try Again");
		assertEquals("Not Found", text(chars, R.id.name));
		assertEquals(View.VISIBLE, chars.findViewById(R.id.loadingButton).getVisibility());
		press(chars, "Check the Armory");
		assertEquals("http://us.battle.net/wow/en/character/illidan/Nobody/simple", shadowOf(chars).getNextStartedActivity().getDataString());
	}

	@Test
	public void aLineThatIsNoAnswerShowsNoResponse() throws Exception {
		// A portal on the way answers every request with a page of its own.
		ServerSocket portal = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (true) try (Socket client = portal.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				// The request is read up to the blank line that ends its headers before any answer
				// is sent.
				while (!in.readLine().isEmpty()) { }
				// Content-Length 6 is the length of "<html>".
				client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 6\r\nConnection: close\r\n\r\n<html>".getBytes());
			} catch (Exception e) {
				// accept throws once the portal is closed in the finally block below, and that
				// ends the thread.
				return;
			}
		});
		// As a daemon, the thread never keeps the test JVM alive.
		thread.setDaemon(true);
		thread.start();
		// Points http.proxyPort at the portal's port.
		System.setProperty("http.proxyPort", "" + portal.getLocalPort());
		try {
			// A page that is not an answer from the service shows "No response" on both Latest and
			// Graphs.
			assertEquals("No response", text(click(main, R.id.showNew, Latest.class), R.id.name));
			assertEquals("No response", text(click(main, R.id.showGraphs, Graphs.class), R.id.name));
		} finally {
			portal.close();
		}
	}

	@Test
	public void emptyAnswersShowNoMatch() {
		// When nothing is ranked, the rankings and Latest show "No Match".
		assertEquals("No Match", text(click(main, R.id.showToon, Stats.class), R.id.name));
		assertEquals("No Match", text(click(main, R.id.showNew, Latest.class), R.id.name));
		click(main, R.id.showStat, Chars.class);
		confirm();
		// app.act is the screen currently shown, here the Chars screen opened after the "First
		// Time?" dialog.
		assertEquals(View.VISIBLE, ((Chars) app.act).findViewById(R.id.loadingButton).getVisibility());
		assertEquals("No Match", text(app.act, R.id.name));
	}

	@Test
	public void ranksFollowTheOrderOfTheStatsSentAndCountTheToons() {
		addToon("US", "Illidan", "Grukk");
		Chars chars = addToon("US", "Argent Dawn", "Thalion");
		// nbToons is read from the 13th field of the answer.
		assertEquals(2, app.nbToons);
		ViewGroup stats = chars.findViewById(R.id.stats);
		// Thalion has more achievements, quests, reputations, pets and mounts than Grukk, as many
		// normal kills, and less of the rest.
		String[] ranks = {"#1", "#1", "#1", "#1", "#1", "#1", "#2", "#2", "#2", "#2", "#2"};
		// Each assertion's message is the stat's name, so a failure names the stat.
		for (int i = 0; i < ranks.length; i++) assertEquals(app.getStat(i + 1).name, ranks[i], line(stats, i + 1, R.id.rank));
		assertEquals("#2", text(chars, R.id.overallrank));

		App.Toon toon = app.toon;
		// Fields follow the service's order, not stat ids: here r_pets gets 2, r_quests gets 5,
		// rank gets 12 and nbToons gets 130.
		toon.setRanks("1|2|3|4|5|6|7|8|9|10|11|12|130");
		int[] read = {toon.r_achieve, toon.r_pets, toon.r_mounts, toon.r_reps, toon.r_quests, toon.r_normal, toon.r_heroic, toon.r_ilvl, toon.r_hks, toon.r_arena, toon.r_bg, toon.rank, app.nbToons};
		assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 130}, read);
		// With three fields, reading s[3] throws and setRanks returns before assigning anything,
		// so both ranks and nbToons keep their values.
		toon.setRanks("ERROR|Not Found|3");
		assertEquals("1|2|3|4|5|6|7|8|9|10|11|12|130", toon.ranks);
	}

	@Test
	public void aStoredToonIsShownFromThePhoneWithItsFavourite() {
		addToon("US", "Argent Dawn", "Thalion").findViewById(R.id.fav).performClick();
		// Once the service is cleared, Chars must show the stored toon with its stored rank and
		// its favourite.
		Rankings.clear();
		Recent favs = click(main, R.id.showFavs, Recent.class);
		favs.findViewById(app.charsdb.all(true)[0].id).performClick();
		Chars chars = next(favs, Chars.class);
		assertEquals("Thalion", text(chars, R.id.name));
		assertEquals("#1", text(chars, R.id.overallrank));
		assertEquals(R.drawable.fav_on, shadowOf(((ImageView) chars.findViewById(R.id.fav)).getDrawable()).getCreatedFromResId());
		assertEquals(1, app.charsdb.all(true).length);
	}

	@Test
	public void theToonStoreEvictsTheLeastRecentlyUpdatedAndCapsFavourites() {
		// Each toon is inserted twice, and the second insert must not add a row, so Ti keeps id i;
		// the toggleFav calls below rely on that.
		for (int i = 1; i <= CharsDB.MAX_RECENT_TOONS; i++) {
			App.Toon toon = app.new Toon("us", "illidan", "T" + i);
			toon.updated = 1000 + i;
			app.charsdb.insert(toon);
			app.charsdb.insert(toon);
		}
		for (int id = 1; id <= CharsDB.MAX_FAVORITES; id++) assertEquals(R.drawable.fav_on, app.charsdb.toggleFav(id));
		// One favourite over the cap is refused: it stays off and a toast explains why.
		assertEquals(R.drawable.fav_off, app.charsdb.toggleFav(CharsDB.MAX_FAVORITES + 1));
		assertEquals("You have reached the maximum number of favorites allowed.", ShadowToast.getTextOfLatestToast());
		// The store is full, so New takes the id of the least recently updated toon that is not a
		// favourite. T1 to T(MAX_FAVORITES) are older but are kept.
		assertEquals(CharsDB.MAX_FAVORITES + 1, app.charsdb.insert(app.new Toon("eu", "draenor", "New")));
		assertNull(app.charsdb.getToon("us", "illidan", "T" + (CharsDB.MAX_FAVORITES + 1)));
		assertEquals(R.drawable.fav_off, app.charsdb.toggleFav(1));
	}

	@Test
	public void rankingPagesAreCachedByStatAndPageAndWipedByAFilterChange() throws Exception {
		// The arguments are the stat id, the page and the page's data, then two more; in the last
		// insert the last argument is true.
		app.statsdb.insert(3, 1, "a|1", 0, false);
		app.statsdb.insert(3, 2, "b|1", 0, false);
		app.statsdb.insert(4, 1, "c|1", 0, false);
		// Data is stored URL-encoded, so "|" becomes %7C.
		assertEquals("b%7C1", app.statsdb.getStat(3, 2).data);
		app.statsdb.insert(3, 2, "d|1", 0, true);
		// With the last argument true, stat 3's other cached pages are dropped while stat 4's
		// stay.
		assertNull(app.statsdb.getStat(3, 1));
		assertNotNull(app.statsdb.getStat(4, 1));

		ranked("us", "illidan", "Grukk", 1, "Blood Legion", 10);
		click(main, R.id.showToon, Stats.class);
		Rankings.clear();
		// The second opening is served from page 1 of the cache, because the service is empty by
		// then.
		Stats cached = click(main, R.id.showToon, Stats.class);
		assertEquals("Grukk", line(cached.findViewById(R.id.ranks), 1, R.id.toon));
		// Closing Filters without a change keeps the cache; changing the faction wipes it.
		close(click(main, R.id.showFilter, Filters.class));
		assertNotNull(app.statsdb.getStat(0, 1));
		Filters filters = click(main, R.id.showFilter, Filters.class);
		choose(filters, R.id.factions, "Alliance");
		close(filters);
		assertNull(app.statsdb.getStat(0, 1));
	}

	@Test
	public void pagesStayWithinTheFirstAndTheLast() throws Exception {
		for (int i = 0; i < 120; i++) ranked("us", "illidan", "T" + i, i % 2, "", i);
		Stats stats = click(main, R.id.showToon, Stats.class);
		Latest latest = click(main, R.id.showNew, Latest.class);
		for (android.app.Activity screen : new android.app.Activity[] {stats, latest}) {
			// With 120 toons the pages hold 50, 50 and 20 toons, hence 3 pages.
			assertEquals("1 / 3", text(screen, R.id.page));
			screen.findViewById(R.id.prev).performClick();
			// Prev and First on page 1 both stay on page 1.
			screen.findViewById(R.id.first).performClick();
			assertEquals("1 / 3", text(screen, R.id.page));
			screen.findViewById(R.id.next).performClick();
			// idle lets the next page's load end before the page label is read.
			idle(100);
			assertEquals("2 / 3", text(screen, R.id.page));
			screen.findViewById(R.id.last).performClick();
			idle(100);
			screen.findViewById(R.id.next).performClick();
			idle(100);
			// Next on the last page stays on the last page.
			assertEquals("3 / 3", text(screen, R.id.page));
			// The last page has its first row plus 20 toons.
			assertEquals(21, ((ViewGroup) screen.findViewById(screen == stats ? R.id.ranks : R.id.latest)).getChildCount());
		}
	}

	@Test
	public void filtersFromGraphsLastWhileTheirRankingIsOpen() throws Exception {
		ranked("us", "illidan", "Grukk", 1, "Blood Legion", 10);
		ranked("eu", "draenor", "Elowyn", 0, "", 20);
		// A guild filter is set before Graphs, so the test can see it come back.
		app.filters[3] = "Method";
		Graphs graphs = click(main, R.id.showGraphs, Graphs.class);
		ViewGroup bars = graphs.findViewById(R.id.barlist);
		// Bar 1 is Horde; its ranking holds only Grukk while the temporary filter is on.
		bars.getChildAt(1).performClick();
		Stats horde = next(graphs, Stats.class);
		assertEquals("Grukk", line(horde.findViewById(R.id.ranks), 1, R.id.toon));
		// Closing the ranking restores the replaced filters: the faction is cleared and the guild
		// is Method again.
		close(horde);
		assertEquals("", app.filters[0]);
		assertEquals("Method", app.filters[3]);
		// Bar 3 is the EU region and sets the region filter.
		bars.getChildAt(3).performClick();
		assertEquals("eu", app.filters[1]);
		close(next(graphs, Stats.class));
		press(graphs, "Guilds");
		bars.getChildAt(0).performClick();
		// In the Guilds view only Blood Legion has a toon, and its bar sets the guild filter for
		// as long as its ranking is open.
		assertEquals("Blood Legion", app.filters[3]);
	}
}
