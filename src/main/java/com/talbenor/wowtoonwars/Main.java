/*
 * Starts the app: onCreate fills shared App state (font, device id, screen size, density, saved
 * filters and both databases), then runs a timed splash. After 1.5 seconds, realm lists for the us
 * and eu regions are loaded into App's lists and the splash layout fades out. Half a second later
 * it is hidden and the static menu fades in. onResume labels the filter button and clears goHome.
 * The click handlers each set any App fields a screen needs and then open that screen, and the
 * back key asks before quitting.
 */
package com.talbenor.wowtoonwars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends Activity {
    private App app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        app = (App) this.getApplicationContext();
        // App.act is the context later handed to both database helpers.
        app.act = this;
        app.font = Typeface.createFromAsset(getAssets(), "fonts/FRIZQT__.TTF");
        // Concatenating with an empty string yields a String even if the lookup returns null, in
        // which case it becomes the text "null".
        app.deviceId = "" + Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        Display display = getWindowManager().getDefaultDisplay();
        // getHeight and getWidth report pixels; density is stored separately for conversions to
        // dp.
        app.height = display.getHeight();
        app.width = display.getWidth();
        
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        app.density = dm.density;
        
        setContentView(R.layout.main);
    
        // Filters are stored in slots 0 to 3 as faction, zone, realm and guild; a missing key
        // defaults to the empty string.
        SharedPreferences settings = getSharedPreferences("wowtoonwars_saveddata", MODE_PRIVATE);
        app.filters[0] = settings.getString("filter_faction", "");
        app.filters[1] = settings.getString("filter_zone", "");
        app.filters[2] = settings.getString("filter_realm", "");
        app.filters[3] = settings.getString("filter_guild", "");
    
        app.charsdb = new CharsDB(app.act);
        app.charsdb.createDB();
        app.statsdb = new StatsDB(app.act);
        app.statsdb.createDB();
        
        setFonts();
        
        final RelativeLayout rl = findViewById(R.id.dynamicLayout);
        Animation fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        rl.startAnimation(fadeAnimation);

        // The first timer only delays by 1.5 seconds; its ticks do nothing and all work happens in
        // onFinish on the UI thread.
        new CountDownTimer(1500, 500) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // The three lists are parallel, so index i holds the zone, name and slug of one
                // realm; clearing first keeps a repeated onCreate from duplicating entries.
                app.realmZones.clear();
                app.realmNames.clear();
                app.realmSlugs.clear();
                
                readRealms("us");
                readRealms("eu");
                
                final RelativeLayout drl = findViewById(R.id.dynamicLayout);
                Animation fadeAnimation = AnimationUtils.loadAnimation(app.act, R.anim.fadeout);
                // fillAfter keeps the faded-out state until the layout is set to GONE by the next
                // timer.
                fadeAnimation.setFillAfter(true);
                drl.startAnimation(fadeAnimation);
                
                // Waits half a second after starting the fade-out before swapping the splash for
                // the menu layout.
                new CountDownTimer(500, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        drl.setVisibility(View.GONE);
                        final RelativeLayout srl = findViewById(R.id.staticLayout);
                        srl.setVisibility(View.VISIBLE);

                        Animation fadeAnimation = AnimationUtils.loadAnimation(app.act, R.anim.fadein);
                        fadeAnimation.setFillAfter(true);
                        srl.startAnimation(fadeAnimation);
                    }
                }.start();
            }
        }.start();
    }
    
    protected void onResume() {
        // The joined string is empty only when all four filters are empty.
        String filters = app.filters[0] + app.filters[1] + app.filters[2] + app.filters[3];
        if (filters.length() > 0) {
            ((TextView) findViewById(R.id.showFilter_text)).setText("Filters Active");
            ((TextView) findViewById(R.id.showFilter_shdw)).setText("Filters Active");  
            ((ImageView) findViewById(R.id.showFilter_icon)).setImageResource(R.drawable.button_filter);
        } else {
            ((TextView) findViewById(R.id.showFilter_text)).setText("Set Filters");
            ((TextView) findViewById(R.id.showFilter_shdw)).setText("Set Filters");
            ((ImageView) findViewById(R.id.showFilter_icon)).setImageResource(R.drawable.button_filter_off);
        }
        // Clears the flag that makes screens such as Latest finish on resume, so the next screen
        // opened stays open.
        app.goHome = false;
        super.onResume();
    }

    
    public void setFonts() {
        ((TextView) findViewById(R.id.showToon_text)).setTypeface(app.font);
        ((TextView) findViewById(R.id.showToon_shdw)).setTypeface(app.font);
        
        ((TextView) findViewById(R.id.showStat_text)).setTypeface(app.font);
        ((TextView) findViewById(R.id.showStat_shdw)).setTypeface(app.font);
        
        ((TextView) findViewById(R.id.showGraphs_text)).setTypeface(app.font);
        ((TextView) findViewById(R.id.showGraphs_shdw)).setTypeface(app.font);
        
        ((TextView) findViewById(R.id.addToon_text)).setTypeface(app.font);
        ((TextView) findViewById(R.id.addToon_shdw)).setTypeface(app.font);
        
        ((TextView) findViewById(R.id.showFavs_text)).setTypeface(app.font);
        ((TextView) findViewById(R.id.showFavs_shdw)).setTypeface(app.font);
        
        ((TextView) findViewById(R.id.showRecent_text)).setTypeface(app.font);
        ((TextView) findViewById(R.id.showRecent_shdw)).setTypeface(app.font);
        
        ((TextView) findViewById(R.id.showNew_text)).setTypeface(app.font);
        ((TextView) findViewById(R.id.showNew_shdw)).setTypeface(app.font);
        
        ((TextView) findViewById(R.id.showFilter_text)).setTypeface(app.font);
        ((TextView) findViewById(R.id.showFilter_shdw)).setTypeface(app.font);
        
        ((TextView) findViewById(R.id.showHelp_text)).setTypeface(app.font);
        ((TextView) findViewById(R.id.showHelp_shdw)).setTypeface(app.font);
    }
    
    
    
    /**
     * Any region other than "us" reads the EU constant. The JSON must hold a "realms" array of
     * objects with name and slug. A bad top-level string returns with nothing added, while an
     * error partway through the array leaves the realms already read in the lists.
     */
    public void readRealms(String region) {
        String realms = "";
        JSONObject json;
        try {
            if (region.equals("us")) realms = app.REALMS_US;
            else realms = app.REALMS_EU;
            json = new JSONObject(realms);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        try {
            JSONArray realmList = new JSONArray(json.getString("realms"));
            for (int i = 0; i < realmList.length(); i++) {
                JSONObject realm = realmList.getJSONObject(i);
                app.realmZones.add(region);
                app.realmNames.add(realm.getString("name"));
                app.realmSlugs.add(realm.getString("slug"));
            }
        } catch (Exception er) {
        }
    }
    
    
        
    /**
     * Closes the two database helpers opened in onCreate.
     */
    protected void onDestroy() {
        super.onDestroy();
        app.charsdb.close();
        app.statsdb.close();
    }

    public void reallyQuit() {
        new AlertDialog.Builder(this).setTitle("WoW Toon Wars").setMessage("Really quit?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Main.this.finish();
            }
        }).setNegativeButton("No", null).show();
    }

    /**
     * Back shows the quit dialog and returns true through the fall-through, so the system does not
     * close the activity itself; the volume keys are consumed too.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                reallyQuit();
                // falls through: back is consumed like the volume keys

            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;

            case KeyEvent.KEYCODE_MENU:
                return super.onKeyDown(keyCode, event);

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public void showStat(View v) {
        Intent intent = new Intent(this, Chars.class);
        startActivity(intent);
    }

    public void showToon(View v) {
        // Starts Stats with the ALL stat preselected through App.moveToStat.
        app.moveToStat = App.Stats.ALL.id;
        Intent intent = new Intent(this, Stats.class);
        startActivity(intent);
    }

    public void showFavs(View v) {
        // The same Recent screen is opened here with viewFavs true and from showRecent with it
        // false.
        app.viewFavs = true;
        Intent intent = new Intent(this, Recent.class);
        startActivity(intent);
    }

    public void showRecent(View v) {
        app.viewFavs = false;
        Intent intent = new Intent(this, Recent.class);
        startActivity(intent);
    }

    public void showNew(View v) {
        Intent intent = new Intent(this, Latest.class);
        startActivity(intent);
    }

    public void showHelp(View v) {
        Intent intent = new Intent(this, Help.class);
        startActivity(intent);
    }

    public void showGraphs(View v) {
        Intent intent = new Intent(this, Graphs.class);
        startActivity(intent);
    }

    public void showFilter(View v) {
        Intent intent = new Intent(this, Filters.class);
        startActivity(intent);
    }

    public void addToon(View v) {
        Intent intent = new Intent(this, Select.class);
        startActivity(intent);
    }
    
    public void gotoWebsite(View v) {
        String url = "http://maker.example";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }
}
