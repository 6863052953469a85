/*
 * Fetches one line of graph data for the chosen style (factions, realms or guilds) from a remote
 * server, parses it into five-field bar records and draws them as scaled vertical bars. Control
 * runs showGraph, which shows the loading panel and starts getGraphStats; its onPostExecute then
 * calls either displayMsg or readGraphStats followed by displayGraph. The style, graphStats,
 * nbToons and total fields are shared between these steps. Tapping a bar maps its view id back to
 * a graphStats index, sets the App filters and opens Stats.
 */
package com.talbenor.wowtoonwars;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

public class Graphs extends Activity implements View.OnClickListener {

	private App app;
	
    /**
     * Each bar's view id is its index plus this offset, so onClick can recover the graphStats
     * index and the layout can place each bar RIGHT_OF the previous id.
     */
    private static final int BAR_ID_OFFSET = 10000;
    /**
     * Height in dp of the tallest bar; displayGraph multiplies it by app.density to get pixels.
     */
    public static final float MAX_GRAPH_HEIGHT = 200;
    public ArrayList<String[]> graphStats = new ArrayList<String[]>();  
    public int nbToons = 0;
    public int total = 0;
    /**
     * Picks the server query, the label format and the click filters; the show* handlers set it
     * before calling showGraph.
     */
    public String style = "factions"; //factions, realms or guilds
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
		app = (App) getApplicationContext();
		
	    // requestWindowFeature has to run before setContentView, which follows.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.graphs);

        LinearLayout layout = findViewById(R.id.adview);
 		
		//font
        TextView vname = findViewById(R.id.name);
        vname.setTypeface(app.font);
        TextView vshad = findViewById(R.id.shadow);
        vshad.setTypeface(app.font);
        
   	    showGraph();
	}
	
	public void showGraph(){
		// Code 1 shows the network-wait text and spinner; each call starts a new task.
		displayMsg("Loading", 1);
   	    new getGraphStats().execute();
	}
	
	public void tryAgain(View v){
		showGraph();
	}
	
	public void showFactions(View v){
		style = "factions";
		showGraph();	
	}
	public void showRealms(View v){
		style = "realms";
		showGraph();	
	}
	public void showGuilds(View v){
		style = "guilds";
		showGraph();	
	}
	
	/**
	 * The status goes into both the title and its shadow copy. Codes 0 and 1 show a progress
	 * message with a spinning image; 2, 3 and any other code show the error icon and the retry
	 * button. For example, "No Match" with code 5 falls to the default text.
	 */
	public void displayMsg(String status, int err_code) {
		TextView msgtxt = findViewById(R.id.loadingText);
		((TextView)findViewById(R.id.name)).setText(status);
		((TextView)findViewById(R.id.shadow)).setText(status);
		String str = ""; 
		boolean error = false;
		
		switch(err_code)
    	{
    	case 0:
    		str = "<br/>This shouldn't take too long...<br/><br/>We are simply fetching the data from the database located on this phone.<br/><br/>There will be no internet connection at this stage.";
    		break;
    	case 1:
    		str = "<br/>This shouldn't take too long...<br/><br/>We are, however, connecting to the WoW Toon Wars database servers to gather some information, so we are obviously subject to fluctuations in internet bandwitdh and connectivity.<br/><br/>If (for whatever reason) it fails, please try again!";
    		break;
    	case 2:
    		error = true;
    		str = "<br/>There seems to be a problem, we can't reach the WoW Toon Wars database.<br/><br/>Can you check your internet connection?";
    		break;
    	case 3:
    		error = true;
    		str = "<br/>There was a problem, we didn't receive any response from the server.<br/>This seems to happen sometimes, sorry for the inconvenience.";
    		break;
    	default:
    		error = true;
    		str = "<br/>There seems to be a problem, but we're not too sure what it's about. <br/>Sorry for the inconvenience.";
    		break;
    	}
		msgtxt.setText(Html.fromHtml(str));
        if (error){
            ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.error_avatar_icon);
            ((ImageView) findViewById(R.id.loadingImage)).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.loadingImage)).clearAnimation();
            ((Button)findViewById(R.id.loadingButton)).setVisibility(View.VISIBLE);
        } else {
	        ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.wait_avatar_icon);
            ((ImageView) findViewById(R.id.loadingImage)).setVisibility(View.VISIBLE);
	        ImageView imgL = findViewById(R.id.loadingImage);
	        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_forever);
	        imgL.startAnimation(rotate);
            ((Button)findViewById(R.id.loadingButton)).setVisibility(View.GONE);
	    }
		
	    ((LinearLayout)findViewById(R.id.loading)).setVisibility(View.VISIBLE);
		((LinearLayout)findViewById(R.id.buttons)).setVisibility(View.GONE);
		((ScrollView)findViewById(R.id.scrollV)).setVisibility(View.GONE);
	}
	
	/**
	 * After URL-decoding and splitting on '|', the last two fields become nbToons and total and
	 * the rest is taken in groups of five. For example, "a|3|2|5|1|b|1|4|5|2|12|40" gives two
	 * bars, with nbToons 12 and total 40.
	 */
	public void readGraphStats(String stats) {

		String[] str = new String[0];
	    try {
	    	str = URLDecoder.decode(stats,"utf-8").split("[|]");
	    }catch(Exception e){}
		
	    nbToons = Integer.parseInt(str[str.length - 2]);
	    total = Integer.parseInt(str[str.length - 1]);

	    graphStats.clear();
		//5 fields per bar, the last two values are the totals
		for (int i=0; i < str.length - 2; i+=5){
			graphStats.add(new String[]{str[i],str[i+1],str[i+2],str[i+3],str[i+4]});
		}
		
	}
	
	public void displayGraph()
	{
		((TextView)findViewById(R.id.name)).setText(app.capitalize(style));
		((TextView)findViewById(R.id.shadow)).setText(app.capitalize(style));
	    ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.icon_graphs);
		((ScrollView)findViewById(R.id.scrollV)).scrollTo(0, 0);
		((HorizontalScrollView)findViewById(R.id.scrollH)).scrollTo(0, 0);
		
		RelativeLayout barList = findViewById(R.id.barlist);
		// Clearing first makes a redraw replace the old bars instead of adding to them.
		barList.removeAllViews();
	   		   
		//get max value
		int max = 0;
		for (int i=0; i<graphStats.size(); i++){
			String[] gs = graphStats.get(i);
			// gs[3] is both the printed value and the basis for scaling, so the tallest bar
			// matches the largest gs[3].
			if (Integer.parseInt(gs[3]) > max)
				max = Integer.parseInt(gs[3]);
		}
		
		//set ratio for the max graph height (in dp)
		float ratio = MAX_GRAPH_HEIGHT * app.density / max;

		for (int i=0; i<graphStats.size(); i++){
			// gs[1] > 0 gives a blue top cap and a visible upper segment, otherwise a red cap with
			// no segment. gs[2] > 0 likewise shows the lower segment above a red bottom cap,
			// otherwise a blue cap.
			String[] gs = graphStats.get(i);
			//graph bar
			RelativeLayout bar = (RelativeLayout)getLayoutInflater().inflate(R.layout.graph_bar, null);
			//top
			if (Integer.parseInt(gs[1]) > 0){
				((ImageView)bar.findViewById(R.id.top)).setImageResource(R.drawable.stat_top_blue);	
				((ImageView)bar.findViewById(R.id.midA)).setVisibility(View.VISIBLE);
			}else{
				((ImageView)bar.findViewById(R.id.top)).setImageResource(R.drawable.stat_top_red);
				((ImageView)bar.findViewById(R.id.midA)).setVisibility(View.GONE);
		    }		
			//bottom
			if (Integer.parseInt(gs[2]) > 0){
				((ImageView)bar.findViewById(R.id.midH)).setVisibility(View.VISIBLE);
				((ImageView)bar.findViewById(R.id.bottom)).setImageResource(R.drawable.stat_bottom_red);	
			}else{
				((ImageView)bar.findViewById(R.id.midH)).setVisibility(View.GONE);
				((ImageView)bar.findViewById(R.id.bottom)).setImageResource(R.drawable.stat_bottom_blue);
		    }		
			//value
			((TextView)bar.findViewById(R.id.value)).setText(gs[3]);
			//label
			//also, get realm names 
			if (style.equals("realms")){
				// Realm keys have the form name##zone. getRealm receives (zone, name), and the
				// zone is printed in upper case after it, for example "1. <realm> US".
				String[] realm = gs[0].split("##");
				((Tool_VerticalTextView)bar.findViewById(R.id.label)).setText(gs[4] + ". " + app.getRealm(realm[1], realm[0]) + " " + realm[1].toUpperCase());
			}else{
				((Tool_VerticalTextView)bar.findViewById(R.id.label)).setText(gs[4] + ". " + app.capitalize(gs[0]));
			}
			//clicked id
			bar.setId(i + BAR_ID_OFFSET);
			// onClick reads back the id set just above to find this bar's record.
			bar.setOnClickListener(this);
			//bar height
			RelativeLayout.LayoutParams rlA = (RelativeLayout.LayoutParams)((ImageView)bar.findViewById(R.id.midA)).getLayoutParams();
			// The segment heights in pixels come from the segment values: with ratio 0.8, a value
			// of 250 gives 200 px.
			rlA.height = (int)(Integer.parseInt(gs[1]) * ratio);
			RelativeLayout.LayoutParams rlH = (RelativeLayout.LayoutParams)((ImageView)bar.findViewById(R.id.midH)).getLayoutParams();
			rlH.height = (int)(Integer.parseInt(gs[2]) * ratio);
			//add bar in layout
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// Chaining each bar RIGHT_OF the previous id lays them out left to right; the first
			// bar is only aligned to the top.
			if (i > 0)
				rl.addRule(RelativeLayout.RIGHT_OF, i+BAR_ID_OFFSET-1);
			//leftmargins				
			if (style=="factions"){
				// For factions, 40dp goes before the first bar and 50dp before the third, which
				// sets the two faction bars that onClick treats specially apart from the rest.
				if (i == 0)
					rl.leftMargin = (int)(40 * app.density);
				if (i == 2)
					rl.leftMargin = (int)(50 * app.density);
			}
			
			barList.addView(bar, rl);
		}			
	    
		((LinearLayout)findViewById(R.id.loading)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.buttons)).setVisibility(View.VISIBLE);
		((ScrollView)findViewById(R.id.scrollV)).setVisibility(View.VISIBLE);

	}
	
	/**
	 * Looks up a string resource id by name; Resources.getIdentifier returns 0 when no such string
	 * exists.
	 */
	public int getStringIdentifier(String name) {
        return getResources().getIdentifier(name, "string", getPackageName());
    }
	
	/**
	 * doInBackground does the HTTP read off the UI thread; onPostExecute runs on the UI thread,
	 * where the views are updated.
	 */
	public class getGraphStats extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {		
	
			String str; 
		    try {
		    	String url = "http://graphs.example/getGraphStats.php?style=" + style;
		    	URL obj = new URL(url);
			    BufferedReader in = new BufferedReader(new InputStreamReader(obj.openStream()));
			    // Only the first line is used; an empty body gives null, which onPostExecute
			    // reports as "No response".
			    str = in.readLine();
			    in.close();
		    }catch(Exception e){
		    	// Any failure is rewritten in the server's own ERROR|title|code form, so it shows
		    	// the code 2 message titled "Unreachable".
		    	str = "ERROR|Unreachable|2";
		    }
			return str;
		}
		
		@Override
		protected void onPostExecute(String str) {
			// Only "0" or a line containing '|' counts as an answer; anything else gets the code 3
			// message.
			if (str != null && (str.equals("0") || str.indexOf("|") >= 0)){
				if (str.equals("0")) {
					//if no match received
					Graphs.this.displayMsg("No Match", 5);
					
				} else if (str.substring(0,str.indexOf("|")).equals("ERROR")) {
					//if server replied with an error msg
					String[] err = str.split("[|]");
					// err[1] becomes the title and err[2] picks the message text in displayMsg.
					Graphs.this.displayMsg(err[1], Integer.parseInt(err[2]));
				} else {
					//if no error in server response then execute next task
					Graphs.this.readGraphStats(str);
					// readGraphStats has to fill graphStats before displayGraph reads it.
					Graphs.this.displayGraph();
				}
			}else{
				//if no response, or a line that is no answer
				Graphs.this.displayMsg("No response", 3);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		
		//set Stats filters 
		app.tempFilter = true;
		// Each current filter is copied into prevFilters and blanked, so only the filter set below
		// applies in Stats.
		for (int i=0; i<app.filters.length; i++){
			app.prevFilters[i] = app.filters[i];
			app.filters[i] = "";
		}
		if (style.equals("factions")){
			// The first two faction bars set the faction filter ("Alliance" gives "0", otherwise
			// "1"); any later bar sets filters[1] to its lower-cased label.
			if (v.getId() - BAR_ID_OFFSET < 2){
				if (graphStats.get(v.getId() - BAR_ID_OFFSET)[0].equals("Alliance"))
					app.filters[0] = "0";
				else
					app.filters[0] = "1";
			}else{
				app.filters[1] = graphStats.get(v.getId() - BAR_ID_OFFSET)[0].toLowerCase();
			}
		}
		
		if (style.equals("realms")){
    		String str = graphStats.get(v.getId() - BAR_ID_OFFSET)[0];
    		// The key is split at its last "##": "a##b##eu" gives zone "eu" and realm "a##b".
    		String zone = str.substring(str.lastIndexOf("##")+2);
    		str = str.substring(0, str.lastIndexOf("##"));
    		app.filters[1] = zone;
    		app.filters[2] = str;
    	}
		
		if (style.equals("guilds"))
			app.filters[3] = app.capitalize(graphStats.get(v.getId() - BAR_ID_OFFSET)[0]);
		
		// The stats data is reset and the position moved to ALL before Stats starts, so the new
		// filters apply from the beginning.
		app.statsdb.reset();
		app.moveToStat = App.Stats.ALL.id; // move to the beginning
		
		Intent intent = new Intent(this, Stats.class);
		startActivity(intent);
	}	
}
