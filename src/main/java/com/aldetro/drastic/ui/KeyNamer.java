/*
 * Lets the user type or pick a device name and hands it back to the caller. onCreate chooses a TV
 * or normal layout and binds the text field and OK button. populateDeviceList then fills a list
 * with the names of paired Bluetooth devices, and tapping a name copies it into the text field. On
 * Android 12 and later the list needs BLUETOOTH_CONNECT: populateDeviceList requests it, after a
 * rationale dialog when the system asks for one, and returns, and onRequestPermissionsResult runs
 * it again once the permission is granted. OK returns the field's text as DEVICENAME.
 */
package com.aldetro.drastic.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldetro.drastic.R;

import java.util.ArrayList;
import java.util.Set;

import font.ViewFonts;

public class KeyNamer extends Activity implements View.OnClickListener {
	
	/**
	 * Shared between the device list's click listener, which fills it, and onClick, which reads it
	 * for the result.
	 */
	private EditText nameField;

	// ----------------------------------------------------------------------------------------------------------------------------------------------
	// Fill the list with the names of paired Bluetooth devices
	@SuppressLint("MissingPermission")
	private void populateDeviceList() {
		// Request code 1 is the one onRequestPermissionsResult checks. Both request paths return
		// without building the list, so it stays empty until the permission result arrives.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				// Identify this component as wanting the feature(s)
				String[] permissions = new String[] { Manifest.permission.BLUETOOTH_CONNECT };
           		// The rationale dialog has only an OK button and cannot be cancelled, so from here
           		// the request is repeated only through that button.
           		if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
			        builder.setMessage("DraStic can use the bluetooth permission to list known device names").setCancelable(false).
            			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int id) {
            					requestBluetoothPermission(permissions, dialog, id);
            				}
            			});
					AlertDialog alert = builder.create();
					alert.show();
					return;
		        }

				requestPermissions(permissions, 1);
				return;
		    }
		}
		
		ArrayList<String> names = new ArrayList<String>();
		
		BluetoothAdapter bluetoothAdapter = null;
		// From Android 12 the adapter is taken from BluetoothManager; earlier versions use the
		// static default adapter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			BluetoothManager manager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = manager.getAdapter();
		} else
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		ListView list = (ListView)findViewById(R.id.devicepicker);
        // Names are listed in the set's iteration order. A device without Bluetooth has no adapter
        // and lists no names.
        Set<BluetoothDevice> devices = bluetoothAdapter != null ? bluetoothAdapter.getBondedDevices() : null;
        if (devices != null) {
        	for (BluetoothDevice device : devices)
        		names.add(device.getName());
        }
        
        // Names go in as an Object array, and getView casts each one back to String.
        DeviceNameAdapter adapter = new DeviceNameAdapter(this, names.toArray());
        list.setAdapter(adapter);
		// getItemAtPosition returns the adapter's array element, the same string shown in the row.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = (String)parent.getItemAtPosition(position);
				nameField.setText(item);
			}
		});
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------

	private void requestBluetoothPermission(String[] permissions, DialogInterface dialog, int id) {
		// Try again
		requestPermissions(permissions, 1);   
	}

	/**
	 * Button handler for the denial notice; AlertDialog buttons dismiss the dialog by default, so
	 * nothing more is needed.
	 */
	private static void ignoreClick(DialogInterface dialog, int id) {
		return;
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View view) {
		// OK puts the field text, possibly empty, into the launching intent as DEVICENAME and
		// returns that intent with RESULT_CANCELED.
		int id = view.getId();
		switch (id) {
		case R.id.btn_inputname_ok:
			getIntent().putExtra("DEVICENAME", nameField.getText().toString());
			setResult(Activity.RESULT_CANCELED, getIntent());
			finish();
			break;
		}
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Window will FillScreen
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        
		// ControllerUtil.isTv decides both the theme and the layout, and both layouts must provide
		// the ids looked up below.
		boolean tvMode = ControllerUtil.isTv(this);
		if (tvMode)
			setTheme(R.style.AppTvTheme);
		setContentView((tvMode) ? R.layout.keynamer_tv : R.layout.keynamer);
			
		ViewGroup root = (ViewGroup)findViewById(R.id.keynamer_root);
		ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), root);

		nameField = (EditText)findViewById(R.id.devicename);
		
	    Button ok = (Button)findViewById(R.id.btn_inputname_ok);
	    ok.setOnClickListener(this);

		// Must follow the nameField lookup, since the item listener writes into it.
		populateDeviceList();
	}

	// --------------------------------------------------------------------------

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 1 is handled. A grant rebuilds the list. Anything else, including an
		// empty grantResults from an interrupted request, shows a notice, and the list stays
		// empty.
		if (requestCode == 1) {
			if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				populateDeviceList();
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Bluetooth device names will not be available").setCancelable(false).
            		setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int id) {
            				ignoreClick(dialog, id);
            			}
            		});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	// ==============================================================================================================================================

    private final class DeviceNameAdapter extends BaseAdapter {
        
        private LayoutInflater l_Inflater;
        private Object[] l_items;
        
        /**
         * Kept only to look up the typeface in getView.
         */
        private Context context;
        private int i_maxItems;
        
        final class ViewHolder {
            TextView deviceTextView;
        }

        /**
         * items may be null, which gives an empty list.
         */
        public DeviceNameAdapter(Context context, Object[] items) {
        	
        	this.context = context;
        	
            i_maxItems = 0;
        	this.l_items = items;
            if (items != null)
            	i_maxItems = items.length;

            l_Inflater = LayoutInflater.from(context);
        }
        
        // The number of items in the list is the number of device names
        public int getCount() {
            return i_maxItems;
        }

        // The item mapped to the given position in the list 
        public Object getItem(int position) {
            return l_items[position];
        }

        // Since the data comes from an array, just returning the index is sufficient to get at the data
        public long getItemId(int position) {
            return position;
        }

        // Show the list 
        public View getView(int position, View convertView, ViewGroup parent) {
                
            ViewHolder holder;
            
        	if (convertView == null) {
        		convertView = l_Inflater.inflate(R.layout.device_item, null);
        		holder = new ViewHolder();
        		holder.deviceTextView = (TextView)convertView.findViewById(R.id.devicetext);
        		convertView.setTag(holder);
        	} else {
        		holder = (ViewHolder)convertView.getTag();
        	}
            
            // A position past the array shows an empty row rather than throwing.
            if (l_items != null && l_items.length > position)
                holder.deviceTextView.setText((String)l_items[position]);
            else
                holder.deviceTextView.setText("");
            
            // The default typeface is applied again on every bind, including reused rows.
            holder.deviceTextView.setTypeface(ViewFonts.getDefaultTypeface(context));

            return convertView;
        }        
    }
}
