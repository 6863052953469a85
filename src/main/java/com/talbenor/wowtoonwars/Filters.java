/*
 * Lets the user set four shared search filters in app.filters: faction mask, region code, realm
 * slug and guild text. Each spinner shows one list and writes the entry at the same index of a
 * parallel mask list into app.filters. Choosing a region rebuilds the realm spinner from the App's
 * realm lists, while the region "All" clears and hides the realm filter. When the screen is
 * destroyed, the filters are saved to shared preferences, and if any changed since opening,
 * app.statsdb is reset.
 */
package com.talbenor.wowtoonwars;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class Filters extends Activity implements AdapterView.OnItemSelectedListener {
	
	private App app;
	SharedPreferences sharedPreferences;
	
	/**
	 * Each display list pairs with the mask list below it. A spinner position picks the mask at
	 * the same index, so entries must be added to both in step.
	 */
	ArrayList<String> faShow = new ArrayList<String>();
	ArrayList<String> faMask = new ArrayList<String>();
	ArrayList<String> rgShow = new ArrayList<String>();
	ArrayList<String> rgMask = new ArrayList<String>();
	ArrayList<String> rlShow = new ArrayList<String>();
	ArrayList<String> rlMask = new ArrayList<String>();
	
	/**
	 * Snapshot of app.filters taken at open time, compared in onDestroy to decide whether stats
	 * must be reset.
	 */
	String[] prevFilters = {"", "", "", ""};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.filters);
		
		app = (App) getApplicationContext();
		// Copies the values rather than the array, so later edits to app.filters leave the
		// snapshot unchanged.
		for (int i=0; i<app.filters.length; i++) { prevFilters[i] = app.filters[i]; }
		
		((TextView) findViewById(R.id.name)).setTypeface(app.font);
		((TextView) findViewById(R.id.shadow)).setTypeface(app.font);
		
		sharedPreferences = getSharedPreferences("wowtoonwars_saveddata", MODE_PRIVATE);
		
		TextView text = findViewById(R.id.info);
		text.setText(Html.fromHtml(getString(R.string.filter_info)));

		int i;
		
		// Setup faction
		faShow.add("Both"); faMask.add(""); faShow.add("Alliance"); faMask.add("0"); faShow.add("Horde"); faMask.add("1");
		Spinner sFactions = findViewById(R.id.factions);
		ArrayAdapter<String> sfaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, faShow);
		sfaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sFactions.setAdapter(sfaAdapter);
		sFactions.setOnItemSelectedListener(this);
		
		// Setup regions
		rgShow.add("All"); rgMask.add("");
		rgShow.add("US"); rgMask.add("us");
		rgShow.add("Europe"); rgMask.add("eu");
		
		Spinner sRegions = findViewById(R.id.regions);
		
		ArrayAdapter<String> srgAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rgShow);
		srgAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sRegions.setAdapter(srgAdapter);
		sRegions.setOnItemSelectedListener(this);

		i = 0;
		// Restores saved choices by finding the index of the saved mask; with no match the spinner
		// stays at position 0.
		if (app.filters[0] != "") { for (String content : faMask) { if (content.equals(app.filters[0])) { sFactions.setSelection(i); break; } i++; } }
		i = 0;
		if (app.filters[1] != "") { for (String content : rgMask) { if (content.equals(app.filters[1])) { sRegions.setSelection(i); break; } i++; } }
		
		EditText editText = findViewById(R.id.guild);
		if (app.filters[3] != "") { editText.setText(app.filters[3]); }
		// Guild text is written to app.filters[3] only when the keyboard's Done action fires; text
		// typed without pressing Done is not kept.
		editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	app.filters[3] = ""+((EditText)findViewById(R.id.guild)).getText();
		        }
		        return false;
		    }
		});
		
		//Hide on-screen keyboard
		((Spinner) findViewById(R.id.factions)).setFocusableInTouchMode(true);
		((Spinner) findViewById(R.id.factions)).requestFocus();
	}
	
    @Override
	protected void onDestroy() {
		// Saves the filters under fixed keys in the order faction, zone, realm, guild. commit
		// writes synchronously before the change check below.
		SharedPreferences.Editor editor = getSharedPreferences("wowtoonwars_saveddata", MODE_PRIVATE).edit();
		editor.putString("filter_faction", app.filters[0]);
		editor.putString("filter_zone", app.filters[1]);
		editor.putString("filter_realm", app.filters[2]);
		editor.putString("filter_guild", app.filters[3]);
		editor.commit();
		
		boolean reset = false;
		// Any single changed entry is enough to trigger one reset of app.statsdb.
		for (int i=0; i<app.filters.length; i++) { if (!app.filters[i].equals(prevFilters[i])) reset = true; }
		if (reset) app.statsdb.reset();
		
		super.onDestroy();
	}

	/**
	 * Resetting the spinners to position 0 selects their empty masks through onItemSelected. The
	 * guild entry is cleared directly because it is not a spinner.
	 */
	public void cancelSelection(View v) {
		Spinner sFactions = findViewById(R.id.factions);
		Spinner sRegions = findViewById(R.id.regions);
    	sFactions.setSelection(0); sRegions.setSelection(0);
		((EditText) findViewById(R.id.guild)).setText("");
		app.filters[3] = "";
	}

	public void finishSelection(View v) {
		finish();
	}

	@Override
	public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
		ArrayAdapter<String> sArrayAdapter;
		Spinner sRealms;
		TextView sRealmstxt;
		
		// av is the spinner that fired; the item view v may be null.
		switch(av.getId()) {
			case R.id.factions:
				app.filters[0] = faMask.get(pos);
				break;
				
			case R.id.regions:
				// The region mask is "us", "eu", or an empty string for all regions.
				app.filters[1] = rgMask.get(pos);
				
            	sRealms = findViewById(R.id.realms);
            	sRealmstxt = findViewById(R.id.realmstxt);
                if (!app.filters[1].equals("")) {
            		readRealms(app.filters[1]); sRealms.setVisibility(View.VISIBLE); 
					sArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rlShow);
		    		sArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    		sRealms.setAdapter(sArrayAdapter);
		    		sRealms.setOnItemSelectedListener(this);
		    		
		    		// Keeps a saved realm selected if it appears in the new region's list;
		    		// otherwise the spinner shows All Realms.
		    		int i = 0;
		    		if (app.filters[2] != "") { 
		    			for (String content : rlMask) { if (content.equals(app.filters[2])) { sRealms.setSelection(i); break; } i++; } 
					}
		            sRealms.setVisibility(View.VISIBLE); sRealmstxt.setVisibility(View.VISIBLE);
					
            	}
            	else {
            		// With no region chosen, the realm filter is cleared so that a realm slug
            		// cannot outlive its region.
            		app.filters[2] = ""; sRealms.setVisibility(View.GONE); sRealmstxt.setVisibility(View.GONE);
            	}
            	break;

			case R.id.realms:
				app.filters[2] = rlMask.get(pos);
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> v) {
	}
	
	/**
	 * Rebuilds the realm lists with All Realms first, then each realm whose zone equals regionTxt.
	 * realmNames, realmSlugs and realmZones are read as parallel lists indexed together.
	 */
	public void readRealms(String regionTxt) {
		rlShow.clear(); rlMask.clear();
		rlShow.add("All Realms"); rlMask.add("");
		for (int i=0; i<app.realmNames.size(); i++) {
			if ( app.realmZones.get(i).equals(regionTxt) ) {
				rlShow.add(app.realmNames.get(i));
				rlMask.add(app.realmSlugs.get(i));
			}
		}
	}

}
