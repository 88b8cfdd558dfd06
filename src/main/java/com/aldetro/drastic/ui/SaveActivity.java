/*
 * Full-screen busy screen shown while the native side saves. It shows the saving message and
 * starts a background thread that polls DraSticJNI.isSaving every 50 ms and finishes the activity
 * once that returns false.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.R;

import font.ViewFonts;

public class SaveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Window will FillScreen
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.busy_activity);

		((TextView)findViewById(R.id.tw_busymsg)).setTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()));
        ((TextView)findViewById(R.id.tw_busymsg)).setText(getResources().getString(R.string.str_menu_saving_busy));
        
        // Launch thread that waits until saving is done, then finish
		new Thread(new Runnable() {
				public void run() {
					// An interrupt only cuts one sleep short, and polling continues until saving
					// ends. If saving has already ended, finish runs at once.
					while (DraSticJNI.isSaving())
						try {
							Thread.sleep(50);
						} catch(InterruptedException e) {
						}
				
					finish();
				}
		}).start();
    }
}
