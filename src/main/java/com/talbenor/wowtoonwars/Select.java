/*
 * Lets the user choose a region, a realm and a toon name, then opens Chars for that choice. Two
 * parallel list pairs hold display text and codes: regions are fixed in onCreate, and realms are
 * refilled by readRealms whenever the region spinner reports a selection. The starting zone, realm
 * and name come from App's moveTo fields. The spinner callbacks write the chosen zone and realm
 * back to App at once, and makeSelection adds the typed name before starting Chars.
 */
package com.talbenor.wowtoonwars;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;

public class Select extends Activity implements OnItemSelectedListener {
    private App app;
    String zone, name, urealm;
    /**
     * Index-aligned pairs: the Show list feeds a spinner and the Mask list at the same position
     * holds the code stored in App.
     */
    ArrayList <String> rgShow = new ArrayList<String>();
    ArrayList <String> rgMask = new ArrayList<String>();
    ArrayList <String> rlShow = new ArrayList<String>();
    ArrayList <String> rlMask = new ArrayList<String>();    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.select);
        app = (App) this.getApplicationContext();
        TextView vName = findViewById(R.id.name);
        vName.setTypeface(app.font);
        TextView vShadow = findViewById(R.id.shadow);
        vShadow.setTypeface(app.font);
        
        // Index 0 shows "US" with code "us", index 1 shows "Europe" with code "eu".
        rgShow.add("US");   rgMask.add("us");
        rgShow.add("Europe");   rgMask.add("eu");
        Spinner sRegions = findViewById(R.id.regions);
        ArrayAdapter<String> sArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rgShow);
        sArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sRegions.setAdapter(sArrayAdapter);
        sRegions.setOnItemSelectedListener(this);
        
        // Preset values written by another screen, such as the Recent list, before this one was
        // started.
        zone    = app.moveToZone;
        urealm  = app.moveToURealm;
        name    = app.moveToName;
        // Moves the region spinner to the preset code, e.g. zone "eu" selects index 1; the realm
        // spinner is filled only when onItemSelected then fires for the region spinner.
        if (zone != "") {
            int i = 0;
            for (String s : rgMask) {
                if (s.equals(zone)) {
                    sRegions.setSelection(i);
                    break;
                }
                i++;
            }           
        }       
        EditText editText = findViewById(R.id.toon);
        // The keyboard's Done action submits like the button; returning false leaves the event
        // unconsumed for the default handling.
        editText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    makeSelection(null);
                return false;
            }
        });        
        ((Spinner) findViewById(R.id.regions)).setFocusableInTouchMode(true);
        ((Spinner) findViewById(R.id.regions)).requestFocus();
    }
    
    /**
     * Closes without starting Chars, but zone and realm choices already made in the spinners
     * remain written to App.
     */
    public void cancelSelection(View v) {
        finish();
    }
    
    /**
     * Also called with a null view from the Done action; the text is turned into a String and
     * handed over with the current zone and realm.
     */
    public void makeSelection(View v) {
        name = "" + ((EditText) findViewById(R.id.toon)).getText();
        app.moveToZone = zone;
        app.moveToURealm = urealm;
        app.moveToName = name;
        Intent chars = new Intent(this, Chars.class);
        startActivity(chars);
        finish();
    }
    
    @Override
    public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
        try {
            // av is the spinner that fired; the item view v may be null. Any exception in here is
            // swallowed, leaving the previous zone and realm.
            switch(av.getId()) {    
                case R.id.regions:
                    // A region change rebuilds the realm list and gives the realm spinner a new
                    // adapter, so its own selection callback then resets urealm.
                    zone = rgMask.get(pos);
                    readRealms(rgMask.get(pos));
                    app.moveToZone = zone;
                    Spinner sRealms = findViewById(R.id.realms);
                    ArrayAdapter<String> sArrayAdapter = new ArrayAdapter<String>
                        (this, android.R.layout.simple_spinner_item, rlShow);
                    sArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sRealms.setAdapter(sArrayAdapter);
                    sRealms.setOnItemSelectedListener(this);
                    
                    // Reselects the remembered realm if the new region has it, e.g. slug "alpha"
                    // at index 3 of rlMask selects position 3.
                    if (urealm != "") {
                        int i = 0;
                        for (String s : rlMask) {
                            if (s.equals(urealm)) {
                                sRealms.setSelection(i);
                                break;
                            }
                            i++;
                        }           
                    }
                    break;
                    
                case R.id.realms:
                    // Stores the slug, not the display name, of the picked realm.
                    urealm = rlMask.get(pos);
                    app.moveToURealm = urealm;
                    break;
            }
        } catch (Exception e) {}
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> v) {
    }
    
    /**
     * Keeps the realms whose entry in app.realmZones equals regionTxt, copying the name and slug
     * at the same index so rlShow and rlMask stay aligned.
     */
    public void readRealms(String regionTxt) {
        rlShow.clear();
        rlMask.clear();
        for (int i = 0; i < app.realmNames.size(); i++) {
            if (app.realmZones.get(i).equals(regionTxt)) {
                rlShow.add(app.realmNames.get(i));
                rlMask.add(app.realmSlugs.get(i));
            }
        }   //each realm
    }
    
}   //class
