/*
 * Builds a list of cheat rows by asking the native core for each cheat's name and state, and
 * rebuilds it after every tap so the rows show the core's current state. A tap only flips the
 * state in the core; the screen records that something changed and asks the core to apply the
 * cheats in onDestroy.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.R;

import java.util.ArrayList;

import font.ViewFonts;

import app.device.EmulatorSettings;

/**
 * Lists the cheats the native core read for the running game from the user's cheat file
 * (usrcheat.dat); tapping a row switches that cheat on or off in the core.
 */
public class Cheats extends Activity implements OnClickListener
{
	/**
	 * Set by any tap; onDestroy calls updateCheats only when it is true.
	 */
	private boolean cheatsChanged;
	private boolean tvMode;
	private ListView listView;

	/**
	 * An exception, including a null array, gives an empty name rather than dropping the row.
	 */
	private final String getCheatName(int id)
	{
		try
		{
			return new String( DraSticJNI.getCheatName( id ) );
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	/** The cheat's id is its index in the core, from 0 to getCheatCount() - 1. */
	private final ArrayList<CheatsCustom.CheatItem> loadCheats()
	{
		int cheatcount = DraSticJNI.getCheatCount();
		ArrayList<CheatsCustom.CheatItem> cheats = new ArrayList<CheatsCustom.CheatItem>();

		for (int i=0; i<cheatcount; i++)
		{
			CheatsCustom.CheatItem cheatitem = new CheatsCustom.CheatItem();
			cheatitem.id = i;
			// The state and the name are read once here; the rows do not read the core again until
			// the list is rebuilt.
			cheatitem.enabled = DraSticJNI.getCheatEnabled(i);
			cheatitem.name = getCheatName(i);
			cheats.add(cheatitem);
		}
		return cheats;
	}

	private void refreshCheatList()
	{
		// A new adapter is made each time rather than notifying the old one, because the rows hold
		// copies of the core's state that loadCheats must read afresh.
		listView.setAdapter(new CheatsCustom.CheatAdapter(this, listView, loadCheats(), tvMode));
	}

	public void onClick(View view)
	{
		if (view.getId() == R.id.btn_cheats_back)
		{
			finish();
		}
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

		// Recreated from saved state before the settings are loaded: close with 4113, as the
		// other menu screens do.
		if (!EmulatorSettings.settingsLoaded && savedInstanceState != null)
		{
			setResult( 4113 );
			finish();
			return;
		}

		// The theme is chosen before setContentView, since views inflated earlier keep the old
		// theme.
		tvMode = ControllerUtil.isTv(this);
		if (tvMode)
		{
			this.setTheme(R.style.AppTvTheme);
		}
		setContentView(R.layout.cheats);

		ViewGroup viewGroup = (ViewGroup)findViewById(R.id.cheats_root);
		ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(this.getApplicationContext()), viewGroup);

		cheatsChanged = false;

		listView = (ListView) findViewById( R.id.cheatpicker );
		refreshCheatList();
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				CheatsCustom.CheatItem listitem = (CheatsCustom.CheatItem) parent.getAdapter().getItem(position);
				// Flips the state that was read when the list was built, then refreshes so the
				// next tap sees the new state; for example, a row loaded as enabled is switched
				// off.
				DraSticJNI.setCheatEnabled(listitem.id, !listitem.enabled);
				cheatsChanged = true;
				refreshCheatList();
			}
		});

		((LinearLayout) findViewById(R.id.btn_cheats_back)).setOnClickListener(this);
	}

	public void onDestroy()
	{
		// The core applies the switched cheats once the screen closes.
		if (cheatsChanged)
		{
			DraSticJNI.updateCheats( true );
		}
		super.onDestroy();
	}
}
