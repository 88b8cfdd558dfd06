/*
 * Shows a read-only list of device and mapping pairs from a string-array resource whose id and
 * title come in the MAPPINGID and MAPPINGNAME extras. When ControllerManager is available and
 * AdGate.initialize returns true, the activity registers as the gamepad listener and turns
 * controller input into key events for list navigation. A becomes Enter and B becomes Back, while
 * d-pad up/down and the vertical stick become up/down presses. The pause, resume and destroy
 * callbacks call the manager before the framework's own handling.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.R;

import controller.AxisEvent;
import controller.ButtonEvent;
import controller.ControllerManager;
import controller.GamepadListener;
import controller.HatEvent;

import font.ViewFonts;

import app.overlay.AdGate;

public class MappingInfo extends Activity implements View.OnClickListener, GamepadListener {

	// Used for d-pad => joystick conversion
	private ControllerManager deviceManager;
	/**
	 * Latch so that a stick held past the threshold gives a single press; it is cleared when the
	 * stick comes back within ±0.5.
	 */
	private boolean axisHeld;
	private ListView infoList;
	/**
	 * Read by MappingAdapter to choose the row layout, so it must be set before the adapter is
	 * created.
	 */
	private boolean tvMode;

    // ==========================================================================================================================================

	// Listeners do most of the work now
	@Override
	public void onButtonEvent(ButtonEvent event) {
		// Any action other than ACTION_DOWN is treated as a release.
		boolean released = (event.getAction() != KeyEvent.ACTION_DOWN);

		// -1 means no key to inject; buttons other than A, B and d-pad up/down leave it unchanged.
		int keyCode = -1;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BUTTON_A:
	  		keyCode = KeyEvent.KEYCODE_ENTER;
	  		break;

	  	// B is dispatched in-process as Back, for both press and release, so the activity's normal
	  	// back handling runs.
	  	case KeyEvent.KEYCODE_BUTTON_B:
	  	// Inject this straight away
	  		dispatchKeyEvent(new KeyEvent((released) ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	  		return;

	  	case KeyEvent.KEYCODE_DPAD_DOWN:
	  		keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
	  		break;

	  	case KeyEvent.KEYCODE_DPAD_UP:
	  		keyCode = KeyEvent.KEYCODE_DPAD_UP;
	  		break;
	  	}

	  	// Only interested in converting to buttons for down clicks
	  	if ((keyCode != -1) && (!released))
	  		try {
	  			// sendKeyDownUpSync blocks until the event is handled and may not be called on the
	  			// main thread, so each press gets its own thread. The injected down and up events
	  			// reach the focused window as ordinary key events.
	  			final int key = keyCode;
	  			new Thread() {
	  				public void run() {
	  					Instrumentation inst = new Instrumentation();
	  					inst.sendKeyDownUpSync(key);
	  				}
	  			}.start();
	  		} catch (Exception e){}
	}

	@Override
	public void onHatEvent(HatEvent event) {
		// NOP
	}

 	@Override
	public void onAxisEvent(AxisEvent event) {
 		// Turn the vertical stick axis into single up/down presses
 		int keyCode = -1;
 		// Example: Y = 0.8 injects one down press and sets axisHeld, and later events at 0.9
 		// inject nothing until |Y| falls to 0.5 or below. Going straight from 0.8 to -0.8 injects
 		// nothing either, because only the middle zone clears the latch.
 		float axisY = event.getAxisValue(MotionEvent.AXIS_Y);
 		if (axisY > 0.5f) {
 			if (!axisHeld) {
 				axisHeld = true;
 				keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
	  		} else
 				keyCode = -1;
 		} else if (axisY < -0.5f) {
 			if (!axisHeld) {
 				axisHeld = true;
 				keyCode = KeyEvent.KEYCODE_DPAD_UP;
 			} else
 				keyCode = -1;
 		} else
 			axisHeld= false;

 		if (keyCode != -1)
 			try {
 				final int key = keyCode;
 				new Thread() {
 					public void run() {
 						Instrumentation inst = new Instrumentation();
 						inst.sendKeyDownUpSync(key);
 					}
 				}.start();
 			} catch (Exception e){}
	}

 	// ==========================================================================================================================================

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window will FillScreen
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		tvMode = ControllerUtil.isTv(this);
		if (tvMode)
			setTheme(R.style.AppTvTheme);
		setContentView((tvMode) ? R.layout.mapping_info_tv : R.layout.mapping_info);

		ViewGroup root = (ViewGroup)findViewById(R.id.mapping_info_root);
		ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), root);

		LinearLayout backButton = (LinearLayout)findViewById(R.id.btn_back_mapping_info);
		backButton.setOnClickListener(this);

		// This should exist
    	int mappingId = getIntent().getExtras().getInt("MAPPINGID");
    	String mappingName = getIntent().getExtras().getString("MAPPINGNAME");

		String[] items = getResources().getStringArray(mappingId);

		TextView title = (TextView)findViewById(R.id.title_mapping_info);
		title.setText(mappingName);

		// Get the ListView
		infoList = (ListView)findViewById(R.id.mapping_info_list);
		MappingAdapter mappingAdapter = new MappingAdapter(this.getApplicationContext(), items);
		infoList.setAdapter(mappingAdapter);

		// getInstance may return null, and then no listener is set and none of the lifecycle calls
		// to the manager below happen.
		deviceManager = ControllerManager.getInstance(getApplicationContext());
		// The listener is registered only when AdGate.initialize returns true; otherwise the
		// screen uses ordinary key events.
		if (deviceManager != null)
			if (AdGate.initialize(deviceManager, getApplicationContext()))
    			deviceManager.setListener(this, new Handler());
		axisHeld = false;
    }

    // ==========================================================================================================================================

    private class MappingAdapter extends BaseAdapter {

        private LayoutInflater l_Inflater;
        private String[] l_items;
        private int i_maxItems;

        public MappingAdapter(Context context, String[] items) {

            l_Inflater = LayoutInflater.from(context);
            l_items = items;

            i_maxItems = 0;
            if (l_items != null)
            	i_maxItems = l_items.length;
        }

        public int getCount() {
            return i_maxItems;
        }

        public Object getItem(int position) {
            return l_items[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are reused through ViewHolder, and the layout choice reads tvMode from the
         * enclosing activity.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
        		convertView = (tvMode) ? l_Inflater.inflate(R.layout.mapping_info_view_tv, null) : l_Inflater.inflate(R.layout.mapping_info_view, null);
        		holder = new ViewHolder();

            	holder.deviceView = (TextView)convertView.findViewById(R.id.text_device);
            	holder.mappingView = (TextView)convertView.findViewById(R.id.text_mapping);

            	convertView.setTag(holder);
            } else {
            	holder = (ViewHolder)convertView.getTag();
            }

            try {
            	String item = l_items[position];
        		// Text after a second ';' is dropped. An item with no ';' throws on parts[1], which
        		// is swallowed, and the mapping view keeps its old text.
        		String[] parts = item.split(";");
        		holder.deviceView.setText(parts[0]);
            	holder.mappingView.setText(parts[1]);
        	} catch (Exception ex) {
        	}

            return convertView;
        }

        class ViewHolder {
            TextView deviceView;
            TextView mappingView;
        }
    }

    // ==========================================================================================================================================

	@Override
	public void onPause() {
		// The manager is paused before, and resumed before, the framework callbacks run.
		if (deviceManager != null)
			deviceManager.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		if (deviceManager != null)
			deviceManager.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (deviceManager != null)
			deviceManager.exit();
		super.onDestroy();
	}

	// ==========================================================================================================================================

	@Override
	public void onClick(View view) {
		// The on-screen back control just finishes; this screen returns no result.
		int id = view.getId();
		switch (id) {
		case R.id.btn_back_mapping_info:
			finish();
			return;
		}
	}
}
