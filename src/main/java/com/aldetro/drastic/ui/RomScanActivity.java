/*
 * Full-screen busy screen: onCreate loads the busy layout, sets its message to the ROM-scan text
 * in the default typeface, and calls prepareScan once the view exists.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.aldetro.drastic.R;

import font.ViewFonts;

public class RomScanActivity extends Activity {

	// ----------------------------------------------------------------------------------------------------------------------------------------------

    private void prepareScan() {
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Window will FillScreen
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		// SaveActivity uses the same busy_activity layout with a different message, so both rely
		// on the tw_busymsg id.
		setContentView(R.layout.busy_activity);

		((TextView)findViewById(R.id.tw_busymsg)).setTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()));
		((TextView)findViewById(R.id.tw_busymsg)).setText(getResources().getString(R.string.str_menu_romscan));
        prepareScan();
    }
}
