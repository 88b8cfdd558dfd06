/*
 * Builds the game list in three steps. onCreate starts IconCacheActivity; its result starts the
 * RomScanActivity busy screen and a worker thread that scans for games and decodes their icons.
 * The finished list goes back to the UI thread, which fills the ListView and closes the busy
 * screen. Each game's icon comes from its cache file or, failing that, from the core.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.R;
import com.aldetro.drastic.filesystem.GamePaths;
import com.aldetro.drastic.filesystem.VirtualPath;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The game list: every game below BASEPATH (all games folders when it is missing) with its name
 * and icon. A pick closes it with 4101 and the game's GAMEPATH and LOADSLOT (-1: no state).
 */
public class RomSelector extends Activity implements AdapterView.OnItemClickListener {

   /**
    * The request codes tell the two child screens' results apart in onActivityResult; only the
    * result for REQUEST_ICONCACHE is acted on.
    */
   private static final int REQUEST_ICONCACHE = 1;
   private static final int REQUEST_ROMSCAN = 2;

   private static class GameEntry {
      VirtualPath path;
      String name;
      Bitmap icon;
   }

   private VirtualPath basePath;
   private ListView gameList;

   /** The icon from the icon cache, or read from the game when it has no cached one; else null. */
   private Bitmap loadIcon(VirtualPath game, String name) {
      Context context = getApplicationContext();
      // info receives the header ints from the core; only bitmap and palette are used below.
      int[] info = new int[16];
      byte[] bitmap = new byte[1024];
      byte[] palette = new byte[256];
      // A cache file holds 16 info ints, 32x32 palette indices and 16 ARGB colours, as
      // IconCacheActivity writes them.
      try (DataInputStream in = new DataInputStream(GamePaths.getIconCachePath(context).child(name + ".ico").openInput(context))) {
         // Skips the 16 four-byte info ints.
         in.skipBytes(64);
         in.readFully(bitmap);
         in.readFully(palette);
      } catch (Exception e) {
         if (!DraSticJNI.getRomIconData(game.toPrefixedString(context), info, bitmap, palette)) {
            return null;
         }
      }
      int[] pixels = new int[32 * 32];
      ByteBuffer colours = ByteBuffer.wrap(palette);
      for (int i = 0; i < pixels.length; i++) {
         // The low four bits of each byte pick one of 16 colours, read as big-endian ARGB ints;
         // for example, index byte 0x23 uses colour 3, at bytes 12 to 15 of the palette.
         pixels[i] = colours.getInt((bitmap[i] & 0x0F) * 4);
      }
      return Bitmap.createBitmap(pixels, 32, 32, Bitmap.Config.ARGB_8888);
   }

   /** The games below basePath, by name; runs on a worker thread. */
   private List<GameEntry> scanGames() {
      Context context = getApplicationContext();
      List<GameEntry> games = new ArrayList<GameEntry>();
      for (VirtualPath file : basePath.listAll(context)) {
         String fileName = file.getCacheKey(context);
         String lower = fileName.toLowerCase(Locale.getDefault());
         // The extension test is a cheap filter before asking the core whether the file really
         // holds a game; a ".zip" without a game is skipped.
         if ((lower.endsWith(".nds") || lower.endsWith(".zip") || lower.endsWith(".7z") || lower.endsWith(".rar"))
               && DraSticJNI.isNdsFile(file.toPrefixedString(context))) {
            GameEntry entry = new GameEntry();
            entry.path = file;
            // Drops only the last extension, so "Game.v2.nds" becomes "Game.v2", which is also the
            // name of the icon cache file.
            entry.name = fileName.substring(0, fileName.lastIndexOf("."));
            entry.icon = loadIcon(file, entry.name);
            games.add(entry);
         }
      }
      // The sort ignores case, so "zelda" and "Zelda" sort together.
      Collections.sort(games, (a, b) -> a.name.compareToIgnoreCase(b.name));
      return games;
   }

   private void showGames(List<GameEntry> games) {
      gameList.setAdapter(new ArrayAdapter<GameEntry>(this, R.layout.romselector_item, games) {
         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the ListView offers one, so the icon must be set in
            // both branches.
            View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.romselector_item, parent, false);
            GameEntry entry = getItem(position);
            ((TextView) row.findViewById(R.id.rom_name)).setText(entry.name);
            if (entry.icon != null) {
               ((ImageView) row.findViewById(R.id.rom_icon)).setImageBitmap(entry.icon);
            } else {
               ((ImageView) row.findViewById(R.id.rom_icon)).setImageResource(R.drawable.ic_rom_default);
            }
            return row;
         }
      });
      // The busy screen stays until the list is filled.
      finishActivity(REQUEST_ROMSCAN);
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      GameEntry entry = (GameEntry) parent.getItemAtPosition(position);
      Intent result = new Intent();
      result.putExtra("GAMEPATH", entry.path);
      result.putExtra("LOADSLOT", -1);
      setResult(4101, result);
      finish();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The icon cache is built first, then the games are listed behind the busy screen.
      if (requestCode == REQUEST_ICONCACHE) {
         startActivityForResult(new Intent(this, RomScanActivity.class), REQUEST_ROMSCAN);
         // Scanning and icon decoding run off the UI thread; only showGames touches the views, so
         // it is posted back with runOnUiThread.
         new Thread(() -> {
            List<GameEntry> games = scanGames();
            runOnUiThread(() -> showGames(games));
         }).start();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.romselector);
      gameList = (ListView) findViewById(R.id.rom_list);
      gameList.setOnItemClickListener(this);
      basePath = getIntent().getParcelableExtra("BASEPATH");
      if (basePath == null) {
         basePath = GamePaths.getNullPath();
      }
      startActivityForResult(new Intent(this, IconCacheActivity.class), REQUEST_ICONCACHE);
   }
}
