/*
 * Shows one page of a leaderboard for the statistic picked through the shared App object
 * (app.moveToStat), with fifty characters per page. Each page is looked up first in the StatsDB
 * cache by stat id and page. On a miss, or when the user refreshes, the getRanking task downloads
 * the page, stores it in the cache and reads it back, so downloaded and cached pages both reach
 * displayStat the same way. While loading or after a failure, displayMsg replaces the list with a
 * single message row. Paging buttons and row clicks go through onClick, which either changes the
 * page and calls cacheOrFetch again or hands the chosen character to the Chars screen through
 * fields on App.
 */
package com.talbenor.wowtoonwars;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;

public class Stats extends Activity implements View.OnClickListener {

	/**
	 * Current page, counted from 1. Both the cache lookup and the download task read this field,
	 * so it must be set before cacheOrFetch or getRanking runs.
	 */
	int page = 1;
	/**
	 * Derived in displayStat from the server's toon count. It stays 1 until a page has been shown,
	 * and it bounds the next and last buttons.
	 */
	int totalPages = 1;
	Activity act;
	private App app;
	SharedPreferences sharedPreferences;
	/**
	 * Statistic being ranked, chosen once in onCreate. Its id keys the cache and its field selects
	 * the ranking that is requested.
	 */
	App.Stats stat;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.stats);
		app = (App) getApplicationContext();
		act = this;

		LinearLayout layout = findViewById(R.id.adview);

		// The statistic must be resolved before cacheOrFetch, because both the cache key and the
		// download use stat.
		stat = app.getStat(app.moveToStat);

		TextView vName = findViewById(R.id.name);
		vName.setTypeface(app.font);
		TextView vShadow = findViewById(R.id.shadow);
		vShadow.setTypeface(app.font);

		cacheOrFetch(stat.id, page);
	}

	/**
	 * Shows a loading message, then serves the page from the cache if a row exists for this stat
	 * and page. Otherwise it starts a download without cleanup, so other cached pages of the stat
	 * are kept. The task reads the page field rather than this argument, and every caller here
	 * passes that field.
	 */
	public void cacheOrFetch(int id, int page) {
		displayMsg("Loading...", 0);
		StatsDB.DBStat dbs = app.statsdb.getStat(id, page);
		if (dbs == null) {
			displayMsg("Downloading...", 1);
			new getRanking().execute(false);
		} else {
			displayStat(dbs);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// goHome is set by the home menu item. When the flag is set, this screen finishes as soon
		// as it resumes.
		if (app.goHome) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cache key records only the stat and the page, not the filters. Pages fetched under
		// temporary filters would therefore be wrong later, so the saved filters are restored and
		// the whole cache is emptied.
		if (app.tempFilter) {
			app.tempFilter = false;
			for (int i = 0; i < app.filters.length; i++) {
				app.filters[i] = app.prevFilters[i];
				app.prevFilters[i] = "";
			}
			app.statsdb.reset();
		}
	}

	/**
	 * Downloads the current page again with cleanup, which drops all cached pages of this stat.
	 * Unlike the refresh actions, it keeps the current page number.
	 */
	public void tryAgain(View v) {
		displayMsg("Refreshing...", 1);
		new getRanking().execute(true);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.stats_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case R.id.refresh:
				// Refresh goes back to page 1 and passes cleanup true. Every cached page of this
				// stat is then fetched again as the user pages through.
				displayMsg("Refreshing...", 1);
				page = 1;
				new getRanking().execute(true);
				return true;
			case R.id.help:
				Intent hIntent = new Intent(this, Help.class);
				startActivity(hIntent);
				return true;
			case R.id.home:
				// Sets the shared flag before finishing. onResume finishes this screen whenever
				// that flag is set.
				app.goHome = true;
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
		} catch (Exception e) {
			// An exception from any of the actions above falls back to the default menu handling.
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Downloads one page of the ranking off the UI thread and then shows it. The Boolean argument
	 * is kept as cleanup and passed on to StatsDB.insert.
	 */
	public class getRanking extends AsyncTask<Boolean, Void, String> {
		boolean cleanup = false;

		protected String doInBackground(Boolean... params) {
			cleanup = params[0];

			String s;
			try {
				String uploadUrl = "http://toonstats.example/wowtoonwars/getStatRanks.php";
				// The query carries the stat field, the current page and a fixed page size of 50.
				// displayStat uses the same size of 50 to count pages.
				uploadUrl += "?field=" + stat.field;
				uploadUrl += "&page=" + page;
				uploadUrl += "&perpage=50";
				// Each filter is added only when it is non-empty. Indexes 0 to 3 are faction,
				// zone, realm and guild, matching the labels that displayStat builds.
				if (!app.filters[0].equals("")) {
					uploadUrl += "&ffaction=" + app.filters[0];
				}
				if (!app.filters[1].equals("")) {
					uploadUrl += "&fzone=" + app.filters[1];
				}
				if (!app.filters[2].equals("")) {
					uploadUrl += "&frealm=" + app.filters[2];
				}
				if (!app.filters[3].equals("")) {
					// Only the guild is lowercased and URL-encoded.
					uploadUrl += "&fguild="
							+ URLEncoder.encode(app.filters[3].toLowerCase());
				}

				URL url = new URL(uploadUrl);
				BufferedReader in = new BufferedReader(new InputStreamReader(
						url.openStream()));
				// Only the first line of the response is read. An empty body makes readLine return
				// null, and that null reaches onPostExecute.
				s = in.readLine();
				in.close();
			} catch (MalformedURLException e) {
				// Failures are turned into the same ERROR|text|code form as server errors. The
				// code picks a message case in displayMsg; 9 has no case and falls to the default.
				s = "ERROR|URL Import|9";
			} catch (UnknownHostException e) {
				s = "ERROR|No Network|2";
			} catch (IOException e) {
				s = "ERROR|Not Found|3";
			}
			return s;
		}

		protected void onPostExecute(String str) {
			if (str != null) {
				// A bare 0 from the server means no toons match, and it is shown as message type
				// 5.
				if (str.equals("0")) {
					displayMsg("No Match", 5);
				} else if (str.startsWith("ERROR|")) {
					// Example: ERROR|No Network|2 splits into three parts, shows the title No
					// Network and uses message type 2. A missing or non-numeric code leaves type
					// at -1, which takes the default message.
					String[] err = str.split("[|]");
					int type = -1;
					if (err.length > 2) {
						try {
							type = Integer.parseInt(err[2]);
						} catch (NumberFormatException e) {
						}
					}
					displayMsg(err.length > 1 ? err[1] : "ERROR", type);
				} else {
					// The page is cached first and then read back. The data shown is therefore the
					// cached, URL-encoded copy, and the update time is the current time stored
					// here.
					app.statsdb.insert(stat.id, page, str,
							(new Date()).getTime(), cleanup);
					StatsDB.DBStat dbs = app.statsdb.getStat(stat.id, page);
					displayStat(dbs);
				}
			} else {
				displayMsg("No response", 4);
			}
		}
	}

	/**
	 * Replaces the ranking list with one message row and sets the title to status. It also hides
	 * the description, the refresh button and the paging bar, which only displayStat shows again.
	 * Types 0 and 1 are progress messages with a spinning loader. Every other type, including
	 * unknown ones, is an error that shows the error icon and the loading button.
	 */
	public void displayMsg(String status, int type) {
		((ScrollView) findViewById(R.id.bg_scroll))
				.setBackgroundResource(R.drawable.bg);
		((TextView) findViewById(R.id.name)).setText(status);
		((TextView) findViewById(R.id.shadow)).setText(status);
		((TextView) findViewById(R.id.info)).setText("");
		((TextView) findViewById(R.id.desc)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.refresh)).setVisibility(View.GONE);
		((RelativeLayout) findViewById(R.id.nav)).setVisibility(View.GONE);

		LinearLayout ranks = findViewById(R.id.ranks);
		ranks.removeAllViewsInLayout();

		// The message reuses the stat_line row layout, with its rank, value, icon and divider
		// hidden so that only the text shows.
		RelativeLayout line = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.stat_line, null);
		TextView message = line.findViewById(R.id.toon);
		String str = "";
		boolean error = false;
		switch (type) {
		case 0: // Loading from Cache
			str = "<br/>This shouldn't take too long..."
					+ "<br/><br/>We are simply fetching the data from the database located on this phone."
					+ "<br/><br/>There will be no internet connection at this stage.";
			break;
		case 1: // Downloading from website
			str = "<br/>This shouldn't take too long..."
					+ "<br/><br/>We are, however, connecting to the WoW Toon Wars database, so we are obviously subject to fluctuations in internet bandwitdh and connectivity."
					+ "<br/><br/>If (for whatever reason) it fails, please try again!";
			break;
		case 2: // No Network
			str = "<br/>There seems to be a problem, we can't reach the Internet.<br/><br/>Can you check your internet connection?";
			error = true;
			break;
		case 3: // Not Found
			str = "<br/>There seems to be a problem, we can't get the character details from the Armory."
					+ "<br/><br/>It could be that this character doesn't exist, or that the Armory website is down."
					+ "<br/>Are you sure you used the right spelling?"
					+ "<br/><br/>It also could be that the character is under level 10 or that the Armory is currenly undergoing weekly maintenance.";
			error = true;
			break;
		case 4: // No Response from Website
			str = "<br/>There was a problem, we didn't receive any response from the server.<br/>This seems to happen sometimes, sorry for the inconvenience.";
			error = true;
			break;
		case 5: // Database Empty
			str = "<br/>The request has brought no result."
					+ "<br/><br/>In other words, there are no characters in our database matching the filters you have selected (yet)."
					+ "<br/><br/>If you go back to the main menu, you will be able to add a character that matches your filters, or selected less restrictive filters.";
			error = true;
			break;
		default:
			str = "<br/>There seems to be a problem, but we're not too sure what it's about.<br/>Sorry for the inconvenience.";
			error = true;
			break;
		}

		// Error states stop the loader animation as well as hiding the loader.
		if (error) {
			((ImageView) findViewById(R.id.icon))
					.setImageResource(R.drawable.error_avatar_icon);
			((ImageView) findViewById(R.id.loading))
					.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.loading)).clearAnimation();
			((Button) findViewById(R.id.loadingButton))
					.setVisibility(View.VISIBLE);
		} else {
			((ImageView) findViewById(R.id.icon))
					.setImageResource(R.drawable.wait_avatar_icon);
			((ImageView) findViewById(R.id.loading)).setVisibility(View.VISIBLE);
			ImageView loading = findViewById(R.id.loading);
			Animation rotate = AnimationUtils.loadAnimation(this,
					R.anim.rotate_forever);
			loading.startAnimation(rotate);
			((Button) findViewById(R.id.loadingButton))
					.setVisibility(View.GONE);
		}

		((ImageView) findViewById(R.id.icon))
				.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		message.setText(Html.fromHtml(str));
		message.setTextColor(Color.parseColor("#808080"));
		((TextView) line.findViewById(R.id.rank)).setVisibility(View.GONE);
		((TextView) line.findViewById(R.id.value)).setVisibility(View.GONE);
		((ImageView) line.findViewById(R.id.icon)).setVisibility(View.GONE);
		((ImageView) line.findViewById(R.id.div)).setVisibility(View.GONE);
		ranks.addView(line);
	}

	/**
	 * Renders a cached page: a header row, the info text with the update time, toon count and
	 * active filters, one row per record, and then the paging bar. The data is URL-decoded and
	 * split on '|' into records of six fields (zone, realm, name, faction id, value, rank),
	 * followed by one final field holding the total toon count.
	 */
	public void displayStat(StatsDB.DBStat dbstat) {
		((ScrollView) findViewById(R.id.bg_scroll)).scrollTo(0, 0);
		((ImageView) findViewById(R.id.loading))
				.setVisibility(View.GONE);
		((ImageView) findViewById(R.id.loading)).clearAnimation();
		((Button) findViewById(R.id.loadingButton)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.refresh)).setOnClickListener(this);
		((ImageView) findViewById(R.id.refresh)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.icon)).setImageResource(stat.res);

		((TextView) findViewById(R.id.name)).setText(stat.name);
		((TextView) findViewById(R.id.shadow)).setText(stat.name);

		LinearLayout ranks = findViewById(R.id.ranks);
		ranks.removeAllViewsInLayout();

		TextView desc = findViewById(R.id.desc);
		desc.setVisibility(View.VISIBLE);
		desc.setText(stat.desc);

		RelativeLayout line = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.stat_line, null);

		TextView rank = line.findViewById(R.id.rank);
		rank.setText("Rank");
		rank.setTextColor(Color.parseColor("#ffd65e"));
		TextView name = line.findViewById(R.id.toon);
		name.setTextColor(Color.parseColor("#ffd65e"));
		name.setText("Character");
		((TextView) line.findViewById(R.id.realm)).setVisibility(View.GONE);
		TextView value = line.findViewById(R.id.value);
		value.setTextColor(Color.parseColor("#ffd65e"));
		if (stat.id == App.Stats.ALL.id)
			value.setText("Stat Sum");
		else
			value.setText("Total");
		((ImageView) line.findViewById(R.id.icon)).setVisibility(View.GONE);
		((ImageView) line.findViewById(R.id.div)).setVisibility(View.GONE);

		ranks.addView(line);

		String[] sData = {};
		try {
			// If decoding fails, sData stays empty, and the page is reported below as no response.
			sData = URLDecoder.decode(dbstat.data, "utf-8").split("[|]");
		} catch (Exception e) {
		}

		if (sData.length == 0) {
			displayMsg("No response", 4);
			return;
		}
		try {
			// The last field is the total number of ranked toons, stored on App. If it is not a
			// number, the page is treated as no response.
			app.nbToons = Integer.parseInt(sData[sData.length - 1]);
		} catch (NumberFormatException e) {
			displayMsg("No response", 4);
			return;
		}
		// Example: 120 toons at 50 per page gives ceil(2.4) = 3 pages. 0 toons gives 0 pages, so
		// the paging bar stays hidden.
		totalPages = (int) Math.ceil(app.nbToons / 50d);

		String info = "<br/>The ranking was last updated on:<br/><FONT color=#808080>"
				+ dbstat.sUpdated
				+ "</FONT>.<br/><br/>Ranking displayed is based on a total of <FONT color=#808080>"
				+ app.nbFormat(app.nbToons)
				+ " toons</FONT> that were in our database when this ranking was last refreshed.";

		String filters = "";
		// Builds a text such as " Zone (AB), Guild (name),". The trailing comma is cut off before
		// the text is added to the info.
		if (!app.filters[0].equals("")) {
			filters += " Faction ("
					+ app.getFaction(Integer.parseInt(app.filters[0])).name
					+ "),";
		}
		if (!app.filters[1].equals("")) {
			filters += " Zone (" + app.filters[1].toUpperCase() + "),";
		}
		if (!app.filters[2].equals("")) {
			filters += " Realm ("
					+ app.getRealm(app.filters[1], app.filters[2]) + "),";
		}
		if (!app.filters[3].equals("")) {
			filters += " Guild (" + app.filters[3] + "),";
		}
		if (!filters.equals("")) {
			info += "<br/><br/><FONT color=#FF0000>"
					+ "Results are filtered on"
					+ filters.substring(0, filters.length() - 1) + "</FONT>";
		}

		((TextView) findViewById(R.id.info)).setText(Html.fromHtml(info));

		// The condition i + 6 < length leaves out the trailing count field. Example: two records
		// give 13 fields, so i = 0 and i = 6 pass and i = 12 stops.
		for (int i = 0; i + 6 < sData.length; i += 6) {

			// A record whose faction, value or rank is not numeric is skipped, and the remaining
			// records are still shown.
			try {
				// The background follows the faction of the first record only.
				if (i == 0) {
					if (Integer.parseInt(sData[i + 3]) == App.Factions.ALLIANCE.id) {
						((ScrollView) findViewById(R.id.bg_scroll))
								.setBackgroundResource(R.drawable.bg_data_alliance);
					} else {
						((ScrollView) findViewById(R.id.bg_scroll))
								.setBackgroundResource(R.drawable.bg_data_horde);
					}
				}

				addToonLine(sData[i], sData[i + 1], sData[i + 2],
						app.getFaction(Integer.parseInt(sData[i + 3])).res,
						Integer.parseInt(sData[i + 4]),
						Integer.parseInt(sData[i + 5]), false);
			} catch (NumberFormatException e) {
			}
		}

		// The paging bar is shown only when there is more than one page. At either end, the
		// matching arrows get the off image and lose their listener, so the page cannot go below 1
		// or past the last page.
		if (totalPages > 1) {
			((RelativeLayout) findViewById(R.id.nav))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.page)).setText(page + " / "
					+ totalPages);

			if (page <= 1) {
				((ImageView) findViewById(R.id.prev))
						.setImageResource(R.drawable.icon_prev_off);
				((ImageView) findViewById(R.id.first))
						.setImageResource(R.drawable.icon_first_off);
				((ImageView) findViewById(R.id.prev)).setOnClickListener(null);
				((ImageView) findViewById(R.id.first)).setOnClickListener(null);
			} else {
				((ImageView) findViewById(R.id.prev))
						.setImageResource(R.drawable.icon_prev);
				((ImageView) findViewById(R.id.first))
						.setImageResource(R.drawable.icon_first);
				((ImageView) findViewById(R.id.prev)).setOnClickListener(this);
				((ImageView) findViewById(R.id.first)).setOnClickListener(this);
			}
			if (page >= totalPages) {
				((ImageView) findViewById(R.id.next))
						.setImageResource(R.drawable.icon_next_off);
				((ImageView) findViewById(R.id.last))
						.setImageResource(R.drawable.icon_last_off);
				((ImageView) findViewById(R.id.next)).setOnClickListener(null);
				((ImageView) findViewById(R.id.last)).setOnClickListener(null);
			} else {
				((ImageView) findViewById(R.id.next))
						.setImageResource(R.drawable.icon_next);
				((ImageView) findViewById(R.id.last))
						.setImageResource(R.drawable.icon_last);
				((ImageView) findViewById(R.id.next)).setOnClickListener(this);
				((ImageView) findViewById(R.id.last)).setOnClickListener(this);
			}
		}

	}

	/**
	 * Adds one clickable character row. The realm text is written as the realm name, a space and
	 * the upper-cased zone; onClick splits it again at the last space, so this order must be kept.
	 * Every call here passes margin false, which hides the divider.
	 */
	public void addToonLine(String charZone, String charRealm,
			String charName, int faction, int charValue, int charRank,
			boolean margin) {
		LinearLayout ranks = findViewById(R.id.ranks);

		RelativeLayout line = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.stat_line, null);

		((ImageView) line.findViewById(R.id.icon)).setImageResource(faction);

		TextView name = line.findViewById(R.id.toon);
		name.setText(charName);
		name.setTextSize(22);
		name.setTypeface(app.font);

		((TextView) line.findViewById(R.id.realm)).setText(app.getRealm(
				charZone, charRealm)
				+ " " + charZone.toUpperCase());

		TextView value = line.findViewById(R.id.value);
		value.setText(app.nbFormat(charValue));
		value.setPadding(0, 4, 0, 0);

		TextView rank = line.findViewById(R.id.rank);
		rank.setTextColor(Color.parseColor(app.rankColor(charRank)));
		rank.setText(Html.fromHtml(app.rankFormat(charRank)));
		rank.setPadding(0, 4, 0, 0);

		if (!margin) {
			((ImageView) line.findViewById(R.id.div)).setVisibility(View.GONE);
		}

		line.setOnClickListener(this);

		ranks.addView(line);
	}

	/**
	 * Handles the refresh button, the four paging buttons and any other view, such as a character
	 * row set up in addToonLine, which falls to the default case.
	 */
	public void onClick(View v) {
		Intent intent;

		switch (v.getId()) {
		case R.id.refresh:
			page = 1;
			displayMsg("Refreshing...", 1);
			new getRanking().execute(true);
			break;
		case R.id.prev:
			// Prev and next keep the page within 1 to totalPages before going through the cache.
			page--;
			if (page <= 1)
				page = 1;
			cacheOrFetch(stat.id, page);
			break;
		case R.id.first:
			page = 1;
			cacheOrFetch(stat.id, page);
			break;
		case R.id.next:
			page++;
			if (page >= totalPages)
				page = totalPages;
			cacheOrFetch(stat.id, page);
			break;
		case R.id.last:
			page = totalPages;
			cacheOrFetch(stat.id, page);
			break;
		default:
			// The row's realm text, for example "Some Realm AB", is split at its last space into
			// the realm "Some Realm" and the zone "ab". These two are passed to getURealm, and the
			// results are left on App for the Chars screen that starts next.
			String name = ""
					+ ((TextView) v.findViewById(R.id.toon)).getText();
			String urealm = ""
					+ ((TextView) v.findViewById(R.id.realm)).getText();
			String zone = urealm.substring(urealm.lastIndexOf(" ") + 1)
					.toLowerCase();
			urealm = urealm.substring(0, urealm.lastIndexOf(" "));
			urealm = app.getURealm(zone, urealm);

			app.moveToName = name;
			app.moveToURealm = urealm;
			app.moveToZone = zone;
			intent = new Intent(this, Chars.class);
			startActivity(intent);

			break;
		}
	}
}
