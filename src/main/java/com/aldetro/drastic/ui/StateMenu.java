/*
 * Lists a game's save-state files from the user path's savestates folder and lets the user load
 * one, save into a slot, or manage slots, depending on the SAVEMENUTYPE extra (0 load, 1 save, 2
 * manage). onCreate reads the extras and either builds the list through setupList or first starts
 * SaveActivity and rebuilds the list when it returns. listSaves turns each matching file into a
 * SaveEntry, shown by SlotAdapter, and fills slotSaved and freeSlot; saving, copying and deleting
 * then keep those in step. Loading hands the chosen slot back to the caller through the LOADSLOT
 * extra. Gamepad buttons and stick motion become synthetic key events, so onKeyDown drives
 * navigation for every input source.
 */
package com.aldetro.drastic.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.filesystem.VirtualPath;
import com.aldetro.drastic.filesystem.GamePaths;
import com.aldetro.drastic.R;

import controller.GamepadListener;
import controller.AxisEvent;
import controller.HatEvent;
import controller.ControllerManager;
import controller.ButtonEvent;

import app.device.BiosDetector;
import app.device.EmulatorSettings;

import java.io.DataInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import font.ViewFonts;

import app.overlay.AdGate;
import app.overlay.KeyMapper;

/**
 * Serves as the click listener for the detail-panel buttons, a touch listener that recolors
 * buttons, and the gamepad listener registered in onCreate.
 */
public class StateMenu
extends Activity
implements View.OnClickListener, View.OnTouchListener, GamepadListener
{
	/**
	 * Captures the last digit before ".dss" as the slot number; because "^.*" is greedy,
	 * "game_3.dss" yields group 1 = "3".
	 */
	public static final Pattern savePattern;
	private ListView stateList;
	private ViewAnimator animator;
	/**
	 * Both arrays are indexed by slot number 0 to 9, where 8 is the quick-save and 9 the autosave
	 * slot.
	 */
	private boolean slotSaved[] = new boolean[10], slotMarked[] = new boolean[10];
	private int slotFlags[] = new int[10];
	/**
	 * Set from the SAVEMENUTYPE extra: 0 selects load mode, 1 save mode and 2 manage mode.
	 */
	private int menuType;
	/**
	 * Slot of the entry last chosen; saveToSlot, copySlot, deleteSlot, updatePreview and the
	 * LOADSLOT result all read it, so it must be set before they run.
	 */
	private int selectedSlot;
	/**
	 * Lowest slot from 0 to 7 with no file, or -1 when all eight are used; slots 8 and 9 are never
	 * chosen. In save mode this slot is shown as the "new save" row.
	 */
	private int freeSlot;
	private VirtualPath gamePath;
	private boolean isTv;
	private KeyMapper keyMapper;

	private ControllerManager inputController;
	/**
	 * Set when the stick first crosses the 0.5 threshold and cleared only when it returns to the
	 * dead zone, so each push gives one key.
	 */
	private boolean dpadLatched;
	/**
	 * Index into buttonIds of the highlighted detail button; -1 means nothing is highlighted yet.
	 */
	private int selectedButton;
	/**
	 * The order here is the cycling order used by selectNextButton and selectPreviousButton.
	 */
	private static final int buttonIds[] = {
			R.id.btn_state_play,
			R.id.btn_state_copy,
			R.id.btn_state_delete,
			};
	/**
	 * Cached BiosDetector result, -1 until first computed; it is static, so the static helpers and
	 * every instance share one value.
	 */
	private static int stateFlags = -1;

	static
	{
		savePattern = Pattern.compile("^.*([0-9])\\.dss$");
	}

	/**
	 * Builds "<lastGamePath without extension>_<slot>.dss" in the savestates folder. It returns
	 * true only when the folder and file exist and isLoadable accepts the file. lastGamePath must
	 * contain a '.', because substring(0, -1) throws.
	 */
	public static boolean hasValidState(Context context, int slot)
	{
		VirtualPath savePath = GamePaths.getUserPath().child("savestates");
		if (!savePath.exists(context))
			return false;
		VirtualPath file = savePath.child(String.format(Locale.US, "%s_%d.dss", EmulatorSettings.lastGamePath.substring(0, EmulatorSettings.lastGamePath.lastIndexOf(".")), slot));
		if (!file.exists(context))
			return false;
		if (!isLoadable(context, file))
			return false;
		return true;
	}

	/**
	 * Computes stateFlags on first use, then compares it with the two bits readStateFlags extracts
	 * from the file. Example: stateFlags 3 and file flags 1 fails on bit 2. A stateFlags of 0
	 * accepts any readable file, and an unreadable file (-1) is always rejected.
	 */
	public static boolean isLoadable(Context context, VirtualPath file)
	{
		if (stateFlags < 0)
			stateFlags = BiosDetector.detectBios(context);
		int flags = readStateFlags(context, file);
		if (flags < 0)
			return false;
		// every capability bit of the current setup must also be set in the state
		if (((stateFlags & 2) != 0) && ((flags & 2) == 0))
			return false;
		if (((stateFlags & 1) != 0) && ((flags & 1) == 0))
			return false;
		return true;
	}

	/**
	 * Only the file's loadability is checked here; the slot sent back comes from selectedSlot, so
	 * callers set that first. On success it records the last slot, adds LOADSLOT to the launching
	 * intent, sets result 4102 and finishes, either at once or after the Yes confirmation.
	 */
	private void loadState(VirtualPath file)
	{
		if (isLoadable(getApplicationContext(), file) == false)
		{
			showToast(getResources().getString(R.string.str_sm_bioserror), Toast.LENGTH_LONG);
			return;
		}
		if (EmulatorSettings.loadNeedsConfirm)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setMessage(getResources().getString(R.string.str_ui_loadconfirm)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// selectedSlot is read when Yes is pressed, not when the dialog was built.
					EmulatorSettings.saveLastSlot(getApplicationContext(), selectedSlot);
					getIntent().putExtra("LOADSLOT", selectedSlot);
					setResult(4102, getIntent());
					finish();
					dialog.cancel();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			EmulatorSettings.saveLastSlot(getApplicationContext(), selectedSlot);
			getIntent().putExtra("LOADSLOT", selectedSlot);
			setResult(4102, getIntent());
			finish();
		}
	}

	/**
	 * Starts one past the current button and walks at most buttonIds.length positions, wrapping to
	 * 0, taking the first existing enabled view. From -1 it starts at 0; from 2 it wraps to 0. If
	 * none is enabled, selectedButton stays unchanged.
	 */
	private void selectNextButton()
	{
		int button = selectedButton + 1;
		for (int i=0; i<buttonIds.length; ++i, ++button)
		{
			if (button >= buttonIds.length)
				button = 0;
			View v = findViewById(buttonIds[button]);
			if ((v != null) && (v.isEnabled()))
			{
				selectedButton = button;
				break;
			}
		}
		// Repaints every button: Lollipop and later use the selected state plus 4 dp elevation,
		// older versions the pressed state. Each id must resolve to a view here, since v is not
		// null-checked.
		for (int i=0; i<buttonIds.length; ++i)
		{
			View v = findViewById(buttonIds[i]);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			{
				v.setSelected(i == selectedButton);
				v.setElevation(i == selectedButton ? 4.0f : 0.0f);
			}
			else
			{
				v.setPressed(i == selectedButton);
			}
		}
	}

	/**
	 * Mirror of selectNextButton going backwards. From -1 the first candidate is -2, which wraps
	 * to the last id (delete).
	 */
	public void selectPreviousButton()
	{
		int button = selectedButton - 1;
		for (int i=0; i<buttonIds.length; ++i, --button)
		{
			if (button < 0)
				button = buttonIds.length - 1;
			View v = findViewById(buttonIds[button]);
			if ((v != null) && (v.isEnabled()))
			{
				selectedButton = button;
				break;
			}
		}
		for (int i=0; i<buttonIds.length; ++i)
		{
			View v = findViewById(buttonIds[i]);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			{
				v.setSelected(i == selectedButton);
				v.setElevation(i == selectedButton ? 4.0f : 0.0f);
			}
			else
			{
				v.setPressed(i == selectedButton);
			}
		}
	}

	/**
	 * Records the slot, asks the native side to write it and marks it saved. When the free slot
	 * was used, only slots above it are searched, since freeSlot was already the lowest free one.
	 * Example: freeSlot 2 used, slot 3 exists, 4 missing gives 4; if 3 to 7 all exist, freeSlot
	 * becomes -1.
	 */
	private void saveToSlot()
	{
		EmulatorSettings.saveLastSlot(getApplicationContext(), selectedSlot);
		DraSticJNI.saveState(selectedSlot, false);
		slotSaved[selectedSlot] = true;
		if (selectedSlot == freeSlot)
		{
			// The prefix carries "savestates/" because it is resolved from the user path root, not
			// from the savestates folder.
			String namePrefix = String.format(Locale.US, "savestates/%s_", EmulatorSettings.lastGamePath.substring(0, EmulatorSettings.lastGamePath.lastIndexOf(".")));
			int i = freeSlot + 1;
			freeSlot = -1;
			for (; i<8; ++i)
			{
				VirtualPath file = GamePaths.getUserPath().child(namePrefix + i + ".dss");
				if (!file.exists(getApplicationContext()))
				{
					freeSlot = i;
					break;
				}
			}
		}
		if (!EmulatorSettings.firstSavestateWarningShown)
		{
			// The flag is set before the dialog is shown, so later saves skip the warning.
			EmulatorSettings.firstSavestateWarningShown = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setMessage(getResources().getString(R.string.str_gm_savestate_warning)).setCancelable(false).setPositiveButton("Continue", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Refreshes the clicked entry in place after a save, with the current time and thumbnails from
	 * the live 256x192 screen buffers. It must run after saveToSlot: freeSlot has moved by then,
	 * so getView draws this entry as a normal save and the comparator sorts it by time. If capture
	 * throws, the date still changes but bitmaps and isValid stay as they were.
	 */
	private void captureSave(SlotAdapter a, SaveEntry e)
	{
		Date date = new Date();
		e.dateText = formatDate(date);
		e.timestamp = date.getTime();
		try
		{
			int topPixels[] = new int[256 * 192];
			int bottomPixels[] = new int[256 * 192];
			DraSticJNI.getScreenBuffers(topPixels, bottomPixels);
			Bitmap top = Bitmap.createBitmap(topPixels, 256, 192, Bitmap.Config.ARGB_8888);
			Bitmap bottom = Bitmap.createBitmap(bottomPixels, 256, 192, Bitmap.Config.ARGB_8888);
			// Thumbnails target 64x48 dp. At density 2.0 that is 128x96, smaller than 256x192, so
			// they are scaled and the full-size bitmaps recycled. At density 4.0 it is 256x192, so
			// the originals are kept.
			int w = (int)(64 * getResources().getDisplayMetrics().density);
			int h = (int)(48 * getResources().getDisplayMetrics().density);
			if ((w < 256) || (h < 192))
			{
				e.topBitmap = Bitmap.createScaledBitmap(top, w, h, true);
				e.bottomBitmap = Bitmap.createScaledBitmap(bottom, w, h, true);
				top.recycle();
				bottom.recycle();
			}
			else
			{
				e.topBitmap = top;
				e.bottomBitmap = bottom;
			}
			e.isValid = true;
		}
		catch (Exception ex)
		{

		}
		// The newest entry sorts to the top, so the list is scrolled there before it is re-sorted
		// and redrawn.
		stateList.scrollTo(0, 0);
		a.sortEntries();
		a.notifyDataSetChanged();
		showToast(getResources().getString(R.string.str_sm_saveok), Toast.LENGTH_SHORT);
	}

	/**
	 * Copies the selected slot's file into freeSlot. It needs the slot to be saved, a free slot
	 * (otherwise an error toast) and an adapter entry for selectedSlot. The new entry reuses the
	 * source's Bitmap objects and metadata. On success the selection moves to the copy and
	 * freeSlot advances as in saveToSlot. If copyFile fails, nothing changes.
	 */
	private void copySlot(int slot)
	{
		if (slotSaved[slot] == true)
		{
			if (freeSlot >= 0)
			{
				VirtualPath savePath = GamePaths.getUserPath().child("savestates");
				if (!savePath.exists(getApplicationContext()))
					return;
				SlotAdapter a = (SlotAdapter)stateList.getAdapter();
				SaveEntry oldEntry = a.findEntry(selectedSlot);
				SaveEntry dest = new SaveEntry();
				dest.slot = freeSlot;
				// Unlike saveToSlot, this prefix has no "savestates/" because it is resolved from
				// savePath.
				String namePrefix = String.format(Locale.US, "%s_", EmulatorSettings.lastGamePath.substring(0, EmulatorSettings.lastGamePath.lastIndexOf(".")));
				dest.file = savePath.child(namePrefix + freeSlot + ".dss");
				dest.slotLabel = slotLabel(dest.slot);
				dest.topBitmap = oldEntry.topBitmap;
				dest.bottomBitmap = oldEntry.bottomBitmap;
				dest.playTime = oldEntry.playTime;
				dest.fileSize = oldEntry.fileSize;
				dest.version = oldEntry.version;
				dest.isValid = oldEntry.isValid;
				dest.statusFlags = oldEntry.statusFlags;
				if (ControllerUtil.copyFile(getApplicationContext(), oldEntry.file, dest.file))
				{
					Date date = new Date();
					dest.dateText = formatDate(date);
					dest.timestamp = date.getTime();
					selectedSlot = freeSlot;
					EmulatorSettings.saveLastSlot(getApplicationContext(), selectedSlot);
					slotSaved[selectedSlot] = true;
					int i = freeSlot + 1;
					freeSlot = -1;
					for (; i<8; ++i)
					{
						VirtualPath file = savePath.child(namePrefix + i + ".dss");
						if (!file.exists(getApplicationContext()))
						{
							freeSlot = i;
							break;
						}
					}
					stateList.scrollTo(0, 0);
					a.addEntry(dest);
					showToast(getResources().getString(R.string.str_sm_copyok), Toast.LENGTH_SHORT);
				}
			}
			else
			{
				showToast(getResources().getString(R.string.str_sm_sloterror), Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Removes the file only; callers remove the adapter entry themselves. A freed slot from 0 to 7
	 * lowers freeSlot when it is below the current one or none is free. Example: freeSlot 5 and
	 * deleting 2 gives 2; freeSlot -1 and deleting 6 gives 6; deleting 8 leaves it unchanged.
	 */
	private void deleteSlot(int slot)
	{
		if (slotSaved[slot] == true)
		{
			VirtualPath savePath = GamePaths.getUserPath().child("savestates");
			if (!savePath.exists(getApplicationContext()))
				return;
			VirtualPath file = savePath.child(String.format(Locale.US, "%s_%d.dss", EmulatorSettings.lastGamePath.substring(0, EmulatorSettings.lastGamePath.lastIndexOf(".")), slot));
			if (!file.exists(getApplicationContext()))
				return;
			if (file.delete(getApplicationContext()) == true)
			{
				slotSaved[slot] = false;
				showToast(getResources().getString(R.string.str_sm_deleteok), Toast.LENGTH_SHORT);
				if ((slot != 9) && (slot != 8) && ((freeSlot < 0) || (slot < freeSlot)))
					freeSlot = slot;
			}
		}
	}

	private String formatDate(Date date)
	{
		// A new formatter is made per call, with a fixed US locale so digits and layout do not
		// follow the device locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return sdf.format(date);
	}

	/**
	 * Fills an entry from file metadata, then native snapshots, then the header. It starts valid
	 * only if the file is longer than 68 bytes. Any failure later keeps the values set so far, so
	 * a short read leaves playTime 0 and null bitmaps or version.
	 */
	private SaveEntry readSaveEntry(VirtualPath file, int slot)
	{
		if (file == null)
			return null;
		SaveEntry entry = new SaveEntry();
		long lastModified = file.lastModified(getApplicationContext());
		Date date = new Date(lastModified);

		entry.file = file;
		entry.timestamp = lastModified;
		entry.slotLabel = slotLabel(slot);
		entry.slot = slot;
		entry.dateText = formatDate(date);
		entry.fileSize = file.length(getApplicationContext());
		entry.playTime = 0L;
		entry.statusFlags = 0;
		entry.version = null;
		entry.topBitmap = null;
		entry.bottomBitmap = null;
		entry.isValid = entry.fileSize > 68;

		try
		{
			int topPixels[] = new int[256 * 192];
			int bottomPixels[] = new int[256 * 192];
			DraSticJNI.getSnapshots16Direct(entry.file.toPrefixedString(getApplicationContext()), topPixels, bottomPixels);
			Bitmap top = Bitmap.createBitmap(topPixels, 256, 192, Bitmap.Config.ARGB_8888);
			Bitmap bottom = Bitmap.createBitmap(bottomPixels, 256, 192, Bitmap.Config.ARGB_8888);
			int w = (int)(64 * getResources().getDisplayMetrics().density);
			int h = (int)(48 * getResources().getDisplayMetrics().density);
			if ((w < 256) || (h < 192))
			{
				entry.topBitmap = Bitmap.createScaledBitmap(top, w, h, true);
				entry.bottomBitmap = Bitmap.createScaledBitmap(bottom, w, h, true);
				top.recycle();
				bottom.recycle();
			}
			else
			{
				entry.topBitmap = top;
				entry.bottomBitmap = bottom;
			}
		}
		catch (Exception ex)
		{

		}
		// Header fields read, by byte offset: backupType at 36, play time at 44 (only when bit
		// 0x20 is set), statusFlags at 52, version at 56, and size at 64 (only when bit 1 is set).
		// All but version pass through ControllerUtil.swapEndian.
		try (DataInputStream dis = new DataInputStream(file.openInput(getApplicationContext())))
		{
			int b;
			// skip the start of the header
			b = 36;
			dis.skipBytes(b);
			int backupType = ControllerUtil.swapEndian(dis.readInt());
			dis.skipBytes(4);
			if ((backupType & 0x00000020) != 0)
			{
				// read play time
				entry.playTime = ControllerUtil.swapEndian(dis.readInt());
			}
			else
			{
				dis.skipBytes(4);
			}
			dis.skipBytes(4);
			entry.statusFlags = ControllerUtil.swapEndian(dis.readInt());
			// read version
			b = dis.readInt();
			if (b != 0)
			{
				entry.version =	"r" + ((b >>>  0) & 0xFF) + "." +
								((b >>>  8) & 0xFF) + "." +
								((b >>> 16) & 0xFF) + "." +
								((b >>> 24) & 0xFF) + "a";
			}
			dis.skipBytes(4);

			// validate size if needed
			if ((backupType & 0x00000001) != 0)
			{
				int size = ControllerUtil.swapEndian(dis.readInt());
				// the file must be exactly the stored size plus 68 bytes
				entry.isValid = ((68 + size) == entry.fileSize);
			}
		}
		catch (Exception ex)
		{

		}
		return entry;
	}

	/**
	 * Rebuilds slotSaved and freeSlot from scratch, then lists only files named "<game name
	 * without extension>_<digit>.dss". The cache key must contain a '.'. Entries come back newest
	 * first. In save mode, when a slot is free, a placeholder with no file is put at position 0
	 * for the "new save" row.
	 */
	private List<SaveEntry> listSaves(VirtualPath gameFile)
	{
		List<SaveEntry> list = new ArrayList<SaveEntry>();
		freeSlot = -1;
		Arrays.fill(slotSaved, false);
		if (gameFile == null)
			return list;
		VirtualPath savePath = GamePaths.getUserPath().child("savestates");
		if (!savePath.exists(getApplicationContext()))
			return list;
		String name = gameFile.getCacheKey(getApplicationContext());
		// Pattern.quote keeps characters such as '.' or '(' in the game name from acting as regex
		// syntax.
		final Pattern menuPattern = Pattern.compile(String.format(Locale.US, "^%s_[0-9]\\.dss$", Pattern.quote(name.substring(0, name.lastIndexOf(".")))));
		VirtualPath files[] = savePath.listChildren(getApplicationContext(), (fileName, isDirectory) -> ((isDirectory == false) && (menuPattern.matcher(fileName).matches())));
		// A slot-9 file is listed only when the native saving slot is not 9; otherwise it is
		// skipped and slotSaved[9] stays false.
		boolean autosave = DraSticJNI.getSavingSlot() == 9;
		for (VirtualPath file : files)
		{
			name = file.getCacheKey(getApplicationContext());
			Matcher m = StateMenu.savePattern.matcher(name);
			if (m.find())
			{
				int slot = Integer.parseInt(m.group(1));
				if ((!autosave) && (slot == 9))
				{
					list.add(readSaveEntry(file, 9));
					slotSaved[9] = true;
				}
				else if (slot == 8)
				{
					list.add(readSaveEntry(file, 8));
					slotSaved[8] = true;
				}
				else if ((slot >= 0) && (slot < 8))
				{
					list.add(readSaveEntry(file, slot));
					slotSaved[slot] = true;
				}
			}
		}
		for (int i=0; i<8; ++i)
		{
			if (!slotSaved[i])
			{
				freeSlot = i;
				break;
			}
		}
		if (list.size() > 0)
			Collections.sort(list, new EntryComparator());
		if ((menuType == 1) && (freeSlot >= 0))
		{
			SaveEntry entry = new SaveEntry();
			Date date = new Date();
			entry.version = DraSticJNI.getVersionString(0);
			entry.dateText = formatDate(date);
			entry.timestamp = date.getTime();
			entry.slot = freeSlot;
			entry.slotLabel = slotLabel(entry.slot);
			entry.playTime = 0L;
			entry.fileSize = 0L;
			entry.file = null;
			entry.bottomBitmap = null;
			entry.topBitmap = null;
			entry.isValid = true;
			entry.statusFlags = 0;
			list.add(0, entry);
			getResources().getDrawable(R.drawable.ic_menu_add);
		}
		return list;
	}

	/**
	 * Puts the freeSlot entry first and everything else in descending timestamp order (200 before
	 * 100). Equal timestamps compare as 0 even when one is the free slot. freeSlot is read at
	 * compare time, so re-sorting after it changes moves the former placeholder into time order.
	 */
	private final class EntryComparator
	implements Comparator<SaveEntry>
	{
		public int compare(SaveEntry lhs, SaveEntry rhs)
		{
			if (lhs.timestamp == rhs.timestamp)
				return 0;
			if (lhs.slot == freeSlot)
				return -1;
			if (rhs.slot == freeSlot)
				return 1;
			if (lhs.timestamp < rhs.timestamp)
				return 1;
			return -1;
		}
	}

	/**
	 * Slots 0 to 7 are shown 1-based, so slot 0 is "Slot 1".
	 */
	private static final String slotLabel(int slot)
	{
		if (slot == 9)
			return "Autosave";
		if (slot == 8)
			return "Quick-Save";
		return "Slot " + (slot + 1);
	}
	
	/**
	 * Names the file from the given path's cache key, the same way listSaves matches files.
	 * hasValidState, slotExists and deleteSlot build the name from EmulatorSettings.lastGamePath
	 * instead.
	 */
	public static final VirtualPath getSlotFile(Context context, VirtualPath file, int slot)
	{
		String name = file.getCacheKey(context);
		return GamePaths.getUserPath().child(String.format(Locale.US, "savestates/%s_%d.dss", name.substring(0, name.lastIndexOf(".")), slot));
	}

	/**
	 * Returns bits 2 and 3 of byte 36, shifted down to 0 to 3, so 0x0C gives 3 and 0x04 gives 1.
	 * End of file or any exception gives -1.
	 */
	private static int readStateFlags(Context context, VirtualPath file)
	{
		int flags = -1;
		try
		{
			DataInputStream dis = new DataInputStream(file.openInput(context));
			dis.skipBytes(36);
			flags = dis.read();
			if (flags >= 0)
				flags = (flags >>> 2) & 3;
			dis.close();
		}
		catch (Exception ex)
		{

		}
		return flags;
	}

	/**
	 * Wraps the same List that listSaves built; addEntry and removeEntry change that list in place
	 * and re-notify the ListView. isTvLayout chooses the row layout.
	 */
	private class SlotAdapter
	extends BaseAdapter
	{
		private LayoutInflater inflater;
		private List<SaveEntry> entries;
		private boolean isTvLayout;

		public SlotAdapter(Context context, List<SaveEntry> entries, boolean isTvLayout)
		{
			inflater = LayoutInflater.from(context);
			this.entries = entries;
			this.isTvLayout = isTvLayout;
		}

		public void addEntry(SaveEntry entry)
		{
			entries.add(entry);
			Collections.sort(entries, new EntryComparator());
			notifyDataSetChanged();
		}

		public SaveEntry findEntry(int slot)
		{
			for (SaveEntry e : entries)
			{
				if (e.slot == slot)
					return e;
			}
			return null;
		}

		/**
		 * Removes only the first entry with that slot, and refreshes the view even when none
		 * matched.
		 */
		public void removeEntry(int slot)
		{
			SaveEntry del = null;
			for (SaveEntry e : entries)
			{
				if (e.slot == slot)
				{
					del = e;
					break;
				}
			}
			if (del != null)
				entries.remove(del);
			notifyDataSetChanged();
		}

		public void sortEntries()
		{
			Collections.sort(entries, new EntryComparator());
		}

		public int getCount()
		{
			return entries.size();
		}

		public Object getItem(int position)
		{
			return entries.get(position);
		}

		/**
		 * Ids are positions, so they change whenever the list is re-sorted.
		 */
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Rows are reused through a ViewHolder stored as the view tag. A row is drawn one of three
		 * ways: the save-mode placeholder (slot equals freeSlot) with an add icon, a valid entry
		 * with thumbnails and play time, or an invalid entry shown as corrupted.
		 */
		public View getView(int position, View v, ViewGroup parent)
		{
			ViewHolder viewHolder;
			if (v == null)
			{
				v = isTvLayout ? inflater.inflate(R.layout.state_view_tv, null) : inflater.inflate(R.layout.state_view, null);
				viewHolder = new ViewHolder();

				viewHolder.topImage = (ImageView)v.findViewById(R.id.save_img_top);
				viewHolder.bottomImage = (ImageView)v.findViewById(R.id.save_img_bottom);
				viewHolder.dateView = (TextView)v.findViewById(R.id.save_date);
				viewHolder.slotView = (TextView)v.findViewById(R.id.save_slot);
				viewHolder.infoView = (TextView)v.findViewById(R.id.save_info);

				v.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder)v.getTag();
			}

			String text = "";
			SaveEntry e = entries.get(position);
			if (e.isValid)
			{
				if ((menuType == 1) && (e.slot == freeSlot))
				{
					viewHolder.topImage.setImageResource(R.drawable.ic_menu_add);
					viewHolder.bottomImage.setVisibility(View.INVISIBLE);
					text = getResources().getString(R.string.str_sm_newsave);
				}
				else
				{
					viewHolder.topImage.setImageBitmap(e.topBitmap);
					viewHolder.bottomImage.setImageBitmap(e.bottomBitmap);
					// A reused row may have come from a placeholder or corrupted row that hid this
					// image, so visibility is restored.
					viewHolder.bottomImage.setVisibility(View.VISIBLE);
					if (e.playTime > 0)
					{
						// playTime is in seconds; 3725 prints as 01:02:05.
						text = String.format("%s: %02d:%02d:%02d\n", getResources().getString(R.string.str_sm_state_played), e.playTime / 3600, (e.playTime / 60) % 60, e.playTime % 60);
					}
				}
				if (menuType == 2)
				{
					// Manage mode adds the size in MiB; 1572864 bytes prints as 1.50MB.
					text += String.format("%s: %2.2fMB\n", getResources().getString(R.string.str_sm_state_size), ((double)e.fileSize) / (1024.0 * 1024.0));
					if (e.version != null)
					{
						text += getResources().getString(R.string.str_sm_state_version) + ": " + e.version;
					}
				}
			}
			else
			{
				viewHolder.topImage.setImageResource(R.drawable.ic_delete);
				viewHolder.bottomImage.setVisibility(View.INVISIBLE);
				text = getResources().getString(R.string.str_sm_state_corrupted);

			}

			viewHolder.slotView.setText(e.slotLabel);
			viewHolder.dateView.setText(e.dateText);
			viewHolder.infoView.setText(text);
			return v;
		}

		class ViewHolder
		{
			ImageView topImage, bottomImage;
			TextView slotView, dateView, infoView;

			ViewHolder()
			{
			}
		}
	}

	/**
	 * Child 0 of the animator is the list and child 1 the detail panel used in manage mode; the
	 * list is shown first. Every call builds a new adapter from listSaves, which also happens when
	 * SaveActivity returns. Click handling then depends on menuType.
	 */
	private void setupList(final int menuType)
	{
		animator = (ViewAnimator)findViewById(R.id.state_animator);
		Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		animator.setInAnimation(in);
		animator.setOutAnimation(out);
		animator.setDisplayedChild(0);
		stateList = (ListView)findViewById(R.id.state_list);
		stateList.setAdapter(new SlotAdapter(getApplicationContext(), listSaves(gamePath), isTv));
		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) && (isTv == false))
		{
			stateList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
				    // Rows are recycled, so every visible child is reset before the selected one
				    // is raised.
				    for (int i = 0; i < stateList.getChildCount(); ++i)
				    {
				        View v = stateList.getChildAt(i);
				        if (v != null)
				        {
				        	v.setElevation(0f);
				        }
				    }
				    if (view != null)
				    {
				    	view.setElevation(4f);
				    }
				}

				@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				    for (int i = 0; i < stateList.getChildCount(); ++i)
				    {
				        View v = stateList.getChildAt(i);
				        if (v != null)
				        {
				        	v.setElevation(0f);
				        }
				    }
				}
			});
		}
		switch (menuType)
		{
			case 0:
			{
				((TextView)findViewById(R.id.title_statemenu)).setText(getResources().getString(R.string.str_sm_load));
				stateList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						final SaveEntry e = (SaveEntry)((SlotAdapter)((ListView)parent).getAdapter()).getItem(position);
						// Load mode ignores entries marked invalid.
						if (e.isValid)
						{
							selectedSlot = e.slot;
							loadState(e.file);
						}
					}
				});
			} break;

			case 1:
			{
				((TextView)findViewById(R.id.title_statemenu)).setText(getResources().getString(R.string.str_sm_save));
				stateList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						final SlotAdapter a = (SlotAdapter)((ListView)parent).getAdapter();
						final SaveEntry entry = (SaveEntry)a.getItem(position);
						selectedSlot = entry.slot;
						// The placeholder slot has no file, so slotSaved is false for it and no
						// overwrite confirmation appears.
						if ((EmulatorSettings.overwriteNeedsConfirm) && (slotSaved[entry.slot]))
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(StateMenu.this);
							
							builder.setMessage(getResources().getString(R.string.str_ui_overwrite)).setCancelable(false).setPositiveButton(getResources().getString(R.string.str_menu_yes), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									saveToSlot();
									captureSave(a, entry);
									dialog.cancel();
								}
							}).setNegativeButton(getResources().getString(R.string.str_menu_no), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.cancel();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
						else
						{
							saveToSlot();
							captureSave(a, entry);
						}
					}
				});
			} break;

			case 2:
			{
				((TextView)findViewById(R.id.title_statemenu)).setText(getResources().getString(R.string.str_sm_manage));
				for (int i=0; i<slotMarked.length; ++i)
				{
					slotMarked[i] = false;
				}
				final Context context = this;
				stateList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View v, int position, long id)
					{
						SlotAdapter a = (SlotAdapter)((ListView)parent).getAdapter();
						final SaveEntry e = (SaveEntry)a.getItem(position);
						// A valid entry opens the detail panel: updatePreview sets the buttons and
						// images, and the row's three texts are copied into the detail fields. An
						// invalid entry instead offers deletion.
						if (e.isValid)
						{
							selectedSlot = e.slot;
							updatePreview();
							CharSequence slotText = ((TextView)v.findViewById(R.id.save_slot)).getText();
							CharSequence dateText = ((TextView)v.findViewById(R.id.save_date)).getText();
							CharSequence infoText = ((TextView)v.findViewById(R.id.save_info)).getText();
							((TextView)findViewById(R.id.save_slot_detail)).setText(slotText);
							((TextView)findViewById(R.id.save_date_detail)).setText(dateText);
							((TextView)findViewById(R.id.save_info_detail)).setText(infoText);
							// The detail fields are filled before the switch, so the panel fades
							// in already showing the chosen slot.
							animator.postDelayed(new Runnable()
							{
								public void run()
								{
									animator.setDisplayedChild(1);
								}
							}, 250L);
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(context);

							builder.setMessage(getResources().getString(R.string.str_menu_del_confirm)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									deleteSlot(e.slot);
									a.removeEntry(e.slot);
									dialog.cancel();
								}
							}).setNegativeButton("No", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.cancel();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				});

				((TextView)findViewById(R.id.btn_state_delete)).setOnClickListener(this);
				((TextView)findViewById(R.id.btn_state_copy)).setOnClickListener(this);
				((TextView)findViewById(R.id.btn_state_play)).setOnClickListener(this);
			} break;
		}
	}

	/**
	 * Posting through runOnUiThread lets this be called from any thread.
	 */
	private void showToast(final String text, final int length)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast t = Toast.makeText(getApplicationContext(), text, length);
				t.show();
			}
		});
	}

	/**
	 * Picks phone or TV colors, then enables the three detail buttons only when the selected slot
	 * has a file. A saved slot shows full-size native snapshots found through getSlotFile; if that
	 * throws, the previous images stay. An empty slot shows a 4x4 opaque black bitmap in both
	 * images.
	 */
	private void updatePreview()
	{
		int color = getResources().getColor(R.color.item_big);
		int disColor = getResources().getColor(R.color.item_big_disabled);
		if (isTv)
		{
			color = getResources().getColor(R.color.item_big_tv);
			disColor = getResources().getColor(R.color.item_big_disabled_tv);
		}
		if (slotSaved[selectedSlot] == true)
		{
			((TextView)findViewById(R.id.btn_state_delete)).setEnabled(true);
			((TextView)findViewById(R.id.btn_state_delete)).setTextColor(color);

			((TextView)findViewById(R.id.btn_state_copy)).setEnabled(true);
			((TextView)findViewById(R.id.btn_state_copy)).setTextColor(color);

			((TextView)findViewById(R.id.btn_state_play)).setEnabled(true);
			((TextView)findViewById(R.id.btn_state_play)).setTextColor(color);
			try
			{
				int topPixels[] = new int[256 * 192];
				int bottomPixels[] = new int[256 * 192];
				DraSticJNI.getSnapshots16Direct(getSlotFile(getApplicationContext(), gamePath, selectedSlot).toPrefixedString(getApplicationContext()), topPixels, bottomPixels);
				Bitmap top = Bitmap.createBitmap(topPixels, 256, 192, Bitmap.Config.ARGB_8888);
				Bitmap bottom = Bitmap.createBitmap(bottomPixels, 256, 192, Bitmap.Config.ARGB_8888);
				((ImageView)findViewById(R.id.save_img_top_detail)).setImageBitmap(top);
				((ImageView)findViewById(R.id.save_img_bottom_detail)).setImageBitmap(bottom);
			}
			catch (Exception e)
			{

			}
		}
		else
		{
			((TextView)findViewById(R.id.btn_state_delete)).setEnabled(false);
			((TextView)findViewById(R.id.btn_state_delete)).setTextColor(disColor);

			((TextView)findViewById(R.id.btn_state_copy)).setEnabled(false);
			((TextView)findViewById(R.id.btn_state_copy)).setTextColor(disColor);

			((TextView)findViewById(R.id.btn_state_play)).setEnabled(false);
			((TextView)findViewById(R.id.btn_state_play)).setTextColor(disColor);
			int buffer[] = new int[4 * 4];
			Arrays.fill(buffer, 0xFF000000);
			Bitmap bm = Bitmap.createBitmap(buffer, 4, 4, Bitmap.Config.ARGB_8888);
			((ImageView)findViewById(R.id.save_img_top_detail)).setImageBitmap(bm);
			((ImageView)findViewById(R.id.save_img_bottom_detail)).setImageBitmap(bm);
		}
	}

	/**
	 * Like hasValidState but without the loadability check. It returns false when
	 * EmulatorSettings.lastGame is null, even though the name is built from lastGamePath.
	 */
	public static boolean slotExists(Context context, int slot)
	{
		VirtualPath savePath = GamePaths.getUserPath().child("savestates");
		if (!savePath.exists(context))
			return false;
		if (EmulatorSettings.lastGame == null)
			return false;
		VirtualPath file = savePath.child(String.format(Locale.US, "%s_%d.dss", EmulatorSettings.lastGamePath.substring(0, EmulatorSettings.lastGamePath.lastIndexOf(".")), slot));
		return file.exists(context);
	}

	/**
	 * Request 12 is the SaveActivity started in onCreate while the native side is saving; the list
	 * is built when it returns, whatever its result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 12)
		{
			setupList(menuType);
		}
	}

	/**
	 * Back closes the activity from the list and returns to the list from the detail panel. Delete
	 * confirms, deletes, drops the entry and returns to the list. Play loads only when the adapter
	 * has an entry with a file, which excludes the placeholder.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_back_statemenu:
			{
				if (animator.getDisplayedChild() == 0)
				{
					finish();
				}
				else
				{
					animator.setDisplayedChild(0);
				}
			} break;

			case R.id.btn_state_delete:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(getResources().getString(R.string.str_menu_del_confirm)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						SlotAdapter a = (SlotAdapter)stateList.getAdapter();
						deleteSlot(selectedSlot);
						a.removeEntry(selectedSlot);
						animator.setDisplayedChild(0);
						dialog.cancel();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} break;

			case R.id.btn_state_copy:
			{
				copySlot(selectedSlot);
			} break;

			case R.id.btn_state_play:
			{
				SlotAdapter a = (SlotAdapter)stateList.getAdapter();
				SaveEntry e = a.findEntry(selectedSlot);
				if ((e != null) && (e.file != null))
				{
					loadState(e.file);
				}
			} break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Recreated with saved state but without loaded settings, the activity finishes at once
		// with result 4113.
		if ((EmulatorSettings.settingsLoaded == false) && (savedInstanceState != null))
		{
			setResult(4113);
			finish();
			return;
		}
		isTv = ControllerUtil.isTv(this);
		if (isTv)
		{
			// setTheme must precede setContentView for the theme to style the inflated views.
			setTheme(R.style.AppTvTheme);
			setContentView(R.layout.state_menu_tv);
		}
		else
		{
			setContentView(R.layout.state_menu);
		}
		freeSlot = -1;
		ViewGroup rootView = (ViewGroup)findViewById(R.id.state_menu_root);
		ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), rootView);
		if (stateFlags < 0)
			stateFlags = BiosDetector.detectBios(getApplicationContext());
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras; a null bundle would throw here.
		menuType = bundle.getInt("SAVEMENUTYPE");
		gamePath = (VirtualPath)bundle.getParcelable("GAMEPATH");
		((LinearLayout)findViewById(R.id.btn_back_statemenu)).setOnClickListener(this);
		if (DraSticJNI.isSaving())
		{
			Intent intent = new Intent(this, SaveActivity.class);
			startActivityForResult(intent, 12);
		}
		else
		{
			setupList(menuType);
		}
		inputController = ControllerManager.getInstance(getApplicationContext());
		if ((inputController != null) && (AdGate.initialize(inputController, getApplicationContext())))
		{
			// The listener is installed only when AdGate.initialize returns true.
			inputController.setListener(this, new Handler());
		}
		dpadLatched = false;
		selectedButton = -1;

		keyMapper = KeyMapper.getInstance();
	}

	@Override
	public void onDestroy()
	{
		if (inputController != null)
		{
			inputController.exit();
		}
		super.onDestroy();
	}

	/**
	 * Uses the event's key code, which dispatchKeyEvent has already passed through keyMapper. With
	 * the detail panel open, confirm clicks the highlighted button if it is enabled, back returns
	 * to the list, and up and down cycle the buttons. On the list only BACK is handled; other keys
	 * return false so the ListView's own focus movement applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		keyCode = event.getKeyCode();

		// the key map entries checked here pair with enter, back, down and up
		if (animator.getDisplayedChild() != 0)
		{
			if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == EmulatorSettings.keyMap[2]))
			{
				if ((selectedButton >= 0) && (selectedButton < buttonIds.length))
				{
					View focus = findViewById(buttonIds[selectedButton]);
					if ((focus != null) && (focus.isEnabled()))
						focus.performClick();
				}
				return true;
			}
			if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == EmulatorSettings.keyMap[3]))
			{
				animator.setDisplayedChild(0);
				return true;
			}
			if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == EmulatorSettings.keyMap[14]))
			{
				selectNextButton();
				return true;
			}
			if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == EmulatorSettings.keyMap[12]))
			{
				selectPreviousButton();
				return true;
			}
			return false;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}

		return false;
	}

	/**
	 * Returning true for BACK consumes the key-up, so default back handling does not repeat what
	 * onKeyDown already did.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		keyCode = event.getKeyCode();
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	public void onPause()
	{
		if (inputController != null)
		{
			inputController.onPause();
		}
		super.onPause();
	}

	public void onResume()
	{
		if (inputController != null)
		{
			inputController.onResume();
		}
		super.onResume();
	}

	/**
	 * Recolors the button while pressed and always returns false, so the normal click still fires.
	 * v must be a Button because of the cast.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		Button button = (Button)v;
		if (!v.isEnabled())
			return false;
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				button.setTextColor(0xFFFF6600);
				break;

			case MotionEvent.ACTION_UP:
				button.setTextColor(0xFFFFFFFE);
				break;

			default:
				return false;
		}
		return false;
	}

	/**
	 * A maps to ENTER, and the D-pad maps to itself. B is sent at once as a BACK event with the
	 * same action through dispatchKeyEvent, so it passes through keyMapper. Other mapped keys are
	 * injected as a down/up pair only on button down, on a new thread, because Instrumentation's
	 * sync key methods cannot run on the main thread.
	 */
	@Override
	public void onButtonEvent(ButtonEvent event)
	{
		int action = (event.getAction() == KeyEvent.ACTION_DOWN) ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
		boolean isDown = (action == KeyEvent.ACTION_DOWN);
		int keyCode = -1;
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_BUTTON_A:
				keyCode = KeyEvent.KEYCODE_ENTER;
				break;

			case KeyEvent.KEYCODE_BUTTON_B:
				this.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
				break;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
				break;

			case KeyEvent.KEYCODE_DPAD_UP:
				keyCode = KeyEvent.KEYCODE_DPAD_UP;
				break;
		}
		if ((keyCode != -1) && (isDown))
		{
			try
			{
				final int key = keyCode;
				(new Thread()
				{
					@Override
					public void run()
					{
						Instrumentation instrumentation = new Instrumentation();
						instrumentation.sendKeyDownUpSync(key);
					}
				}).start();
			}
			catch (Exception ex)
			{
			}
		}
	}

	@Override
	public void onHatEvent(HatEvent event)
	{
		// hat input is ignored in this menu
	}

	/**
	 * Runs only when there is no controller or getState(4) returns 1. The vertical axis wins over
	 * the horizontal one. Example: y moving from 0 to 0.8 sends DOWN once, and holding sends
	 * nothing more. Swinging straight to -0.8 sends no UP until both axes return to within ±0.5
	 * and clear the latch.
	 */
	@Override
	public void onAxisEvent(AxisEvent event)
	{
		if (inputController != null)
		{
			if (inputController.getState(4) != 1)
				return;
		}
		float x = event.getAxisValue(0);
		float y = event.getAxisValue(1);
		int keyCode = -1;
		if (y > 0.5f)
		{
			if (!dpadLatched)
			{
				dpadLatched = true;
				keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
			}
		}
		else if (y < -0.5f)
		{
			if (!dpadLatched)
			{
				dpadLatched = true;
				keyCode = KeyEvent.KEYCODE_DPAD_UP;
			}
		}
		else if (x > 0.5f)
		{
			if (!dpadLatched)
			{
				dpadLatched = true;
				keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
			}
		}
		else if (x < -0.5f)
		{
			if (!dpadLatched)
			{
				dpadLatched = true;
				keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
			}
		}
		else
		{
			dpadLatched = false;
		}
		if (keyCode != -1)
		{
			try
			{
				final int key = keyCode;
				(new Thread()
				{
					@Override
					public void run()
					{
						Instrumentation instrumentation = new Instrumentation();
						instrumentation.sendKeyDownUpSync(key);
					}
				}).start();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * keyMapper may return null to swallow an event; otherwise the translated event continues, so
	 * later handlers see mapped key codes.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		event = keyMapper.translate(event);
		if (event == null)
			return true;
		return super.dispatchKeyEvent(event);
	}

	/**
	 * timestamp is in milliseconds (file modification or save time), playTime in seconds, and
	 * fileSize in bytes. file is null only for the save-mode placeholder.
	 */
	private class SaveEntry
	{
		Bitmap topBitmap;
		Bitmap bottomBitmap;
		VirtualPath file;
		String dateText;
		String slotLabel;
		String version;
		long timestamp;
		long playTime;
		long fileSize;
		int slot;
		int statusFlags;
		boolean isValid;
	}
}
