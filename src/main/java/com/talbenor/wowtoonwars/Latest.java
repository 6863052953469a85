/*
 * Shows a paged list of the most recently added characters, fetched from a web server 50 at a
 * time. onCreate sets fonts and calls fetch, which shows a waiting message through displayMsg and
 * starts a getLatest task. The task reads one response line, and onPostExecute sends it either to
 * displayMsg for errors and empty results or to displayLatest for data. displayLatest parses the
 * records, adds a row for each through addToonLine and sets up the page arrows. onClick changes
 * the shared page field and fetches again, or passes a tapped row's name, realm and zone through
 * App fields and opens Chars.
 */
package com.talbenor.wowtoonwars;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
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
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Latest extends Activity implements View.OnClickListener {
    Activity act;
    private App app;
    SharedPreferences sharedPreferences;
    App.Stats stat;
    
    /**
     * page is 1-based and is read by getLatest when it builds the request URL; totalPages is
     * derived from the server's total count and bounds the next and last arrows.
     */
    int page = 1;
    int totalPages = 1;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.latest);
        app = (App) this.getApplicationContext();
        act = this;

        LinearLayout ll = findViewById(R.id.adview);

        TextView vName = findViewById(R.id.name);
        vName.setTypeface(app.font);
        TextView vShadow = findViewById(R.id.shadow);
        vShadow.setTypeface(app.font);
        
        // Every new instance starts on the first page, whatever page an earlier instance showed.
        page = 1;
        fetch();
    }
    
    public void fetch() {
        // Type 1 shows the spinner and the online-wait text before the task starts, replacing
        // whatever list was on screen.
        displayMsg("Downloading...", 1);
        new getLatest().execute();

    }
    
    public void tryAgain(View v) {
        fetch();
    }
    
    protected void onResume() {
        super.onResume();
        // When App.goHome is set, this screen closes as soon as it returns to the foreground;
        // Main.onResume clears the flag again.
        if (app.goHome) finish();
    }
    
    
    
    /**
     * The status goes to both the title and its shadow copy, and type picks the body text. Types 0
     * and 1 are waiting states with a spinning loader, while 2 to 5 and any other value are errors
     * with the error icon and the retry button. The list, description and page navigation are
     * cleared or hidden, so the message replaces any earlier page.
     */
    public void displayMsg(String status, int type) {
        ScrollView scroll = findViewById(R.id.bg_scroll);
        scroll.setBackgroundResource(R.drawable.bg);

        TextView textView = findViewById(R.id.name);
        textView.setText(status);
        textView = findViewById(R.id.shadow);
        textView.setText(status);

        textView = findViewById(R.id.info);
        textView.setText("");
        textView = findViewById(R.id.desc);
        textView.setVisibility(View.GONE);
        RelativeLayout nav = findViewById(R.id.nav);
        nav.setVisibility(View.GONE);
        
        LinearLayout latest = findViewById(R.id.latest);
        // Removes the previous page's rows so that only the message row remains.
        latest.removeAllViewsInLayout();
        
        // Reuses the list-row layout as a message box; its date, icon and divider are hidden
        // below, so only the toon text shows.
        RelativeLayout lline = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.latest_line, null);
        TextView message = lline.findViewById(R.id.toon);

        String text = "";
        boolean error = false;
        
        switch (type) {
        case 0:
            text = "<br/>This shouldn't take too long...<br/><br/>We are simply fetching the data from the database located on this phone.<br/><br/>There will be no internet connection at this stage.";
            break;
        case 1:
            text = "<br/>This shouldn't take too long...<br/><br/>We are, however, connecting to WoW Toon Wars database to gather some information, so we are obviously subject to fluctuations in internet bandwitdh and connectivity.<br/><br/>If (for whatever reason) it fails, please try again!";
            break;
        case 2:
            error = true;
            text = "<br/>There seems to be a problem, we can't reach the Internet.<br/><br/>Can you check your internet connection?";
            break;
        case 3:
            error = true;
            text = "<br/>There seems to be a problem, we can't get the character details from the Armory.<br/><br/>It could be that this character doesn't exist, or that the Armory website is down.<br/>Are you sure you used the right spelling?<br/><br/>It also could be that the character is under level 10 or that the Armory is currenly undergoing weekly maintenance.";
            break;
        case 4:
            error = true;
            text = "<br/>There was a problem, we didn't receive any response from the server.<br/>This seems to happen sometimes, sorry for the inconvenience.";
            break;
        case 5:
            error = true;
            text = "<br/>The request has brought no result.<br/><br/>In other words, there are no characters in our database matching the filters you have selected (yet).<br/><br/>If you go back to the main menu, you will be able to add a character that matches your filters, or selected less restrictive filters.";
            break;
        default:
            error = true;
            text = "<br/>There seems to be a problem, but we're not too sure what it's about.<br/>Sorry for the inconvenience.";
            break;
        }
                
        // An error stops and hides the spinner and shows the retry button; a waiting state starts
        // the endless rotation instead.
        if (error) {
            ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.error_avatar_icon);
            ((ImageView) findViewById(R.id.loading)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.loading)).clearAnimation();
            ((Button) findViewById(R.id.loadingButton)).setVisibility(View.VISIBLE);
        } else {
            ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.wait_avatar_icon);
            ((ImageView) findViewById(R.id.loading)).setVisibility(View.VISIBLE);
            ImageView loading = findViewById(R.id.loading);
            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_forever);
            loading.startAnimation(rotate);
            ((Button) findViewById(R.id.loadingButton)).setVisibility(View.GONE);
        }
        
        ((ImageView) findViewById(R.id.icon)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        // The texts use br tags, so they go through Html.fromHtml to become line breaks.
        message.setText(Html.fromHtml(text));
        message.setTextColor(Color.parseColor("#808080"));
        
        ((TextView) lline.findViewById(R.id.date)).setVisibility(View.GONE);
        ((ImageView) lline.findViewById(R.id.icon)).setVisibility(View.GONE);
        ((ImageView) lline.findViewById(R.id.div)).setVisibility(View.GONE);

        latest.addView(lline);
    }


    
    /**
     * Expects URL-encoded, pipe-separated text: groups of six fields (zone, realm, name, faction
     * id, added timestamp, rank) followed by one total-count field. For example, seven fields give
     * one character row plus a count.
     */
    public void displayLatest(String data) {
        ScrollView scroll = findViewById(R.id.bg_scroll);
        // Jumps back to the top so that a newly loaded page starts at its first row.
        scroll.scrollTo(0, 0);

        ((ImageView) findViewById(R.id.loading)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.loading)).clearAnimation();
        ((Button) findViewById(R.id.loadingButton)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.icon_latest);
        
        TextView tvTitle = findViewById(R.id.name);
        tvTitle.setText("Latest Added");
        tvTitle = findViewById(R.id.shadow);
        tvTitle.setText("Latest Added");
        
        LinearLayout latest = findViewById(R.id.latest);
        latest.removeAllViewsInLayout();

        TextView tvDesc = findViewById(R.id.desc);
        tvDesc.setVisibility(View.VISIBLE);
        
        // Header row built from the same row layout, showing "Added on:" over the date column and
        // "Character" over the name, with realm, icon and divider hidden.
        RelativeLayout lline = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.latest_line, null);
        TextView lDate = lline.findViewById(R.id.date);
        lDate.setText("Added on:");
        lDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        lDate.setTextColor(Color.parseColor("#ffd65e"));
        TextView lToon = lline.findViewById(R.id.toon);
        lToon.setTextColor(Color.parseColor("#ffd65e"));
        lToon.setText("Character");
        ((TextView) lline.findViewById(R.id.realm)).setVisibility(View.GONE);
        
        ((ImageView) lline.findViewById(R.id.icon)).setVisibility(View.GONE);
        ((ImageView) lline.findViewById(R.id.div)).setVisibility(View.GONE);
        latest.addView(lline);
        
        String sData[] = {};
        try {
            // The split pattern uses a character class because a bare pipe is regex alternation.
            sData = URLDecoder.decode(data, "utf-8").split("[|]");
        } catch (Exception e) {
        }
        
        // The last field is the total count; each character takes 6 fields before it
        app.nbToons = Integer.parseInt(sData[sData.length - 1]);
        // Dividing by 50.0 avoids integer truncation, and 50 matches perpage in the request.
        // Example: 120 toons gives 2.4, rounded up to 3 pages; 50 toons gives exactly 1, so no
        // navigation is shown.
        totalPages = (int) Math.ceil(app.nbToons / 50.0);
        
        // The loop stops before the last field, the count, and steps by six per character. Field 3
        // is turned into a drawable through app.getFaction, and margin false hides each row's
        // divider.
        for (int i=0 ; i < sData.length - 1 ; i += 6) {
            addToonLine(
                sData[i],
                sData[i + 1],
                sData[i + 2],
                app.getFaction(Integer.parseInt(sData[i + 3])).res,
                sData[i + 4],
                Integer.parseInt(sData[i + 5]), false
            );
        }
        
        // Navigation appears only when there is more than one page. At each end the arrows get the
        // off icon and a null listener, so they cannot be clicked past the range.
        if (totalPages > 1) {
            ((RelativeLayout) findViewById(R.id.nav)).setVisibility(View.VISIBLE);
            
            ((TextView) findViewById(R.id.page)).setText(page + " / " + totalPages);
            
            // Set the page buttons        
            if (page <= 1) {
                ((ImageView) findViewById(R.id.prev)).setImageResource(R.drawable.icon_prev_off);
                ((ImageView) findViewById(R.id.first)).setImageResource(R.drawable.icon_first_off);
                ((ImageView) findViewById(R.id.prev)).setOnClickListener(null);
                ((ImageView) findViewById(R.id.first)).setOnClickListener(null);
            } else {
                ((ImageView) findViewById(R.id.prev)).setImageResource(R.drawable.icon_prev);
                ((ImageView) findViewById(R.id.first)).setImageResource(R.drawable.icon_first);
                ((ImageView) findViewById(R.id.prev)).setOnClickListener(this);
                ((ImageView) findViewById(R.id.first)).setOnClickListener(this);
            }

            // Example: on page 3 of 3, next and last are disabled, while prev and first stay
            // active.
            if (page >= totalPages) {
                ((ImageView) findViewById(R.id.next)).setImageResource(R.drawable.icon_next_off);
                ((ImageView) findViewById(R.id.last)).setImageResource(R.drawable.icon_last_off);
                ((ImageView) findViewById(R.id.next)).setOnClickListener(null);
                ((ImageView) findViewById(R.id.last)).setOnClickListener(null);
            } else {
                ((ImageView) findViewById(R.id.next)).setImageResource(R.drawable.icon_next);
                ((ImageView) findViewById(R.id.last)).setImageResource(R.drawable.icon_last);
                ((ImageView) findViewById(R.id.next)).setOnClickListener(this);
                ((ImageView) findViewById(R.id.last)).setOnClickListener(this);
            }
        }
    }


    /**
     * faction is a drawable resource id, not a faction number. The realm text is built as display
     * realm, a space and the upper-case zone, and onClick later splits it at the last space, so
     * the zone must stay the final token.
     */
    public void addToonLine(String charZone, String charRealm, String charName, int faction, String added, int charRank, boolean margin) {
        LinearLayout latest = findViewById(R.id.latest);
        RelativeLayout lline = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.latest_line, null);
        
        ((ImageView) lline.findViewById(R.id.icon)).setImageResource(faction);
        
        TextView lToon = lline.findViewById(R.id.toon);
        lToon.setText(charName);
        lToon.setTextSize(22);
        lToon.setTypeface(app.font);
        
        ((TextView) lline.findViewById(R.id.realm)).setText(app.getRealm(charZone, charRealm) + " " + charZone.toUpperCase());
        
        TextView lDate = lline.findViewById(R.id.date);
        
        // The input pattern must match the server's timestamp; the output puts the date and the
        // time on two lines.
        DateFormat formatterIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat formatterOut = new SimpleDateFormat("dd MMM yyyy\nHH:mm:ss");
        lDate.setPadding(0, 6, 0, 0);
        try {
            // If parsing fails, the exception is swallowed and the date view keeps whatever text
            // its layout gives it.
            lDate.setText(formatterOut.format(formatterIn.parse(added)));
        } catch (Exception e) {
        }
        if (!margin) ((ImageView) lline.findViewById(R.id.div)).setVisibility(View.GONE);
        // Row clicks land in the default branch of onClick, which opens that character.
        lline.setOnClickListener(this);
        latest.addView(lline);
    }

    /**
     * The four arrows change page, keep it within 1 to totalPages and fetch again. Any other
     * clicked view is treated as a character row and must contain toon and realm views.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prev:
                page--;
                // Example: prev on page 1 gives 0, which is clamped back to 1 before fetching.
                if (page <= 1) page = 1;
                fetch();
                break;
            case R.id.first:
                page = 1;
                fetch();
                break;
            case R.id.next:
                page++;
                // Example: next on page 3 of 3 gives 4, which is clamped back to 3.
                if (page >= totalPages) page = totalPages;
                fetch();
                break;
            case R.id.last:
                page = totalPages;
                fetch();
                break;
            default:
                // Prefixing with an empty string turns the CharSequence from getText into a
                // String.
                String name = "" + ((TextView) v.findViewById(R.id.toon)).getText();
                String urealm = "" + ((TextView) v.findViewById(R.id.realm)).getText();
                // Example: a realm text of "Some Realm US" gives zone "us" and display realm "Some
                // Realm", which app.getURealm then maps using the zone.
                String zone = urealm.substring(urealm.lastIndexOf(" ") + 1).toLowerCase();
                urealm = app.getURealm(zone, urealm.substring(0, urealm.lastIndexOf(" ")));
                // The target character is handed over through App fields rather than intent
                // extras.
                app.moveToName = name;
                app.moveToURealm = urealm;
                app.moveToZone = zone;
                Intent intent = new Intent(this, Chars.class);
                startActivity(intent);
                break;
        }
    }
    
    /**
     * Runs the download off the UI thread. Failures become strings of the form ERROR|label|code,
     * so onPostExecute can reuse displayMsg's type codes.
     */
    public class getLatest extends AsyncTask<Void, Void, String> {
        boolean cleanup = false;
        
        @Override
        protected String doInBackground(Void... params) {
            String text = null;
            try {
                String uploadUrl = "http://maker.example/wowtoonwars/getLatest.php";
                uploadUrl += "?field=ADDED";
                // page is read from the outer activity when the task runs, so it must be updated
                // before execute is called.
                uploadUrl += "&page=" + page;
                uploadUrl += "&perpage=50";
                
                URL url = new URL(uploadUrl);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                // Only the first line is read, so the whole response must fit on one line; an
                // empty response gives null, which onPostExecute reports as no response.
                text = in.readLine();
                in.close();
            } catch (MalformedURLException e) {
                // Code 9 has no case in displayMsg, so it gets the generic fallback message.
                text = "ERROR|URL Import|9";
            } catch (UnknownHostException e) {
                // This catch must come before IOException, which is its superclass, or the
                // no-network case would become "Not Found".
                text = "ERROR|No Network|2";
            } catch (IOException e) {
                text = "ERROR|Not Found|3";
            }
            return text;
        }

        @Override
        protected void onPostExecute(String str) {
            // "0" means no rows match, and any text with a pipe is either an error or data; null
            // or anything else is shown as type 4.
            if (str != null && (str.equals("0") || str.indexOf("|") >= 0)) {
                if (str.equals("0")) {
                    displayMsg("No Match", 5);
                } else if (str.substring(0, str.indexOf("|")).equals("ERROR")) {
                    String[] err = str.split("[|]");
                    displayMsg(err[1], Integer.parseInt(err[2]));
                } else {
                    displayLatest(str);
                }
            } else {
                displayMsg("No response", 4);
            }
        }
    }
    
}
