/*
 * Shows a full-screen help text chosen by the launching intent and closes on a tap on the help box
 * or on any key press. The CONTEXTHELPID extra holds a string resource id, so each caller picks
 * its own text with the same layout.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.aldetro.drastic.R;

import font.ViewFonts;

public class ContextHelp extends Activity implements View.OnClickListener
{
	@Override
	public void onClick(View v)
	{
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate( savedInstanceState );
	    
	    final Window wnd = this.getWindow();
	    wnd.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    		      WindowManager.LayoutParams.FLAG_FULLSCREEN );

	    setContentView(R.layout.context_help);
	    
	    // Typefacing
	    ((TextView)findViewById(R.id.ui_helphint)).setTypeface( ViewFonts.getDefaultTypeface( this.getApplicationContext() ) );
	    TextView helptext = (TextView)findViewById(R.id.ui_helpbox);
	    helptext.setTypeface( ViewFonts.getDefaultTypeface( this.getApplicationContext() ) );
	    
	    // Support for multiple contexts, dependant on the extra information
	    Bundle extra = getIntent().getExtras();
	    // The intent must carry CONTEXTHELPID as a string resource id; that id selects the text
	    // shown.
	    int contextId = extra.getInt("CONTEXTHELPID");
	    
	    String text = getResources().getString( contextId );
	    helptext.setText(text);
	    
	    // Close on tap
	    findViewById(R.id.help_box).setOnClickListener( this );
	}
	
	/**
	 * Any key closes the help, including back, and returns true so the key goes no further.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		finish();
		return true;
	}
		
}
