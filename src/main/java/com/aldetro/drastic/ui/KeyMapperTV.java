/*
 * Lets the user bind physical controller or keyboard keys to the emulator's DS buttons on a
 * TV-style list screen. onCreate picks a range of key-map indices, and buildKeyItems turns them
 * into KeyMapEntry rows read from EmulatorSettings.keyMap, which KeyMapAdapter shows. Clicking a
 * row arms waitingForKey and records pendingPosition and pendingKeyIndex. onKeyDown then takes the
 * next accepted press: a key already bound to another index is rejected, and any other key is
 * written through EmulatorSettings.setKeyMapping and shown as its key code. finishWithResult
 * closes the screen, returning the last input device name when a mapping was stored.
 */
package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.drastic.R;

import java.util.ArrayList;
import java.util.List;

import app.device.EmulatorSettings;
import app.overlay.KeyMapper;
import app.overlay.VirtualController;
import font.IntegerCache;
import font.ViewFonts;

public class KeyMapperTV extends Activity implements View.OnClickListener {	

	// ----------------------------------------------------------------------------------------------------------------------------------------------

	// Settings values
	private int keyBase;
	/**
	 * Exclusive upper bound of the key-map index range listed; firstKey is the inclusive lower
	 * bound, copied from keyBase in onCreate.
	 */
	private int lastKey;
	private int firstKey;

	private TextView titleView;
	private String titleText;
	private ListView keyListView;

	// Android Key-Device map
	private IntegerCache keymapStore;

	// Set when the extended key set is shown
	private boolean extendedKeys;
	/**
	 * Name of the device that sent the latest press passing the source filter while waiting; stays
	 * null if no such event carried a device.
	 */
	private String deviceName;

	/**
	 * Shared KeyMapper whose translate result is what dispatchKeyEvent forwards; a null
	 * translation drops the event.
	 */
	private KeyMapper keyEventFilter;
	/**
	 * Set by a row click and cleared once a key is mapped or rejected; decides whether onKeyDown
	 * treats a press as navigation or as the new binding.
	 */
	private boolean waitingForKey;
	/**
	 * Becomes true after the first successful setKeyMapping and makes finishWithResult attach
	 * DEVICENAME to the result.
	 */
	private boolean mappingChanged;
	/**
	 * List row and key-map index of the row awaiting a key; both are set together in onItemClick
	 * and read in onKeyDown.
	 */
	private int pendingPosition;
	private int pendingKeyIndex;
	
	// ----------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window will FillScreen
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		setTheme(R.style.AppTvTheme);
		setContentView(R.layout.keymapper_tv);

		ViewGroup root = (ViewGroup)findViewById(R.id.keymapper_tv_root);
		ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), root);

		LinearLayout backButton = (LinearLayout)findViewById(R.id.btn_back_keymapper_tv);
		backButton.setOnClickListener(this);
		
		// Process any extra bundle info
		Intent intent = getIntent();
		// INPUTTYPEEXT chooses between the normal and the extended index range below.
		extendedKeys = intent.getExtras().getBoolean("INPUTTYPEEXT", false);
		
		// Prepare the keymapping store
		keymapStore = new IntegerCache();
		keymapStore.clear();
		
		// Configure which keys we should show
		keyBase = 0;
		// Normal mode lists indices 0 to 15, and extended mode lists 16 to 28. buildKeyItems skips
		// indices whose button has no name, so there can be fewer rows.
		lastKey = 16;
		if (extendedKeys) {
			// Extended mode - show the extra keys
			keyBase = 16;
			lastKey = 29;
			titleText = getResources().getString(R.string.str_set_keymap_extra);
		} else {
			titleText = getResources().getString(R.string.str_set_keymap);
		}
		
		// Must be set before buildKeyItems runs when the adapter is created below, because it
		// reads firstKey and lastKey.
		firstKey = keyBase;

		waitingForKey = false;
		mappingChanged = false;
		deviceName = null;
		
		titleView = (TextView)findViewById(R.id.title_keymapper_tv);
		titleView.setText(titleText);

		// Get the ListView
		keyListView = (ListView)findViewById(R.id.keymapper_tv_list);
		KeyMapAdapter keyMapAdapter = new KeyMapAdapter(this.getApplicationContext(), buildKeyItems());
		keyListView.setAdapter(keyMapAdapter);
		// A click only arms mapping: the row shows the waiting text, its old label is kept in
		// previousLabel, and onKeyDown handles the next key press.
		keyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				KeyMapAdapter keyMapAdapter = (KeyMapAdapter)parent.getAdapter();

				pendingPosition = position;
				// An out-of-range position gives -1 here.
				pendingKeyIndex = keyMapAdapter.getKeyIndexAt(position);
				keyMapAdapter.setPendingLabel(position, getResources().getString(R.string.str_set_keyinput_wait));
				keyMapAdapter.notifyDataSetChanged();
				waitingForKey = true;
			}
		});
		
		keyEventFilter = KeyMapper.getInstance();
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------

	private List<KeyMapEntry> buildKeyItems() {
		// Builds one row for each index in [firstKey, lastKey) that has a button name. A
		// non-negative keyMap value is shown as the decimal key code. A negative value, a null
		// keyMap or an index past its end shows the unmapped string. For example, keyMap[3] = 96
		// gives the label "96".
		List<KeyMapEntry> keyMapItems = new ArrayList<KeyMapEntry>();

		int[] keyMap = EmulatorSettings.keyMap;
		String buttonName;
		
		for (int i = firstKey; i < lastKey; i++) {
			buttonName = VirtualController.getButtonName(i);
			if (buttonName != null) {
				KeyMapEntry entry = new KeyMapEntry();
				entry.keyIndex = i;
				entry.buttonName = buttonName;
				entry.mappingLabel = getResources().getString(R.string.str_set_keymapnull);
				if ((keyMap != null) && (keyMap.length > i)) {
					int mapped = keyMap[i];
					if (mapped >= 0)
						entry.mappingLabel = Integer.toString(mapped);
				}
				// previousLabel starts equal to the shown label, so revertMapping always has
				// something to restore.
				entry.previousLabel = entry.mappingLabel;
				keyMapItems.add(entry);
			}
		}

		return keyMapItems;
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
    	// keyCode comes from the raw event, but the action and the forwarded event come from the
    	// translated one. While waiting for a key, a d-pad up or down press goes straight to
    	// onKeyDown so it can become a binding instead of moving the list selection. Everything
    	// else goes through normal dispatch, which still reaches onKeyDown for other presses. When
    	// translate returns null, the event is reported as consumed and nothing else sees it.
    	final int keyCode = event.getKeyCode();
    	// Two-way interception of joystick to move and select (during mapping)
    	KeyEvent result = keyEventFilter.translate(event);
		boolean consumed = true;
    	if (result != null)
   			if (waitingForKey && (result.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == KeyEvent.KEYCODE_DPAD_UP)))
   				consumed = onKeyDown(keyCode, result);
			else
				consumed = super.dispatchKeyEvent(result);
    	return consumed;
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View view) {
		// Only the on-screen back control is handled; it closes through the same path as the Back
		// and B keys.
		int id = view.getId();
		switch (id) {
		case R.id.btn_back_keymapper_tv:
			finishWithResult();
			return;

			}
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------------------------

	@SuppressLint("InlinedApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Auto-repeat events of a held key are swallowed, so one press maps or acts only once.
		if (event.getRepeatCount() > 0)
			return true;

    	KeyMapAdapter keyMapAdapter = (KeyMapAdapter)keyListView.getAdapter();


    	// Outside mapping mode, Back or B closes the screen, and X clears the binding of the
    	// highlighted row both in EmulatorSettings and on screen. Every case then still falls
    	// through to super.onKeyDown.
    	if (!waitingForKey) {
	    	// Possibilities : either, off to another activity or exit, 
	    	// or we remove the mapping for this keyCode and go back to the keymap list
	    	
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_BUTTON_B:	
				// Closing window
				finishWithResult();
				break;
	
			case KeyEvent.KEYCODE_BUTTON_X:
				// Clear the highlighted entry
				KeyMapEntry entry = (KeyMapEntry)keyListView.getSelectedItem();
		
				// getSelectedItem is null when no row is highlighted, and then X does nothing.
				if (entry != null) {
					EmulatorSettings.clearKeyMapping(entry.keyIndex);

					entry.mappingLabel = getResources().getString(R.string.str_set_keymapnull);
					keyMapAdapter.notifyDataSetChanged();
				}
				break;
			}

    		return super.onKeyDown(keyCode, event);
    	}

    	// Only accept input from controllers, d-pads and keyboards
    	if ((event.getSource() & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD | InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_KEYBOARD)) == 0) {
    		// A press from a source outside these classes is consumed without ending the wait, so
    		// the row keeps waiting for a usable key.
    		return true;
    	}

    	InputDevice inputDev = event.getDevice();
    	if (inputDev != null) {
    		// Recorded before the duplicate check, so a rejected press still updates the name
    		// reported on close.
    		deviceName = event.getDevice().getName();
    	}

    	// Check for collisions with other mappings
    	int i = -1;
       	// Searches every other index for the same key code; the row being mapped is skipped, so
       	// re-pressing its current key is allowed. With no match the loop ends at keyMap.length and
       	// i becomes -1, and with a null keyMap i stays -1. Example: keyMap[3] = 96,
       	// pendingKeyIndex = 5, key 96 pressed gives i = 3, and the press is rejected.
       	int[] keyMap = EmulatorSettings.keyMap;
       	if (keyMap != null) {
       		for (i = 0; i < keyMap.length; i++)
       			if ((keyMap[i] == keyCode) && (i != pendingKeyIndex))
       				break;
       		if ((i < 0) || (i >= keyMap.length))
       			i = -1;
		}
		if (i >= 0) {
    		final String mappedName = VirtualController.getButtonName(i);
        	// The duplicate is reported with the other button's name, and the row goes back to its
        	// label from before the click, leaving EmulatorSettings unchanged.
        	runOnUiThread(new Runnable() {
      			@Override
      			public void run() {
      				String message = getResources().getString(R.string.str_set_keyinput_mapped) + " " + mappedName;
      				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
      			}
        	});
    		// Revert the unmapped name
    		keyMapAdapter.revertMapping(pendingPosition);
    		keyMapAdapter.notifyDataSetChanged();
    		waitingForKey = false;
		} else {
			// The key is stored together with the device name, which may still be null here if no
			// event carried a device.
			EmulatorSettings.setKeyMapping(pendingKeyIndex, keyCode, deviceName);
			// setMapping moves the waiting text into previousLabel and shows the key code.
			keyMapAdapter.setMapping(pendingPosition, keyCode);
    		keyMapAdapter.notifyDataSetChanged();
    		waitingForKey = false;
    		// Report the device name when closing
    		mappingChanged = true;
    		
    		// and move selection down if possible
			if (pendingPosition < keyMapAdapter.getCount() - 1)
				keyListView.setSelection(pendingPosition + 1);
		}

		// Every press that reaches the mapping branch is consumed here, so none gets default
		// handling.
		return true;
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------
	
	// Close the mapper, warning first if no menu button is mapped

	private void finishWithResult() {
		// When keyMap entry 20 is negative, closing waits for the user to acknowledge a
		// non-cancelable notice, and the dialog's button sets the result and finishes. Otherwise
		// both happen at once. Either way the result is RESULT_CANCELED carrying DEVICENAME only
		// when a mapping changed, with a fixed placeholder if no device name was seen. Without a
		// change, no result is set.
		boolean close = true;
		
		// Bring up menukey mapper helper if no menu is selected
		if (EmulatorSettings.keyMap != null) {
			if (EmulatorSettings.keyMap[20] < 0) {
				close = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.str_set_no_menu_mapping)).setCancelable(false).setNeutralButton(getResources().getString(R.string.str_menu_close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						if (mappingChanged) {
							getIntent().putExtra("DEVICENAME", (deviceName != null) ? deviceName : "<unknown device>");
							setResult(Activity.RESULT_CANCELED, getIntent());
						} 

						finish();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

    	if (close) {
			if (mappingChanged) {
				getIntent().putExtra("DEVICENAME", (deviceName != null) ? deviceName : "<unknown device>");
				setResult(Activity.RESULT_CANCELED, getIntent());
			}

			finish();
    	}
	}

	// ==============================================================================================================================================

    private class KeyMapAdapter extends BaseAdapter {

        private LayoutInflater l_Inflater;
        private List<KeyMapEntry> l_items;
        /**
         * Row count fixed when the adapter is built; every position check below compares against
         * it.
         */
        private int i_maxItems;
        
        public KeyMapAdapter(Context context, List<KeyMapEntry> items) {

            l_Inflater = LayoutInflater.from(context);
            l_items = items;
            
            i_maxItems = 0;
            if (l_items != null)
            	i_maxItems = l_items.size();
        }
        
        /**
         * Position-guarded accessors: an out-of-range position returns -1 or leaves rows
         * untouched, so a bad position cannot throw.
         */
        public int getKeyIndexAt(int position) {
        	if ((position < 0) || (position >= i_maxItems)) return -1;
        	return l_items.get(position).keyIndex;
        }
        
        public void revertMapping(int position) {
        	if ((position < 0) || (position >= i_maxItems)) return;
        	KeyMapEntry entry = l_items.get(position);
        	entry.mappingLabel = entry.previousLabel;
        }

        public void setMapping(int position, int keyCode) {
        	if ((position < 0) || (position >= i_maxItems)) return;
        	KeyMapEntry entry = l_items.get(position);
        	// previousLabel receives the label shown at this moment, which during mapping is the
        	// waiting text. A negative key code shows the unmapped string.
        	entry.previousLabel = entry.mappingLabel;
        	entry.mappingLabel = (keyCode >= 0) ? Integer.toString(keyCode) : getResources().getString(R.string.str_set_keymapnull);
        }

        public void setPendingLabel(int position, String label) {
        	if ((position < 0) || (position >= i_maxItems)) return;
        	KeyMapEntry entry = l_items.get(position);
        	entry.previousLabel= entry.mappingLabel;
        	entry.mappingLabel = label;
        }

        //The number of items in the list is determined by the number of keys in our establish set
        public int getCount() {
            return i_maxItems;
        }

        // The item mapped to the given position in the list 
        public Object getItem(int position) {
            return l_items.get(position);
        }

        // Since the data comes from an array, just returning the index is sufficient to get at the data
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows reuse convertView and its ViewHolder to avoid repeated findViewById calls; any
         * failure while filling a row leaves the reused texts as they were.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
                
        	ViewHolder holder;
        	
        	if (convertView == null) {
        		convertView = l_Inflater.inflate(R.layout.keymapper_tv_view, null);
        		holder = new ViewHolder();

        		holder.dsButtonView = (TextView)convertView.findViewById(R.id.text_ds_button);
        		holder.mappingView = (TextView)convertView.findViewById(R.id.text_device_mapping);

        		convertView.setTag(holder);
        	} else {
        		holder = (ViewHolder)convertView.getTag();
        	}
             
            try {
            	KeyMapEntry entry = l_items.get(position);
            	holder.dsButtonView.setText(entry.buttonName);
            	holder.mappingView.setText(entry.mappingLabel);
        	} catch (Exception ex) {
        	    // Do nothing
        	}

            return convertView;
        }
       
        class ViewHolder {
            TextView dsButtonView;
            TextView mappingView;
        }
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    
	// One row of the list: a DS button and its current mapping
    
    private class KeyMapEntry {
    	int keyIndex;           // Index into the key map
    	public String buttonName;
    	/**
    	 * Text of the mapping column: a key code, the unmapped string or the waiting text.
    	 */
    	public String mappingLabel;
    	/**
    	 * Label to restore when a pending mapping is rejected.
    	 */
    	public String previousLabel;
    }

}
