/*
 * Lists either the favourite toons or the recently viewed toons, depending on app.viewFavs, and
 * lets the user open one or toggle its favourite mark. onCreate reads the toons from app.charsdb
 * and builds one inflated row per toon. It gives each row's text block the toon's id as its view
 * id, and its star the id plus FAV_OFFSET. onClick relies on that id scheme: a star click flips
 * the mark in the database, and a row click writes the toon into App's moveTo fields before
 * starting Chars.
 */
package com.talbenor.wowtoonwars;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;

public class Recent extends Activity implements OnClickListener {
    /**
     * Holds this activity; rows are inflated through it and it is cast to the click listener for
     * every row.
     */
    Activity act;
    private App app;
    String zone, name, realm;
    private static final int FAV_OFFSET = 10000;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.recent);
        app = (App) this.getApplicationContext();
        act = this;
        LinearLayout adView = findViewById(R.id.adview);
        
        TextView vName = findViewById(R.id.name);
        vName.setTypeface(app.font);
        TextView vShadow = findViewById(R.id.shadow);
        vShadow.setTypeface(app.font);
        LinearLayout rows = findViewById(R.id.toonlist);       
        // The same app.viewFavs flag picks the header text and icon here and the list that all()
        // returns below.
        if (app.viewFavs) {
            vName.setText("Favorites");
            vShadow.setText("Favorites");
            ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.icon_favs);
        }
        else {
            vName.setText("Recent Toons");
            vShadow.setText("Recent Toons");            
            ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.icon_recent);
        }
        CharsDB.DBToon [] toonlist = app.charsdb.all(app.viewFavs);
        // With no toons, no rows are built and only the empty-list message is shown.
        if (toonlist.length == 0) {
            if (app.viewFavs) {
                ((TextView) findViewById(R.id.test)).setText("You don't seem to have any favorites yet.");
            }
            else {
                ((TextView) findViewById(R.id.test))  .setText("You don't seem to have viewed any toons yet.");
            }
        }
        else {
            for (int i = 0; i < toonlist.length; i++) {
                RelativeLayout row = (RelativeLayout) act.getLayoutInflater().inflate(R.layout.recent_line, null);
                try {
                    // Avatars are cached as app-private files named by toon id (id 42 reads
                    // "42.jpg"); a missing or unreadable file is ignored and the row keeps the
                    // layout's default image.
                    FileInputStream fis = openFileInput(toonlist[i].id + ".jpg");
                    ((ImageView) row.findViewById(R.id.avatar)).setImageBitmap(BitmapFactory.decodeStream(fis));
                    fis.close();    
                } catch (Exception e) {
                }                       
                
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((ImageView) row.findViewById(R.id.avatar)).getLayoutParams();
                // Scales the 84-unit avatar against a 1.5 baseline density: density 1.5 gives 84
                // px, density 3.0 gives 168 px; width copies height to keep it square.
                lp.height = (int) (84.0f * app.density / 1.5);
                lp.width = lp.height;
                
                TextView shadow = row.findViewById(R.id.shadow);
                shadow.setText(toonlist[i].name);
                shadow.setTypeface(app.font);
                TextView name = row.findViewById(R.id.name);
                name.setText(toonlist[i].name);
                name.setTypeface(app.font);                
                TextView realm = row.findViewById(R.id.realm);
                // Realm followed by the upper-cased zone code, e.g. realm "Alpha" with zone "eu"
                // shows "Alpha EU".
                realm.setText(toonlist[i].realm + " " + toonlist[i].zone.toUpperCase());
                
                RelativeLayout toonText = row.findViewById(R.id.toontext);
                // The view id is replaced by the toon id so onClick can look the toon up from the
                // clicked view alone.
                toonText.setId(toonlist[i].id);
                toonText.setOnClickListener((OnClickListener) act);

                // favourite toggles get ids shifted by FAV_OFFSET to tell them apart in onClick
                ImageView faveIV = row.findViewById(R.id.favorite);
                faveIV.setId(toonlist[i].id + FAV_OFFSET);
                faveIV.setOnClickListener((OnClickListener) act);         
                // A fav value of 0 means not a favourite; any other value shows the star as on.
                if (toonlist[i].fav == 0) {
                    faveIV.setImageResource(R.drawable.fav_off);
                }
                else {
                    faveIV.setImageResource(R.drawable.fav_on);
                }
                rows.addView(row);
            }   //for each toon
        }   //more toons than 0
    }   //create
    
    @Override
    public void onClick(View v) {
        // Ids above the offset belong to stars: a click on id 10042 toggles toon 42, while a click
        // on id 42 opens toon 42.
        if (v.getId() > FAV_OFFSET) {
            ImageView faveIV = (ImageView) v;
            // toggleFav returns the drawable to show for the new state, so the star updates
            // without rebuilding the list.
            int favResource  = app.charsdb.toggleFav(v.getId() - FAV_OFFSET);
            faveIV.setImageResource(favResource);
        }
        else {
            // The chosen toon is passed to Chars through App fields rather than Intent extras;
            // finish drops this list from the back stack.
            CharsDB.DBToon toon = app.charsdb.getToon(v.getId());
            app.moveToZone = toon.zone;
            app.moveToURealm = toon.urealm;
            app.moveToName = toon.name;
            Intent toonPage = new Intent(this, Chars.class);
            startActivity(toonPage);
            finish();
        }
    }

}   //class
