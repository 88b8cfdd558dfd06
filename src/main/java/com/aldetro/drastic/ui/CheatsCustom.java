/*
 * Shows the custom cheats kept by the native layer as a list, toggles one on tap and opens
 * CheatEditor on long press or from the TV-mode menu. The list is read through DraSticJNI into
 * CheatItem snapshots, and each change rebuilds it with a new CheatAdapter. Gamepad buttons and
 * stick tilts become synthetic key presses sent on background threads, so the ListView moves focus
 * as it would for a keyboard. Any list change sets cheatsChanged, and onDestroy then calls
 * updateCheats(true) once.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.R;

import controller.AxisEvent;
import controller.ButtonEvent;
import controller.ControllerManager;
import controller.GamepadListener;
import controller.HatEvent;

import java.util.ArrayList;
import java.util.List;

import font.ViewFonts;

import app.overlay.AdGate;
import app.overlay.KeyMapper;

import app.device.EmulatorSettings;

public class CheatsCustom extends Activity implements OnClickListener, GamepadListener 
{
	static final class CheatAdapter extends BaseAdapter 
	{
		/**
		 * Picks which row layout getView inflates: the TV layout or the touch layout.
		 */
		private final boolean tvMode;
		private LayoutInflater inflater;
		private List<CheatItem> cheats; 
		private Context context;
		private ListView listView;
		// Selected (highlighted) row in TV mode, -1 if none
		private int selectedPosition;
		
		
		public CheatAdapter(Context context, ListView listView, List<CheatItem> cheats, boolean tvMode) 
		{
			super();
			this.tvMode = tvMode;
			inflater = LayoutInflater.from(context);
			this.cheats = cheats;
			this.listView = listView;
			this.context = context;
			this.selectedPosition = -1;
		}
		
		/**
		 * Returns the row last reported by onItemSelected, or null if nothing has been highlighted
		 * since this adapter was built; onKeyDown uses the null case to shorten the TV menu.
		 */
		public Object getSelectedItem()
		{
			if (this.selectedPosition >= 0)
				return this.getItem( selectedPosition );
			else 
				return null;
		}		
		
		public void setSelectedPosition( int position )
		{
			this.selectedPosition = position;
		}
		
		/**
		 * A null list counts as empty, so the ListView shows no rows.
		 */
		public int getCount() 
		{
			int count = 0;
			if ( cheats == null )
				count = 0;
			else
				count = cheats.size();
			return count;
		}
	
		public Object getItem(int position) 
		{
			if ( cheats == null )
				return null;
			else
				return cheats.get( position );
		}
	
		/**
		 * The row id is the position, which holds because the adapter is replaced on each refresh
		 * rather than updated.
		 */
		public long getItemId(int position) 
		{
			return position;
		}
	
		/**
		 * Recycles rows: the layout is inflated and its child views cached in a ViewHolder tag
		 * only when convertView is null. Name and icon are bound on every call, because a recycled
		 * row may still show another cheat.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
	    	ViewHolder viewHolder = null;
	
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
	    	// An enabled cheat shows cheat_1 and a disabled one shows cheat_0.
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
	 * A snapshot of one native cheat; id is its index in the native list and is the value passed
	 * to the JNI calls and to CheatEditor.
	 */
	static class CheatItem 
	{ 
		String name; 
		boolean enabled;
		int id;
	}

	private ControllerManager cmgr;
	private KeyMapper mapper;
	private boolean cheatsChanged;
	private boolean tvMode;
	private ListView listView;
    /**
     * True after a stick tilt has sent one key, and stays true until the stick returns to the
     * centre band, so holding a tilt gives a single key press.
     */
    private boolean axisLatched;	
	
	
	/**
	 * Turns off each enabled cheat by index and refreshes only when at least one changed, so
	 * pressing it with nothing enabled does not set cheatsChanged.
	 */
	private void disableAllCheats()
	{
		int cheatcount = DraSticJNI.getCustomCheatCount();
		int changedcount = 0;
		for (int i=0; i<cheatcount; i++)
		{
			if (DraSticJNI.getCustomCheatEnabled(i))
		    {
                DraSticJNI.setCustomCheatEnabled(i, false);
                changedcount = changedcount + 1;
		    }
		}
		if (changedcount>0)
			refreshCheatList();
	}
	
    /**
     * The native bytes are decoded with the platform default charset; any exception, such as a
     * null array, gives an empty name instead of failing the whole list.
     */
    private final String getCheatName(int id)
    {
    	try
    	{
          byte array[] = DraSticJNI.getCustomCheatName( id );
          return new String( array );
    	}
    	catch (Exception ex)
    	{
    		return "";
    	}
    }
	
	/**
	 * Builds the list in native index order, so list position i holds the cheat with id i.
	 */
	private final ArrayList<CheatItem> loadCheats()
	{
	    int cheatcount = DraSticJNI.getCustomCheatCount();
	    ArrayList<CheatItem> cheats = new ArrayList<CheatItem>();
	    CheatItem cheatitem;

        for (int i=0; i<cheatcount; i++)
        {
          cheatitem = new CheatItem();
          cheatitem.id = i;
          cheatitem.enabled = DraSticJNI.getCustomCheatEnabled(i);
          cheatitem.name = getCheatName(i);
          cheats.add(cheatitem);
        }
        
        return cheats;
	}
	
	/**
	 * A fresh adapter starts with selectedPosition at -1, so every refresh clears the TV-mode
	 * highlight. Every refresh follows a change to the list, so it marks the cheats changed for
	 * onDestroy.
	 */
	private void refreshCheatList()
	{
		cheatsChanged = true;
		listView = (ListView) findViewById(R.id.cheatpicker);
	    ArrayList<CheatItem> cheats = loadCheats();
		CheatAdapter adapter2display = new CheatAdapter(this, listView, cheats, tvMode);
		listView.setAdapter(adapter2display);
	}	
	
	/**
	 * Edit mode sends CheatMode 2 with the cheat's id and request code 2; a null argument means
	 * add mode with CheatMode 1, id 0 and request code 1.
	 */
	private void openCheatEditor(CheatItem selected)
	{
		Intent intent = new Intent( this, CheatEditor.class );
		if (selected!=null)
		{
			// Edit Mode
			intent.putExtra( "CheatMode", 2 );
			intent.putExtra( "CheatID", selected.id );

			startActivityForResult(intent, 2);
		}
		else
		{
			// Add Mode
			intent.putExtra( "CheatMode", 1 );
			intent.putExtra( "CheatID", 0 );

			startActivityForResult(intent, 1);			
		}
	}

	// This allows navigation using gamepads
	@Override
	public void onButtonEvent(ButtonEvent evt) 
	{
		// A maps to ENTER and the d-pad keys map to themselves; B is sent at once as BACK for both
		// press and release through dispatchKeyEvent, so it also goes through the KeyMapper. Other
		// buttons give code -1 and are ignored.
		int action;
		// Only ACTION_DOWN counts as a press; every other value is handled as a release.
		if ( evt.getAction() == KeyEvent.ACTION_DOWN ) 
		{
			action = KeyEvent.ACTION_DOWN;
		}
		else 
		{
			action = KeyEvent.ACTION_UP;
		}
		final int gmCode = evt.getKeyCode();
		final int code;
		switch ( gmCode ) 
	    {
	      case KeyEvent.KEYCODE_BUTTON_A:
	      {
	    	code = KeyEvent.KEYCODE_ENTER;
	    	break;
	      }
	      case KeyEvent.KEYCODE_BUTTON_B:
	      {
	    	// B acts as back
	    	KeyEvent keyevent = new KeyEvent( action, KeyEvent.KEYCODE_BACK );
	    	dispatchKeyEvent( keyevent );
	    	return;
	      }
	      case KeyEvent.KEYCODE_DPAD_UP:
	      {
	    	code = KeyEvent.KEYCODE_DPAD_UP;
	        break;
	      }
	      case KeyEvent.KEYCODE_DPAD_DOWN:
	      {
	    	code = KeyEvent.KEYCODE_DPAD_DOWN;
	        break;
	      }
	      case KeyEvent.KEYCODE_DPAD_LEFT:
	      {
		    code = KeyEvent.KEYCODE_DPAD_LEFT;
		    break;
	      }
	      case KeyEvent.KEYCODE_DPAD_RIGHT:
	      {
		    code = KeyEvent.KEYCODE_DPAD_RIGHT;
		    break;
	      }
	      default:
	      {
	    	code = -1;
	      }
	    }
		
	    // Only presses inject a key; the injected event already carries its own down and up, so
	    // releases need nothing.
	    if (code != -1 
	      && (action == KeyEvent.ACTION_DOWN)) 
	    {
	      try
	      {
	        final int key = code;
	        // Instrumentation.sendKeyDownUpSync blocks and cannot be called on the main thread, so
	        // each press gets its own thread; the injected pair then arrives through the
	        // activity's normal key dispatch.
	        new Thread(){
		      public void run(){
			      Instrumentation inst = new Instrumentation();
			      inst.sendKeyDownUpSync(key);
		      }  
	        }.start();
          }
	      catch (Exception e)
	      {
	      }
	    }
	}

	@Override
	public void onHatEvent(HatEvent evt) 
	{
	}

	@Override
	public void onAxisEvent(AxisEvent evt) 
	{
	    // Stick input is handled only when cmgr reports 1 for state 4; with no manager it is
	    // always handled.
	    if (cmgr!=null && cmgr.getState( 4 ) != 1) 
		    return;
		float x = evt.getAxisValue( MotionEvent.AXIS_X );
		float y = evt.getAxisValue( MotionEvent.AXIS_Y );

	    int code = -1;
		// Threshold is 0.5 and vertical is tested before horizontal, so a diagonal such as x =
		// 0.8, y = 0.7 gives DPAD_DOWN.
		if (y > 0.5f) 
		{
		  if (!axisLatched) 
		  {
		    axisLatched = true;
		    code = KeyEvent.KEYCODE_DPAD_DOWN;
		  }
		} 
		else if (y < -0.5f) 
		{
		  if (!axisLatched) 
		  {
		    axisLatched = true;
		    code = KeyEvent.KEYCODE_DPAD_UP;
		  }
		} 
		else if (x > 0.5f) 
		{
		  if (!axisLatched) 
		  {
		    axisLatched = true;
		    code = KeyEvent.KEYCODE_DPAD_RIGHT;
		  }
		} 
		else if (x < -0.5f) 
		{
		  if (!axisLatched) 
		  {
		    axisLatched = true;
		    code = KeyEvent.KEYCODE_DPAD_LEFT;
		  }
		} 
		else
		{
		  // Only a return inside ±0.5 on both axes clears the latch; moving from y = 0.9 straight
		  // to x = 0.9 keeps it set and sends no second key.
		  axisLatched = false;
		}
		if (code!=-1)
		{
		  try
		  {
		    final int key = code;
		    new Thread(){
		      public void run(){
			      Instrumentation inst = new Instrumentation();
			      inst.sendKeyDownUpSync(key);
		      }   
		    }.start();
		  }
		  catch (Exception e)
		  {
		  }
		}
	}

	/**
	 * Every key first passes through KeyMapper.translate; a null result drops the key and reports
	 * it as handled.
	 */
	public boolean dispatchKeyEvent( android.view.KeyEvent evt ) 
	{
		evt = this.mapper.translate( evt );
		if (evt != null)
		  return super.dispatchKeyEvent( evt );
		else
		  return true;
	}
	
	/**
	 * Refreshes whatever the result code, so a cancelled editor still reloads the list and sets
	 * cheatsChanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
	    refreshCheatList();
	}
	
	public void onClick(View view) 
	{
		switch ( view.getId() ) 
	    {
		  case R.id.btn_cheats_back:
	      {
	        finish();
	        break;
	      }
		  case R.id.btn_cheats_add:
		  {
			openCheatEditor( null );
		    break;	
		  }
		  case R.id.btn_cheats_deselect_all:
		  { 
            disableAllCheats();
		    break;	
	      }
	      default:
	      {
	    	break;
	      }
	    }
	}

	/**
	 * If settings are not loaded and the activity is being restored from saved state, it returns
	 * result 4113 and finishes before building any view.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    final Window wnd = this.getWindow();
	    wnd.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

	    if (!EmulatorSettings.settingsLoaded)
	    {
		  if (savedInstanceState != null)
		  {
			setResult( 4113 );
	        finish();
	        return;
		  }
	    }

	    // TV Mode
	    tvMode = ControllerUtil.isTv(this); 
	    // The TV theme is set before setContentView so the layout inflates with it.
	    if (tvMode)
	    {
		  this.setTheme(R.style.AppTvTheme);
		  setContentView(R.layout.cheats_custom_tv);		
	    }
	    else
	    {
		  setContentView(R.layout.cheats_custom);
	    }
	    
	    // Typeface
	    ViewGroup viewGroup = (ViewGroup)findViewById(R.id.cheats_root);
	    ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(this.getApplicationContext()), viewGroup);

	    // Init Members
		cheatsChanged = false;
	    
	    // Listview
	    listView = (ListView) findViewById( R.id.cheatpicker );
	    ArrayList<CheatItem> cheats = loadCheats();
		CheatAdapter adapter2display = new CheatAdapter( this, listView, cheats, tvMode );
		listView.setAdapter( adapter2display );
		
		listView.setOnItemClickListener(new OnItemClickListener() 
		{
		      @Override
		      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		      {
		    	// Get the item that was clicked
	            CheatItem listitem = (CheatItem) parent.getAdapter().getItem(position);
	            // Toggles from the snapshot's enabled flag, then reloads everything so the row
	            // icons match native state.
	            DraSticJNI.setCustomCheatEnabled(listitem.id, !listitem.enabled);
	        	refreshCheatList();
		      }
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() 
		{
		      @Override
		      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		      {
		        // Get the item that was clicked
	            CheatItem listitem = (CheatItem) parent.getAdapter().getItem(position);
	            openCheatEditor(listitem);	            
	            return true;
		      }
		});
	    
	    // TV mode tracks the highlighted row for the X menu; in touch mode the add and deselect
	    // buttons are wired instead. Back is wired in both.
	    if ( tvMode ) 
	    {
		  listView.setOnItemSelectedListener(new OnItemSelectedListener() 
		  {
		      @Override
			  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			  {
			    CheatAdapter adapter = (CheatAdapter)parent.getAdapter();
			    adapter.setSelectedPosition( position );
			  }
		      
		      @Override
		      public void onNothingSelected(AdapterView<?> parent) 
		      {
		      }
		  });
	    } 
	    else 
	    {
	      	((ImageView) findViewById(R.id.btn_cheats_deselect_all)).setOnClickListener(this);
	        ((ImageView) findViewById(R.id.btn_cheats_add)).setOnClickListener(this);
	    }
	    
	    ((LinearLayout) findViewById(R.id.btn_cheats_back)).setOnClickListener(this);
	    
	    cmgr = ControllerManager.getInstance(this.getApplicationContext());
		// The listener is registered only when AdGate.initialize returns true; the Handler is
		// bound to the UI thread's looper because onCreate runs there.
		if (cmgr != null && AdGate.initialize(cmgr, this.getApplicationContext())) 
		{
		  cmgr.setListener(CheatsCustom.this, new Handler());
		}

		// Reset axis latch
		axisLatched = false;
		
		// Init KeyMapper
		mapper = KeyMapper.getInstance();
	}
	
	/**
	 * Native cheat state is applied once here, and only if the list changed during this visit.
	 */
	public void onDestroy()
	{
	    if ( cmgr != null )
	    {
	    	cmgr.exit();
	    }
	    if (cheatsChanged)
	    {
			DraSticJNI.updateCheats( true );	    	
	    }
	    super.onDestroy();
	}

	public boolean onKeyDown( int keyCode, KeyEvent event ) 
	{
	    final int code = event.getKeyCode();
	    // X or the key in keyMap[1] opens the TV menu. It is cut to Add alone for an empty list
	    // and to Add and Deselect All when no row is highlighted; which indexes the cut array, so
	    // cases 0 to 2 still match.
	    if ( tvMode && (code == KeyEvent.KEYCODE_BUTTON_X || code == EmulatorSettings.keyMap[1]) )
	    {
	        CheatAdapter adapter = (CheatAdapter)listView.getAdapter();
		    final CheatItem selected = (CheatItem) adapter.getSelectedItem();
	        
	        // Build Builder
		    String[] menutext = getResources().getStringArray( R.array.set_cheat_menu_tv );
		    if (adapter.getCount()==0)
		    {
		    	menutext = new String[]{ menutext[0] };
	        }
		    else if (selected==null)
		    {
		      menutext = new String[]{ menutext[0], menutext[1] };
		    }
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.str_gm_cheats_menu_header).setItems(menutext, new DialogInterface.OnClickListener() 
	        {
				public void onClick(DialogInterface dialog, int which) 
				{
				  switch ( which ) 
				  {
					case 0: // Add
					{
					  openCheatEditor( null );
					  break;					
				    }
					case 1: // Deselect All
					{
					  disableAllCheats();
					  break;
					}
					case 2: // Edit
					{
					  openCheatEditor( selected );
					  break;					
					}
					default: 
					{
					  break;
				    }
				  }
				  dialog.dismiss();
				}
	        });

	        AlertDialog dialog = builder.create();
	        dialog.show();
	        return true;			
	    }
	    return super.onKeyDown( keyCode, event );
	}
	
	/**
	 * Lifecycle calls are forwarded to the controller manager before the base class.
	 */
	@Override
	public void onPause() 
	{
		if (cmgr != null) 
		{
		  this.cmgr.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() 
	{
		if (cmgr != null) 
		{
		  this.cmgr.onResume();
		}
		super.onResume();
	}	
	
}
