/*
 * Shows one game character's statistics next to its ranks from a ranking server. onCreate picks a
 * source: the most recently stored toon, a stored copy of a requested name, a fresh download of
 * that name, or a random toon offered the first time. Downloads run in AsyncTasks. Their results,
 * or error strings of the form "ERROR|message|type", come back to the UI thread. There displayMsg
 * draws a waiting or error screen, or the readToon method parses the JSON into the shared
 * app.toon, saves it through app.charsdb and, for fresh data, uploads its stats and receives
 * ranks. displayToon then draws it. Several screens share state through the App object: toon, act,
 * the moveTo fields, filters and goHome.
 */
package com.talbenor.wowtoonwars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as its own click listener, for the favourite star, refresh icon, header, guild label
 * and each stat line that displayToon and addStatLine register.
 */
public class Chars extends Activity implements View.OnClickListener {

	/**
	 * Application object that holds the state shared with the other screens.
	 */
	private App app;
	/**
	 * Zone, realm and name of the toon last drawn by displayToon. While name is empty, nothing has
	 * been displayed yet, and onResume, tryAgain and checkArmory use that to choose their source.
	 */
	String zone = "", urealm = "", name = "";
	/**
	 * Character name carried after the ';' of an error status, so retry and Armory buttons still
	 * know which name failed.
	 */
	String checkName = "";
	
    /**
     * Builds the screen and starts exactly one load path. Every path first shows a waiting
     * message.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; the platform rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.chars);

		app = ((App)getApplicationContext());
		// Published so dialog callbacks and image downloads can reach the live activity.
		app.act = this;
		
		LinearLayout layout = findViewById(R.id.adview);
		TextView vName = findViewById(R.id.name);
		vName.setTypeface(app.font);
		TextView vShadow = findViewById(R.id.shadow);
		vShadow.setTypeface(app.font);
    	
    	displayMsg("Downloading...", 1);		
    	if (app.moveToName.equals("")) {
       		// No character requested: show the latest viewed toon, or offer a random one
    		CharsDB.DBToon latest = app.charsdb.getLatestToon();
    		// Null means the local database holds no toon at all, so the user is offered a random
    		// one.
    		if (null == latest) {
    			new AlertDialog.Builder(app.act)
    		    .setTitle("First Time?")
    		    .setMessage("You have not added or viewed any toon yet, would you like to pick a random one?")
    		    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    		    	public void onClick(DialogInterface dialog, int whichButton) {
	    		    		// The random lookup ends by chaining a normal fetchToonData download
	    		    		// of the name it returns.
	    		    		new fetchRandomData().execute();
	    		    	}
    		    })
    		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int whichButton) {
	    		        dialog.dismiss();
	    		        // Declining leaves nothing to show, so the screen closes.
	    		        app.act.finish();
    		    	}
    		    })
    		    .show();
    		} else {
    			displayMsg("Loading...", 0);
    			// Task parameters are all strings, so updated and fav are stringified here and
    			// parsed back in doInBackground. "true" marks cached data: no upload, and the
    			// avatar is read from a local file.
    			new readToon().execute(latest.data, latest.zone, latest.urealm, latest.ranks, ""+latest.updated, ""+latest.fav, "true");
    	    }
    	} else {
    		// A specific character was requested: use the local copy if there is one
    		displayMsg("Checking...", 0);		
    		// Looks for a stored row with this exact zone, realm and name; only on a miss is the
    		// network used.
    		CharsDB.DBToon latest = app.charsdb.getToon(app.moveToZone, app.moveToURealm, app.moveToName);
    		if (null == latest) {
    			displayMsg("Downloading...", 1);
    			new fetchToonData().execute(app.moveToZone, app.moveToURealm, app.moveToName);
    		} else {
    			displayMsg("Loading...", 0);
    			new readToon().execute(latest.data, latest.zone, latest.urealm, latest.ranks, ""+latest.updated, ""+latest.fav, "true");
    		}
    	}
    	// Clearing the request means a later launch without a new request falls into the
    	// latest-toon branch. The requested zone and realm stay set for tryAgain and checkArmory.
    	app.moveToName ="";
    }
    
    /**
     * Called on return from other screens.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	// Writes this screen's toon identity back into the shared app.toon, which refresh and
    	// Armory actions read.
    	if (null != app.toon && !name.equals("")) {
	    	app.toon.zone = zone;
	    	app.toon.urealm = urealm;
	    	app.toon.name = name;
    	}
    	// goHome set by the Home menu item makes each resumed instance finish as well, unwinding
    	// the stack.
    	if (app.goHome) {
    		finish(); // Go back home
    	}
    }

    /*
     * Click listeners
     */
    public void tryAgain(View v) {
       	// Handles the retry button. With a toon shown it re-downloads that toon. Otherwise it uses
       	// the requested zone and realm with checkName; checkName stays empty if no error status
       	// carried a name.
       	displayMsg("Refreshing...", 1);
     	if (null != app.toon && !name.equals("")) {
    		new fetchToonData().execute(app.toon.zone, app.toon.urealm, app.toon.name);
     	} else {
    		new fetchToonData().execute(app.moveToZone, app.moveToURealm, checkName);
     	}
    }

    /**
     * Opens the character page for checkName in a browser. Zone and realm come from the shown toon
     * if there is one, else from the pending request.
     */
    public void checkArmory(View v) {
    	String zone;
    	String urealm;
     	if (null != app.toon && !name.equals("")) {
     		zone = app.toon.zone;
     		urealm = app.toon.urealm;
     	} else {
     		zone = app.moveToZone;
     		urealm = app.moveToURealm;
     	}
     	String url = "http://"+zone+".battle.net/wow/en/character/"+urealm+"/"+checkName+"/simple";
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starts the browser in its own task, separate from this app's back stack.
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(browserIntent);
    }
	
    /*
     * Menu Stuff
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  MenuInflater inflater = getMenuInflater();
	  inflater.inflate(R.menu.chars_menu, menu);
	  return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The switch sits in a try because refresh and armory dereference app.toon; with no toon
		// loaded, the exception falls back to the default handling.
		boolean res;
		try {
		    switch (item.getItemId()) {
		    case R.id.refresh:
		       	displayMsg("Refreshing...", 1);
		        new fetchToonData().execute(app.toon.zone, app.toon.urealm, app.toon.name);
		    		res = true;
		    		break;
		    case R.id.armory:
		    		String url = "http://"+app.toon.zone+".battle.net/wow/en/character/"+app.toon.urealm+"/"+app.toon.name+"/simple";
		    		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		startActivity(browserIntent);
		    		res = true;
		    		break;
		    case R.id.add:
		    		Intent aIntent = new Intent(this, Select.class);
		    		startActivity(aIntent);
		    		res = true;
		    		break;
		    case R.id.recent:
		    		Intent rIntent = new Intent(this, Recent.class);
		    		startActivity(rIntent);
		    		res = true;
		    		break;
		    case R.id.help:
		    		Intent hIntent = new Intent(this, Help.class);
		    		startActivity(hIntent);
		    		res = true;
		    		break;
		    case R.id.home:
		    		// Flag read by onResume so Chars instances deeper in the stack also close.
		    		app.goHome = true;
		    		finish(); // Go back home
		    		res = true;
		    		break;
		    default:
		    		res = super.onOptionsItemSelected(item);
		    }
		} catch (Exception e) {
	  		res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	/*
	 * Character creation
	 */
	public App.Toon readToon(String json, String zone, String urealm, boolean cache) {
		// Turns character JSON into a new App.Toon. It is installed in app.toon before parsing
		// finishes and is saved with the id that insert returns. The top-level fields (name,
		// lastModified, level, race, gender, class, achievementPoints) are required: a missing one
		// ends in the outer catch and a null result. Each optional section has its own try, so a
		// missing section only skips its setter. It runs from the readToon task in the background
		// and from fetchToonData on the UI thread.
		App.Toon retToon = null;
		try {
			JSONObject main = new JSONObject(json);
			int petcnt = 0;
			// Toon is an inner class of App, so it is created through the app instance.
			app.toon = app.new Toon(zone, urealm, main.getString("name"));
			app.toon.setData(json);
			app.toon.setDate(main.getLong("lastModified"));
			app.toon.setMainStats(main.getInt("level"),
					main.getInt("race"),
					main.getInt("gender"),
					main.getInt("class"));
			app.toon.setAchieve(main.getInt("achievementPoints"));
			try {
				// Each section is re-parsed from its string form; an absent key throws and skips
				// just that setter.
				JSONObject guild = new JSONObject(main.getString("guild"));
				app.toon.setGuild(guild.getString("name"), guild.getInt("level"));
			} catch (Exception e) {
	  		}
			try {
			  	JSONObject mounts = new JSONObject(main.getString("mounts"));
			  	app.toon.setMounts(mounts.getInt("numCollected"));
			} catch (Exception e) {
			}
			try {
			  	JSONObject pets = new JSONObject(main.getString("pets"));
			  	JSONArray collected = new JSONArray(pets.getString("collected"));
			  	// Counts distinct creatureIds using a '|'-delimited string as a set. Ids 39, 39,
			  	// 40 give list "|39|40|" and petcnt 2. The delimiters on both sides stop "3" from
			  	// matching inside "|39|".
			  	String list = "|";
			  	for (int i=0; i<collected.length() ; i++) {
			  		JSONObject pet = collected.getJSONObject(i);
			  		String cId = pet.getString("creatureId");
			  		if (list.indexOf("|"+cId+"|") < 0) {
			  			petcnt ++;
			  			list += cId+"|";
			  		}
			  	}
			  	app.toon.setPets(petcnt);
			} catch (Exception e) {
		   	}
			try {
			  	// Only the number of completed quest entries is kept.
			  	JSONArray quests = new JSONArray(main.getString("quests"));
			  	app.toon.setQuests(quests.length());
			} catch (Exception e) {
		   	}
			try {
			  	JSONObject items = new JSONObject(main.getString("items"));
			  	app.toon.setiLvl(items.getInt("averageItemLevel"));
			} catch (Exception e) {
		   	}
			try {
			  	int cnt = 0;
			  	JSONArray reputation = new JSONArray(main.getString("reputation"));
			  	for (int i=0 ; i<reputation.length() ; i++) {
			  		JSONObject rep = reputation.getJSONObject(i);
			  		// Counts the reputations whose standing value equals 7.
			  		if (rep.getInt("standing") == 7) cnt++;
			  	}
			  	app.toon.setReps(cnt);
			} catch (Exception e) {
		   	}
			try {
			  	JSONObject progression = new JSONObject(main.getString("progression"));
			  	// Counts bosses, not kills, across every raid: a boss with normalKills 5 adds 1 to
			  	// normal. Each difficulty has its own try, so a boss lacking heroicKills still
			  	// counts for normal.
			  	int normal = 0, heroic = 0;
			  	JSONArray raids = new JSONArray(progression.getString("raids"));
			  	for (int i=0 ; i<raids.length() ; i++) {
			  		JSONObject raid = raids.getJSONObject(i);
			  		JSONArray bosses = new JSONArray(raid.getString("bosses"));
			  		for (int j=0 ; j<bosses.length() ; j++) {
			  			JSONObject boss = bosses.getJSONObject(j);
			  			try {
			  				if (boss.getInt("normalKills") > 0) normal++;
		  				} catch (Exception e) {
		  				}
			  			try {
			  				if (boss.getInt("heroicKills") > 0) heroic++;
		  				} catch (Exception e) {
		  				}
			  		}
			  	}
			  	app.toon.setBossKills(normal, heroic);
			} catch (Exception e) {
		   	}
			try {
				// Set before the pvp section is read, so honorable kills survive a missing pvp
				// block.
				app.toon.setHKs(main.getInt("totalHonorableKills"));
			   	JSONObject pvp = new JSONObject(main.getString("pvp"));
			   	JSONObject brackets = new JSONObject(pvp.getString("brackets"));
			   	// Both ratings start at 0, so negative ratings never show. The arena value is the
			   	// highest of 3v3, 2v2 and 5v5: ratings 1500, 1800 and 0 give 1800. A missing
			   	// bracket throws and skips every later setter in this block.
			   	int bg = 0;
			   	JSONObject rbg = new JSONObject(brackets.getString("ARENA_BRACKET_RBG"));
				if (rbg.getInt("rating") > bg) {
					bg = rbg.getInt("rating");
				}
				app.toon.setBG(bg);
				int ar = 0;
		    	JSONObject arena3v3 = new JSONObject(brackets.getString("ARENA_BRACKET_3v3"));
				if (arena3v3.getInt("rating") > ar) {
					ar = arena3v3.getInt("rating");
				}
		    	JSONObject arena2v2 = new JSONObject(brackets.getString("ARENA_BRACKET_2v2"));
				if (arena2v2.getInt("rating") > ar) {
					ar = arena2v2.getInt("rating");
				}
		    	JSONObject arena5v5 = new JSONObject(brackets.getString("ARENA_BRACKET_5v5"));
				if (arena5v5.getInt("rating") > ar) {
					ar = arena5v5.getInt("rating");
				}
				app.toon.setArena(ar);
			} catch (Exception e) {
		   	}
			// A stored toon keeps its favourite star, which toggleFav keeps in the stored row only
			CharsDB.DBToon stored = app.charsdb.getToon(zone, urealm, app.toon.name);
			if (null != stored) app.toon.setFav(stored.fav);
			// The id returned by insert names the avatar file "<id>.jpg" and is what toggleFav
			// works on.
			app.toon.setId(app.charsdb.insert(app.toon));
			// Fresh data only: cached loads already have ranks and a saved avatar.
			if (!cache) {
				exportToon(app.toon);
				// Download thumbnail image
				String pic = "http://"+zone+".battle.net/static-render/"+zone+"/"+main.getString("thumbnail");
				app.downloadItemImage(pic, app.toon, (ImageView) app.act.findViewById(R.id.avatar));
			}
			retToon = app.toon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retToon;
	}

	/**
	 * Uploads the toon's stats and active filters to the ranking server as one GET request. The
	 * first response line is stored as the ranks, and the row is saved again with a new update
	 * time. Network errors are reported through displayMsg with types 9, 2 and 3.
	 */
	public void exportToon(App.Toon toon) {
		String uploadUrl;
		// Add toon
		try 
		{	    
			uploadUrl = "http://rankings.example/wowtoonwars/updateToon.php";
		    uploadUrl += "?id="+app.deviceId;
		    uploadUrl += "&zone="+toon.zone;
		    uploadUrl += "&realm="+URLEncoder.encode(toon.urealm);
		    uploadUrl += "&name="+URLEncoder.encode(toon.name);
		    uploadUrl += "&guild="+URLEncoder.encode(toon.gName.toLowerCase());
		    uploadUrl += "&faction="+app.getFactionId(toon.race);
		    // Filter slots are 0 faction id, 1 zone, 2 realm, 3 guild; empty slots are left out of
		    // the query.
		    if (!app.filters[0].equals(""))
		    uploadUrl += "&ffaction="+app.filters[0];
		    if (!app.filters[1].equals(""))
		    uploadUrl += "&fzone="+app.filters[1];
		    if (!app.filters[2].equals(""))
		    uploadUrl += "&frealm="+app.filters[2];
		    if (!app.filters[3].equals(""))
		    uploadUrl += "&fguild="+URLEncoder.encode(app.filters[3].toLowerCase());
		    // Stats go in a fixed pipe-separated order: achievements, pets, mounts, reps, quests,
		    // normal, heroic, ilvl, HKs, arena, BG. Values 5000, 120, 80, 30, 2000, 10, 4, 380,
		    // 9000, 1800, 0 give "5000|120|80|30|2000|10|4|380|9000|1800|0". This order differs
		    // from the display order.
		    uploadUrl += "&stats="+toon.achieve+"|";
		    uploadUrl += toon.pets+"|";
		    uploadUrl += toon.mounts+"|";
		    uploadUrl += toon.reps+"|";
		    uploadUrl += toon.quests+"|";
		    uploadUrl += toon.normal+"|";
		    uploadUrl += toon.heroic+"|";
		    uploadUrl += toon.ilvl+"|";
		    uploadUrl += toon.hks+"|";
		    uploadUrl += toon.arena+"|";
		    uploadUrl += toon.bg;
		    
	    	Log.i("WTW_LOG", "SEND_URL: "+uploadUrl);
		    URL url = new URL(uploadUrl);
		    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		    // Only one line is read; the ranks are expected on a single line.
		    String dataStr = in.readLine();
		    in.close();
		    toon.setRanks(dataStr);
		    toon.setUpdated(new Date().getTime());
		    // Saves app.toon, which is the same object readToon passes in, so the stored row gains
		    // the ranks and time.
		    app.charsdb.insert(app.toon);
		} catch(MalformedURLException  ex){
			displayMsg("URL Export", 9); 

	    } catch (UnknownHostException ex) {
	    	displayMsg("No Network", 2); 
	    }
	    catch (IOException ex) {
	    	displayMsg("Not Found", 3); 
	    }	  
	}
	
	/*
	 * Display methods
	 */
    public void displayMsg(String status, int type) {
    	// Replaces the toon view with a waiting or error screen. status is "title" or
    	// "title;name". "Not Found;Bob" shows "Not Found" and sets checkName to "Bob". type
    	// chooses the body text and whether error controls are shown.
    	String[] sts = status.split("[;]");
    	ScrollView scr = findViewById(R.id.bg_scroll);
    	// Resets the neutral background, since displayToon swaps in a faction background.
    	scr.setBackgroundResource(R.drawable.bg);

		((TextView) findViewById(R.id.name)).setText(sts[0]);
		((TextView) findViewById(R.id.name)).setPadding(0, 18, 0, 0);
		((TextView) findViewById(R.id.shadow)).setText(sts[0]);
		((TextView) findViewById(R.id.shadow)).setPadding(0, 18, 0, 0);
		((TextView) findViewById(R.id.info)).setText("");
		((TextView) findViewById(R.id.level)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.realm)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.classIcon)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.raceIcon)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.refresh)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.fav)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.guild)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.overalltxt)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.overallrank)).setVisibility(View.GONE);
		
		LinearLayout stats = findViewById(R.id.stats);
    	// Old stat lines are cleared, and a single char_line row is reused to hold the message
    	// body.
    	stats.removeAllViewsInLayout();
    	RelativeLayout line = (RelativeLayout) getLayoutInflater().inflate(R.layout.char_line, null);
    	TextView stat = line.findViewById(R.id.stat);
		try {
			// With no ';' in status the index throws, and checkName keeps its previous value.
			checkName = sts[1];
		} catch (Exception e) {}
		boolean error = false;
		String text;
		// Only types 0 and 1 are non-error. 2, 3, 4 have their own text, and every other value,
		// including 9 from URL errors, uses the generic error text.
		switch (type) {
			case 0: // Loading from cache
				text = "<br/>This shouldn't take too long...<br/><br/>We are simply fetching the data from the database located on this phone.<br/><br/>There will be no internet connection at this stage.";
				break;
			case 1: // Loading from web
				text = "<br/>This shouldn't take too long...<br/><br/>We are, however, connecting to the Armory website to gather some information, and updating the WoW Toon Wars database in the process, so we are obviously subject to fluctuations in internet bandwitdh and connectivity.<br/><br/>If (for whatever reason) it fails, please try again!";
				break;
			case 2: // No Network
				error = true;
				text = "<br/>There seems to be a problem, we can't reach the Internet.<br/><br/>Can you check your internet connection?";
				break;
			case 3: // Not Found
				error = true;
				text = "<br/>There seems to be a problem, we can't get the character details from the Armory.<br/><br/>It could be that this character doesn't exist, or that the Armory website is down.<br/>Are you sure you used the right spelling?<br/><br/>It also could be that the character is under level 10 or that the Armory is currenly undergoing weekly maintenance.<br/><br/>You can check the armory below";
				break;
			case 4: // No response
				error = true;
				text = "<br/>There was a problem, we didn't receive any response from the server.<br/>This seems to happen sometimes, sorry for the inconvenience.";
				break;
			default: // Unknown error
				error = true;
				text = "<br/>There seems to be a problem, but we're not too sure what it's about. <br/>Sorry for the inconvenience.";
				break;				
		}
		ImageView avatar = findViewById(R.id.avatar); 
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)avatar.getLayoutParams();
		// Avatar side scales with screen density: density 1.5 gives 84 px, 2.0 gives 112 px.
		lp.height = (int) (84*app.density/1.5);
		lp.width = lp.height;
		
    	Button check = findViewById(R.id.checkArmory);
    	// The Armory button is hidden by default and reappears only for type 3, not found.
    	check.setVisibility(View.GONE);
		// Error mode stops the spinner and shows retry. Waiting mode starts an endless rotation
		// and hides retry.
		if (error) {
	    	((ImageView) findViewById(R.id.avatar)).setImageResource(R.drawable.error_avatar);
	    	((ImageView) findViewById(R.id.loading)).setVisibility(View.GONE);
	    	((ImageView) findViewById(R.id.loading)).clearAnimation();
	    	Button retry = findViewById(R.id.loadingButton);
	    	retry.setVisibility(View.VISIBLE);
	    	// not Found
	    	if (type == 3) {
	    		check.setVisibility(View.VISIBLE);
	    	}
		} else {
	    	((ImageView) findViewById(R.id.avatar)).setImageResource(R.drawable.wait_avatar);
	    	((ImageView) findViewById(R.id.loading)).setVisibility(View.VISIBLE);
			ImageView loading = findViewById(R.id.loading); 
		    Animation rotate = AnimationUtils.loadAnimation( this, R.anim.rotate_forever);
		    loading.startAnimation(rotate);
	    	Button retry = findViewById(R.id.loadingButton);
	    	retry.setVisibility(View.GONE);
		}
		stat.setText(Html.fromHtml(text));
		stat.setTextColor(Color.parseColor("#808080"));
		((TextView) line.findViewById(R.id.rank)).setVisibility(View.GONE);
		((TextView) line.findViewById(R.id.value)).setVisibility(View.GONE);
		((ImageView) line.findViewById(R.id.icon)).setVisibility(View.GONE);
		((ImageView) line.findViewById(R.id.div)).setVisibility(View.GONE);
      	// The row is added only after its text is set and its rank, value, icon and divider are
      	// hidden.
      	stats.addView(line);
	}

    /**
     * Draws a loaded toon: header, faction styling, update info, one line per stat and the overall
     * rank. It first records the identity in the activity fields, which mark that a toon is shown.
     * Callers pass app.toon, which the identity and favourite lines read directly.
     */
    public void displayToon(App.Toon toon) {
    	// Global vars
     	zone = app.toon.zone;
     	urealm = app.toon.urealm;
     	name = app.toon.name;
     	// GUI Stuff
    	((ImageView) findViewById(R.id.loading)).setVisibility(View.GONE);
    	((ImageView) findViewById(R.id.loading)).clearAnimation();
    	Button retry = findViewById(R.id.loadingButton);
    	retry.setVisibility(View.GONE);
		((ImageView) findViewById(R.id.refresh)).setOnClickListener(this);
		((ImageView) findViewById(R.id.refresh)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.fav)).setOnClickListener(this);
		((ImageView) findViewById(R.id.fav)).setVisibility(View.VISIBLE);
		// Favourite is stored as an int, and only 1 shows the star as on.
		if (app.toon.fav == 1) {
			((ImageView) findViewById(R.id.fav)).setImageResource(R.drawable.fav_on);
		} else {
			((ImageView) findViewById(R.id.fav)).setImageResource(R.drawable.fav_off);
		}
		((ImageView) findViewById(R.id.bg_head)).setOnClickListener(this);
		((TextView) findViewById(R.id.name)).setText(toon.name);
		((TextView) findViewById(R.id.name)).setPadding(0, 0, 0, 0);
		((TextView) findViewById(R.id.shadow)).setText(toon.name);
		((TextView) findViewById(R.id.shadow)).setPadding(0, 0, 0, 0);
		// Guild row appears only when the toon has a guild name; displayMsg hides it again.
		if (!toon.gName.equals("")) {
			TextView guild = findViewById(R.id.guild);
			guild.setVisibility(View.VISIBLE);
			guild.setTypeface(app.font);
			guild.setText(toon.gName + " - Lvl " + toon.gLevel);
			guild.setOnClickListener(this);
		}
		((TextView) findViewById(R.id.level)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.level)).setText(""+toon.level);
		((TextView) findViewById(R.id.realm)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.realm)).setText(toon.realm +" "+toon.zone.toUpperCase());
		// A failed race or class lookup leaves that icon as it was, hidden by displayMsg.
		try {
			((ImageView) findViewById(R.id.raceIcon)).setImageResource(toon.gender == 0?app.getRace(toon.race).resm:app.getRace(toon.race).resf);
			((ImageView) findViewById(R.id.raceIcon)).setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
		try {
			((ImageView) findViewById(R.id.classIcon)).setImageResource(app.getClass(toon.type).res);
			((ImageView) findViewById(R.id.classIcon)).setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
		// The faction of the toon's race picks Horde or Alliance artwork; any other faction gets
		// Alliance.
		if (app.getRace(toon.race).faction == App.Factions.HORDE.id) {
			((ImageView) findViewById(R.id.bg_div)).setImageResource(R.drawable.bg_div_horde);
			((ScrollView) findViewById(R.id.bg_scroll)).setBackgroundResource(R.drawable.bg_data_horde);
		} else {
			((ImageView) findViewById(R.id.bg_div)).setImageResource(R.drawable.bg_div_alliance);
			((ScrollView) findViewById(R.id.bg_scroll)).setBackgroundResource(R.drawable.bg_data_alliance);
		}
		((ScrollView) findViewById(R.id.bg_scroll)).scrollTo(0, 0);
		// Update dates, toon count and active filters
		Date d = new Date(toon.date);
		// Long date and short time in the device's locale, from the Armory's lastModified
		// milliseconds.
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault());
		String df = dateFormat.format(d);
		String info = "The Armory stats were last updated on:<FONT color=#808080><br/>"+df+"</FONT>.";
		info += "<br/><br/>The ranking was last updated on:<br/><FONT color=#808080>"+toon.sUpdated+"</FONT>.";
		info += "<br/><br/>Ranking displayed is based on a total of <FONT color=#808080>"+app.nbFormat(app.nbToons)+" toons</FONT> that were in our database when this character was last refreshed.";
		// Builds " Faction (x), Zone (EU)," style text, then drops the trailing comma. Only zone
		// "eu" gives " Zone (EU)". The realm name is looked up with the zone filter as well.
		String filters = "";
		if (!app.filters[0].equals(""))
			filters += " Faction ("+app.getFaction(Integer.parseInt(app.filters[0])).name+"),";
		if (!app.filters[1].equals(""))
			filters += " Zone ("+app.filters[1].toUpperCase()+"),";
		if (!app.filters[2].equals(""))
			filters += " Realm ("+app.getRealm(app.filters[1],app.filters[2])+"),";
		if (!app.filters[3].equals(""))
			filters += " Guild ("+app.filters[3]+"),";
		if (!filters.equals(""))
			info += "<br/><br/><FONT color=#FF0000>Results are filtered on"+filters.substring(0,filters.length()-1)+"</FONT>";
		((TextView) findViewById(R.id.info)).setText(Html.fromHtml(info));
		// Stats list
		LinearLayout stats = findViewById(R.id.stats);
    	stats.removeAllViewsInLayout();
    	// First row is a header with Statistics, Rank and Total in gold, without icon or divider.
    	RelativeLayout line = (RelativeLayout) getLayoutInflater().inflate(R.layout.char_line, null);
		// Title
		TextView stat = line.findViewById(R.id.stat);
		stat.setText("Statistics");
		stat.setTextColor(Color.rgb(255, 214, 94));
		TextView rank = line.findViewById(R.id.rank);
		rank.setTextColor(Color.parseColor("#ffd65e"));
		rank.setText("Rank");
		TextView value = line.findViewById(R.id.value);
		value.setTextColor(Color.parseColor("#ffd65e"));
		value.setText("Total");
		((ImageView) line.findViewById(R.id.icon)).setVisibility(View.GONE);
		((ImageView) line.findViewById(R.id.div)).setVisibility(View.GONE);
     	stats.addView(line);
     	// Stats
     	addStatLine(App.Stats.ACH, toon.achieve, toon.r_achieve, true);
     	addStatLine(App.Stats.QST, toon.quests, toon.r_quests, false);
     	addStatLine(App.Stats.REP, toon.reps, toon.r_reps, false);
     	addStatLine(App.Stats.PET, toon.pets, toon.r_pets, false);
     	addStatLine(App.Stats.MNT, toon.mounts, toon.r_mounts, true);
     	addStatLine(App.Stats.NOR, toon.normal, toon.r_normal, false);
     	addStatLine(App.Stats.HER, toon.heroic, toon.r_heroic, false);
     	addStatLine(App.Stats.ILV, toon.ilvl, toon.r_ilvl, true);
     	addStatLine(App.Stats.HKS, toon.hks, toon.r_hks, false);
      	addStatLine(App.Stats.ARE, toon.arena, toon.r_arena, false);
     	addStatLine(App.Stats.BGS, toon.bg, toon.r_bg, true);
     	
     	// Overall ranks
		((TextView) findViewById(R.id.overalltxt)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.overallrank)).setVisibility(View.VISIBLE);
		// Label shows whether the overall rank is within a filtered subset or global.
		if (!filters.equals("")) {
			((TextView) findViewById(R.id.overalltxt)).setText(Html.fromHtml("<B>Overall (filtered) Rank:</B>"));
		} else {
			((TextView) findViewById(R.id.overalltxt)).setText(Html.fromHtml("<B>Global Rank:</B>"));	
		}
		((TextView) findViewById(R.id.overallrank)).setText(Html.fromHtml(app.rankFormat(toon.rank)));
		((TextView) findViewById(R.id.overallrank)).setTextColor(Color.parseColor(app.rankColor(toon.rank)));
    }
    
    /**
     * Appends one clickable stat row. Its view id is set to the stat's id, so onClick can pass it
     * on to the Stats screen as moveToStat.
     */
    public void addStatLine(App.Stats appstat, int statValue, int rankValue, boolean margin) {
    	LinearLayout stats = findViewById(R.id.stats);
    	RelativeLayout line = (RelativeLayout) getLayoutInflater().inflate(R.layout.char_line, null);

    	((ImageView) line.findViewById(R.id.icon)).setImageResource(appstat.res);
    	
		TextView stat = line.findViewById(R.id.stat);
		stat.setText(appstat.name);
		stat.setTextSize(22);
		stat.setTypeface(app.font);
		
		TextView value = line.findViewById(R.id.value);
		value.setText(app.nbFormat(statValue));
		value.setPadding(0, 4, 0, 0);
		
		TextView rank = line.findViewById(R.id.rank);
		// Rank colour and HTML text both come from App helpers keyed on the same rank value.
		rank.setTextColor(Color.parseColor(app.rankColor(rankValue)));
		rank.setText(Html.fromHtml(app.rankFormat(rankValue)));
		rank.setPadding(0, 4, 0, 0);
		
		// Without margin the divider is hidden, so the next row sits flush.
		if (!margin) ((ImageView) line.findViewById(R.id.div)).setVisibility(View.GONE);
		
		line.setId(appstat.id);
		line.setOnClickListener(this);
     	stats.addView(line);
    }
    
    
    /**
     * Dispatches clicks by view id; any id not matched, which includes every stat row, opens the
     * Stats screen.
     */
    @Override
	public void onClick(View v) {
		// toggleFav flips the stored flag and returns the drawable to show.
		if (v.getId() == R.id.fav) { 
			((ImageView) v).setImageResource(app.charsdb.toggleFav(app.toon.id));
		} else if (v.getId() == R.id.refresh) {
			displayMsg("Refreshing...", 1);
	        new fetchToonData().execute(app.toon.zone, app.toon.urealm, app.toon.name);
		} else if ((v.getId() == R.id.bg_head) || (v.getId() == R.id.guild)) { 
			// Header and guild clicks both ask for confirmation before leaving for the browser.
			String msg = "Open the Armory page for "+app.toon.name+" in a browser?";
			if (v.getId() == R.id.guild)
				msg = "Open the Armory page for the guild '"+app.toon.gName+"' in a browser?";
			new AlertDialog.Builder(this)
			.setTitle("Confirm")
			.setMessage(msg)
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		String url = "http://"+app.toon.zone+".battle.net/wow/en/character/"+app.toon.urealm+"/"+app.toon.name+"/simple";
		    		// Guild pages use a guild path with the raw guild name; character pages use
		    		// the simple character view.
		    		if (v.getId() == R.id.guild)
		    			url = "http://"+app.toon.zone+".battle.net/wow/en/guild/"+app.toon.urealm+"/"+app.toon.gName+"/";
		    		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		startActivity(browserIntent);
		    		}
		    	})
		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
			        dialog.dismiss();
		    	}
		    }).show();
		} else {
			// The stat row's id, set from appstat.id in addStatLine, tells Stats which statistic
			// to open.
			app.moveToStat = v.getId();
			Intent intent = new Intent(this, Stats.class);
			startActivity(intent);
		}
	}

	/*
	 * Background "Task"
	 */
	public class fetchToonData extends AsyncTask<String, Void, String> {

		/**
		 * Saved in the background step so onPostExecute can pass them to readToon; AsyncTask makes
		 * those writes visible there.
		 */
		String zone, urealm, name;
		/**
		 * Extra sections requested so readToon's optional blocks have data.
		 */
		String fields = "items,guild,pvp,quests,pets,mounts,progression,reputation";
		
	    /**
	     * Returns the first response line, or an "ERROR|message|type" string built from the
	     * exception type.
	     */
	    protected String doInBackground(String...params) {
	    	String dataStr="";
	        try 
	        {	    
	        	zone = params[0];
	        	urealm = params[1]; 
	        	name = params[2]; 
	        	String uploadUrl = "http://"+zone+".battle.net/api/wow/character";
	    	    uploadUrl += "/"+urealm;
	    	    uploadUrl += "/"+URLEncoder.encode(name);
	    	    uploadUrl += "?fields="+fields;
	        	Log.i("WTW_LOG", "SEND_URL: "+uploadUrl);
	    	    URL url = new URL(uploadUrl);
	    	    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
	    	    // readLine returns null on an empty body, which onPostExecute reports as type 4,
	    	    // no response.
	    	    dataStr = in.readLine();
	    	    in.close();
	        } catch(MalformedURLException  ex){
	        	dataStr="ERROR|URL Import|9";
		    } catch (UnknownHostException ex) {
		    	dataStr="ERROR|No Network|2";
		    }
		    catch (IOException ex) {
		    	// Puts the name after ';' so displayMsg sets checkName for the retry and Armory
		    	// buttons.
		    	dataStr="ERROR|Not Found;"+name+"|3";
		    }	  
	        return dataStr;              
	    }
	    
	    protected void onPostExecute(String str) {
	    	if (str != null) {
	    		// An empty object is treated as "not found"
	    		if (str.equals("{}")) str = "ERROR|Not Found;"+name+"|3";
	    		// "ERROR|Not Found;Bob|3" splits into "ERROR", "Not Found;Bob", "3" and becomes
	    		// displayMsg("Not Found;Bob", 3).
	    		if (str.indexOf("ERROR|") == 0) {
	    			String err[] = str.split("[|]"); 
	    			displayMsg(err[1], Integer.parseInt(err[2]));
	    		} else {
	    			// cache false makes readToon upload stats and fetch the avatar; a null result
	    			// leaves the waiting screen up.
	    			app.toon = readToon(str, zone, urealm, false);
	    			if (null != app.toon) displayToon(app.toon);
	    		}
	    	} else {
				displayMsg("No response", 4);
			}
	    }
	}

	/**
	 * Asks the ranking server for a random toon matching the active filters, then hands it to
	 * fetchToonData.
	 */
	public class fetchRandomData extends AsyncTask<Void, Void, String> {

	    protected String doInBackground(Void...voids) {
	    	String dataStr="";
	        try 
	        {	    
	        	// The fixed first parameter lets every optional filter start with '&'.
	        	String uploadUrl = "http://rankings.example/wowtoonwars/getRandomToon.php?foo=foo"; // URL to call  
	    	    if (!app.filters[0].equals(""))
	    	    uploadUrl += "&ffaction="+app.filters[0];
	    	    if (!app.filters[1].equals(""))
	    	    uploadUrl += "&fzone="+app.filters[1];
	    	    if (!app.filters[2].equals(""))
	    	    uploadUrl += "&frealm="+app.filters[2];
	    	    if (!app.filters[3].equals(""))
	    	    uploadUrl += "&fguild="+URLEncoder.encode(app.filters[3].toLowerCase());
	    	    URL url = new URL(uploadUrl);
	    	    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
	    	    dataStr = in.readLine();
	    	    in.close();
	        } catch(MalformedURLException  ex){
	        	dataStr="ERROR|URL Import|9";
		    } catch (UnknownHostException ex) {
		    	dataStr="ERROR|No Network|2";
		    }
		    catch (IOException ex) {
		    	dataStr="ERROR|Not Found;random|3";
		    }	  
	        return dataStr;              
	    }
	    
	    protected void onPostExecute(String str) {
	    	// A reply with no '|' cannot hold a name, so it is treated like no response.
	    	if (str != null && str.indexOf("|") >= 0) {
	    		if (str.substring(0, str.indexOf("|")).equals("ERROR")) {
	    			String err[] = str.split("[|]"); 
	    			displayMsg(err[1], Integer.parseInt(err[2]));
	    		} else {
	    			// A success reply is URL-encoded "zone|realm|name"; after decoding it supplies
	    			// the three fetchToonData parameters.
	    			String sData[] = URLDecoder.decode(str).split("[|]"); 
	    			new fetchToonData().execute(sData[0], sData[1], sData[2]);
	    		}
	    	} else {
				displayMsg("No response", 4);
			}
	    }
	}

	/**
	 * Replays a stored toon. It takes seven strings in this order: json, zone, urealm, ranks,
	 * updated, fav and a cache flag.
	 */
	public class readToon extends AsyncTask<String, Void, App.Toon> {

	    String json, zone, urealm, ranks;
	    long updated;
	    int fav;
	    boolean cache;

	    protected App.Toon doInBackground(String...params) {

		    json = params[0];
		    zone = params[1];
		    urealm = params[2];
		    ranks = params[3];
		    updated = Long.parseLong(params[4]);
		    fav = Integer.parseInt(params[5]);
		    cache = params[6].equals("true");
	    	// Calls the outer readToon method; the task class and method share a name but not a
	    	// namespace.
	    	return readToon(json, zone, urealm, cache);
	    }

	    protected void onPostExecute(App.Toon t) {
	    	app.toon = t;
	    	if (app.toon != null) {
		    	// Zero means no stored ranking time, so readToon's value is kept.
		    	if (updated != 0) app.toon.setUpdated(updated);
		    	// The readToon method saved the toon before ranks were set. Stored ranks and
		    	// favourite are applied here, and the row is saved again.
		    	if (!ranks.equals("")) {
		    		app.toon.setRanks(ranks);
		    		app.toon.setFav(fav);
		    		app.charsdb.insert(app.toon);
		    	}
				if (cache) {				
					// Cached avatars live in private files named by toon id. Any failure leaves
					// the empty avatar shown.
					try {
						((ImageView) findViewById(R.id.avatar)).setImageResource(R.drawable.empty_avatar);
						FileInputStream fis = openFileInput(app.toon.id+".jpg");
						((ImageView) app.act.findViewById(R.id.avatar)).setImageBitmap(BitmapFactory.decodeStream(fis));
						fis.close();		
				    } catch (FileNotFoundException e) {
				    } catch (IOException e) {
				    } catch (Exception e) {
				    }
	    		}
				// Drawn last, so the toon appears with its restored ranks and favourite state.
				displayToon(app.toon);
		    }
	    }
	}

}
