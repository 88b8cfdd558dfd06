package com.aldetro.drastic.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.R;

import java.util.ArrayList;
import java.util.List;

import font.ViewFonts;

import app.device.EmulatorSettings;

/**
 * Lists the cheats the native core read for the running game from the user's cheat file
 * (usrcheat.dat); tapping a row switches that cheat on or off in the core.
 */
public class Cheats extends Activity implements OnClickListener
{
	/**
	 * Adapter over a snapshot of cheat entries; any change means building a new adapter.
	 */
	private final class CheatAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private List<CheatItem> cheats;
		private Context context;

		public CheatAdapter(Context context, List<CheatItem> cheats)
		{
			super();
			inflater = LayoutInflater.from(context);
			this.cheats = cheats;
			this.context = context;
		}

		public int getCount()
		{
			return cheats.size();
		}

		public Object getItem(int position)
		{
			return cheats.get( position );
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;

			if ( convertView == null )
			{
				if (tvMode)
				  convertView = inflater.inflate( R.layout.cheat_custom_item_tv, null);
				else
				  convertView = inflater.inflate( R.layout.cheat_custom_item, null);
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) convertView.findViewById(R.id.tw_cheatname);
				viewHolder.name.setTypeface( ViewFonts.getDefaultTypeface( context ) );
				viewHolder.enabledIcon = (ImageView) convertView.findViewById(R.id.iv_cheatenabled);
				convertView.setTag( viewHolder );
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.name.setText( cheats.get( position ).name );
			int resId = cheats.get( position ).enabled ? R.drawable.cheat_1 : R.drawable.cheat_0;
			viewHolder.enabledIcon.setBackgroundResource( resId );
			return convertView;
		}

		private class ViewHolder
		{
			public TextView name;
			public ImageView enabledIcon;
		}
	}

	/**
	 * id is the cheat's index in the core, from 0 to getCheatCount() - 1.
	 */
	private class CheatItem
	{
		String name;
		boolean enabled;
		int id;
	}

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

	private final ArrayList<CheatItem> loadCheats()
	{
		int cheatcount = DraSticJNI.getCheatCount();
		ArrayList<CheatItem> cheats = new ArrayList<CheatItem>();

		for (int i=0; i<cheatcount; i++)
		{
			CheatItem cheatitem = new CheatItem();
			cheatitem.id = i;
			cheatitem.enabled = DraSticJNI.getCheatEnabled(i);
			cheatitem.name = getCheatName(i);
			cheats.add(cheatitem);
		}
		return cheats;
	}

	private void refreshCheatList()
	{
		listView.setAdapter(new CheatAdapter(this, loadCheats()));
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
				CheatItem listitem = (CheatItem) parent.getAdapter().getItem(position);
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
