/*
 * Shows the help screen fullscreen, with the app font on the title and its shadow, and renders the
 * help text as HTML.
 */
package com.talbenor.wowtoonwars;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class Help extends Activity implements View.OnClickListener {

	private App app;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
		app = (App) getApplicationContext();
		
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.help);
        
		//font
        TextView vname = findViewById(R.id.name);
        vname.setTypeface(app.font);
        TextView vshad = findViewById(R.id.shadow);
        vshad.setTypeface(app.font);
	
        TextView infoText = findViewById(R.id.desc);
        String info = getString(R.string.help);
        // The ##VERSION## placeholder has to be replaced before Html.fromHtml runs, because the
        // result is rendered as HTML.
        info = info.replace("##VERSION##",getString(R.string.version));
        infoText.setText(Html.fromHtml(info));
        
	}
	
	
	/**
	 * Returns 0 when no string resource has that name.
	 */
	public int getStringIdentifier(String name) {
        return getResources().getIdentifier(name, "string", getPackageName());
    }

    @Override
	public void onClick(View v) {
    }	
    
}
