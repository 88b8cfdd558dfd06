/*
 * Shows snapshots of the emulated screens as semi-transparent views placed at the stored
 * rectangles of the layout type given by the "LAYOUT" intent extra, and lets a game controller
 * move and resize the selected one. Input callbacks on the UI thread only set the step fields
 * stepX, stepY, zoomStep and moveDelay. A background thread reads them every 20 ms and posts
 * moveActive or resizeActive back to the UI thread. Every geometry change ends in setScreenBounds,
 * which enforces minimum size, aspect ratio and on-screen position. On Back, confirmExit copies
 * the view rectangles into a new state and, if anything differs, offers to save it through
 * LayoutStore before stopping the thread and finishing.
 */
package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.filesystem.VirtualPath;
import com.aldetro.drastic.R;

import store.LayoutStore;

import app.device.EmulatorSettings;
import app.device.ScreenLayoutState;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets a TV controller move and resize the emulated screens of one layout type, then save the
 * result.
 */
public class CustomizerTV extends Activity {
  /**
   * Returned by buildLayout and set as the content view; the screen views are added directly to
   * it, and the immersive flags are applied to it.
   */
  private RelativeLayout rootLayout;
  /**
   * Child that shows the chosen background bitmap; setBackground does nothing while it is null.
   */
  private RelativeLayout mainView = null;
  private RelativeLayout topScreen = null;
  private RelativeLayout bottomScreen = null;
  /**
   * The view that move, resize and the info text act on. It starts as topScreen and becomes
   * bottomScreen only when twoScreens is set.
   */
  private RelativeLayout activeScreen = null;
  private LayoutStore settings;
  private ScreenLayoutState layoutState;
  private Thread pollThread;
  private int layoutType;
  /**
   * Volatile so the poll thread sees the false written by stopInputLoop and leaves its loop.
   */
  private volatile boolean polling;
  /**
   * Pixels to move per 20 ms tick on each axis, written by the input handlers and read by the poll
   * thread.
   */
  private int stepX;
  private int stepY;
  /**
   * Width change in pixels per 20 ms tick; resizeActive clamps it to the range -5 to 5.
   */
  private int zoomStep;
  /**
   * Number of 20 ms ticks a held move waits before repeating; 400 / 20 gives 20 ticks, which is
   * 400 ms.
   */
  private int moveDelay;
  /**
   * Set by the background and reset buttons so that confirmExit shows the save menu even when the
   * rectangles match the loaded state.
   */
  private boolean changed;
  private ControllerUtil.ScreenSize screenSize;
  /**
   * Height-to-width ratio kept while resizing; onCreate sets it from layoutType.
   */
  private double scale;
  private TextView infoText = null;

  /**
   * With two screens this swaps the active view, dimming the one left to 0.4 and raising the new
   * one to 0.7. With one screen it only refreshes the info text.
   */
  private void switchActiveScreen() {
    if (layoutState.twoScreens) {
      if (activeScreen == topScreen) {
        activeScreen = bottomScreen;
        setViewAlpha(topScreen, 0.4f);
      } else {
        activeScreen = topScreen;
        setViewAlpha(bottomScreen, 0.4f);
      }
      setViewAlpha(activeScreen, 0.7f);
    }
    updateInfoText();
  }

  /**
   * Clamps a requested rectangle and applies it to the active view. The order is: negative origin
   * to 0, then minimum size, then a cap to the display with the other side recomputed from scale,
   * then a pull of the origin back so the far edge fits. It locks the same monitor as its callers,
   * which is allowed because Java monitors are reentrant.
   */
  private void setScreenBounds(int x, int y, int w, int h) {
    synchronized (this) {
      RelativeLayout.LayoutParams params =
          (RelativeLayout.LayoutParams) activeScreen.getLayoutParams();
      if (x < 0) x = 0;
      if (y < 0) y = 0;
      // Types 5 and 6 show rotated snapshots, so their minimum is 192 wide by 256 high; a size
      // below it in either direction is replaced entirely.
      if (layoutType == 5 || layoutType == 6) {
        if ((w < 192) || (h < 256)) {
          w = 192;
          h = 256;
        }
      } else if (layoutType == 4) {
        if (h < 192) {
          w = (int) Math.round(192 / scale);
          h = 192;
        }
      } else if ((w < 256) || (h < 192)) {
        w = 256;
        h = 192;
      }
      // Width is capped first and height second, so both fit. For example, with scale 0.75 on a
      // 1920x1080 display, 2000 wide becomes 1920x1440, then 1080 high and round(1080 / 0.75) =
      // 1440 wide.
      if (w >= screenSize.width) {
        w = screenSize.width;
        h = (int) Math.round((w) * scale);
      }
      if (h >= screenSize.height) {
        h = screenSize.height;
        w = (int) Math.round((h) / scale);
      }
      // Runs after the size caps, so w and h are no larger than the display and x, y end up no
      // less than 0.
      if ((x + w) >= screenSize.width) x = screenSize.width - w;
      if ((y + h) >= screenSize.height) y = screenSize.height - h;
      params.leftMargin = x;
      params.topMargin = y;
      params.width = w;
      params.height = h;
      activeScreen.setLayoutParams(params);
      updateInfoText();
    }
  }

  /**
   * Prints the active view's margins and size in fixed four-digit fields; the monospace typeface
   * set in onCreate keeps the columns aligned. infoText must already be looked up.
   */
  private synchronized void updateInfoText() {
    RelativeLayout.LayoutParams params =
        (RelativeLayout.LayoutParams) activeScreen.getLayoutParams();
    infoText.setText(
        String.format(
            "X: %4d\nY: %4d\nW: %4d\nH: %4d",
            params.leftMargin, params.topMargin, params.width, params.height));
  }

  /**
   * Changes the width by at most 5 pixels per call, derives the height from scale, and keeps the
   * top-left corner. For example, width 256 with delta 3 and scale 0.75 gives 259 by round(194.25)
   * = 194.
   */
  private void resizeActive(int delta) {
    synchronized (this) {
      RelativeLayout.LayoutParams params =
          (RelativeLayout.LayoutParams) activeScreen.getLayoutParams();
      if (delta < -5) {
        delta = -5;
      } else if (delta > 5) {
        delta = 5;
      }
      int newW = params.width + delta;
      int newH = (int) Math.round((newW) * scale);
      setScreenBounds(params.leftMargin, params.topMargin, newW, newH);
    }
  }

  /**
   * Inflates the editor, loads the stored layout and adds one or two screen views built from
   * native snapshots. Any exception is swallowed and null is returned, and onCreate passes that
   * result straight to setContentView.
   */
  private RelativeLayout buildLayout() {
    try {
      RelativeLayout topLayout =
          (RelativeLayout) getLayoutInflater().inflate(R.layout.customizer_tv, null, false);
      settings.load(layoutType, true);
      layoutState = settings.getSettings();
      mainView = ((RelativeLayout) topLayout.findViewById(R.id.customizer_main_view));
      if (settings.hasBackground()) {
        setBackground(settings.getBackground());
      }
      // Screen imgs
      int[] top = new int[256 * 192];
      int[] bottom = new int[256 * 192];
      // When the emulator shows its screens swapped, the top view gets the bottom image and the
      // bottom view gets the top image, so the preview matches the game.
      boolean swapped = EmulatorSettings.isScreenSwapped(getApplicationContext());
      DraSticJNI.getScreenBuffers(top, bottom);
      Bitmap topBmp =
          Bitmap.createBitmap(
              top, 256, 192, Bitmap.Config.ARGB_8888);
      Bitmap bottomBmp =
          Bitmap.createBitmap(
              bottom,
              256,
              192,
              Bitmap.Config.ARGB_8888);
      // Rotate positioned screencaps.
      if (layoutType == 5) {
        Matrix m = new Matrix();
        m.postRotate(-90);
        Bitmap rotated =
            Bitmap.createBitmap(
                topBmp,
                0,
                0,
                256,
                192,
                m,
                true);
        topBmp.recycle();
        topBmp = rotated;
        rotated =
            Bitmap.createBitmap(
                bottomBmp,
                0,
                0,
                256,
                192,
                m,
                true);
        bottomBmp.recycle();
        bottomBmp = rotated;
      } else if (layoutType == 6) {
        Matrix m = new Matrix();
        m.postRotate(90);
        Bitmap rotated =
            Bitmap.createBitmap(
                topBmp,
                0,
                0,
                256,
                192,
                m,
                true);
        topBmp.recycle();
        topBmp = rotated;
        rotated =
            Bitmap.createBitmap(
                bottomBmp,
                0,
                0,
                256,
                192,
                m,
                true);
        bottomBmp.recycle();
        bottomBmp = rotated;
      }
      // The views are sized only by the stored rectangles, not by the bitmap size.
      topScreen =
          (RelativeLayout)
              getLayoutInflater().inflate(R.layout.layout_screen, null, false);
      ((ImageView) topScreen.findViewById(R.id.layoutscreenimg))
          .setImageBitmap(swapped ? bottomBmp : topBmp);
      ((ImageView) topScreen.findViewById(R.id.layoutresize)).setVisibility(View.INVISIBLE);
      RelativeLayout.LayoutParams topParams =
          new RelativeLayout.LayoutParams(layoutState.topScreen.width, layoutState.topScreen.height);
      topParams.leftMargin = layoutState.topScreen.left;
      topParams.topMargin = layoutState.topScreen.top;
      topLayout.addView(topScreen, topParams);
      // The active view is drawn at 0.7 alpha and the inactive one at 0.4.
      setViewAlpha(topScreen, 0.7f);
      // The second view exists only when twoScreens is set; every later access to bottomScreen checks
      // twoScreens first.
      if (layoutState.twoScreens) {
        bottomScreen =
            (RelativeLayout)
                getLayoutInflater().inflate(R.layout.layout_screen, null, false);
        ((ImageView) bottomScreen.findViewById(R.id.layoutscreenimg))
            .setImageBitmap(swapped ? topBmp : bottomBmp);
        ((ImageView) bottomScreen.findViewById(R.id.layoutresize)).setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams bottomParams =
            new RelativeLayout.LayoutParams(layoutState.bottomScreen.width, layoutState.bottomScreen.height);
        bottomParams.leftMargin = layoutState.bottomScreen.left;
        bottomParams.topMargin = layoutState.bottomScreen.top;
        topLayout.addView(bottomScreen, bottomParams);
        setViewAlpha(bottomScreen, 0.4f);
      } else {
        bottomScreen = null;
      }
      activeScreen = topScreen;
      return topLayout;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Moves by at most 10 pixels per axis per call and keeps the size; setScreenBounds then keeps
   * the view on the display.
   */
  private synchronized void moveActive(int dx, int dy) {
    RelativeLayout.LayoutParams params =
        (RelativeLayout.LayoutParams) activeScreen.getLayoutParams();
    if (dx > 10) dx = 10;
    else if (dx < -10) dx = -10;
    if (dy > 10) dy = 10;
    else if (dy < -10) dy = -10;
    setScreenBounds(params.leftMargin + dx, params.topMargin + dy, params.width, params.height);
  }

  /**
   * Called from the start menu. It loads the stored layout with the given flag and reapplies its
   * rectangles and background to the existing views without rebuilding them, so buildLayout must
   * have run first.
   */
  final void reloadState(boolean custom) {
    settings.load(layoutType, custom);
    layoutState = settings.getSettings();
    RelativeLayout.LayoutParams topParams =
        (RelativeLayout.LayoutParams) topScreen.getLayoutParams();
    topParams.leftMargin = layoutState.topScreen.left;
    topParams.topMargin = layoutState.topScreen.top;
    topParams.width = layoutState.topScreen.width;
    topParams.height = layoutState.topScreen.height;
    topScreen.setLayoutParams(topParams);
    if (layoutState.twoScreens) {
      RelativeLayout.LayoutParams bottomParams =
          (RelativeLayout.LayoutParams) bottomScreen.getLayoutParams();
      bottomParams.leftMargin = layoutState.bottomScreen.left;
      bottomParams.topMargin = layoutState.bottomScreen.top;
      bottomParams.width = layoutState.bottomScreen.width;
      bottomParams.height = layoutState.bottomScreen.height;
      bottomScreen.setLayoutParams(bottomParams);
    }
    setBackground(settings.getBackground());
    updateInfoText();
  }

  /**
   * Lists the background files, with a remove entry first when a background is set. For example,
   * with one set and two files the items are [remove, keyA, keyB], and picking 2 stores keyB. With
   * no files and none set, it shows the backgrounds folder instead. Exceptions are swallowed.
   */
  private void showBackgroundDialog() {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      VirtualPath[] bgs = EmulatorSettings.listBackgrounds(getApplicationContext());
      boolean bgSet = settings.hasBackground();
      boolean foundBgs = (bgs != null) && (bgs.length > 0);
      final ArrayList<String> names = new ArrayList<String>();
      if (bgSet) {
        names.add(getResources().getString(R.string.str_cm_removebg));
      }
      if (foundBgs) {
        for (VirtualPath bg : bgs) {
          names.add(bg.getCacheKey(getApplicationContext()));
        }
      }
      builder.setTitle(R.string.str_cm_editbg);
      if (!foundBgs && !bgSet) {
        builder
            .setMessage(
                getResources().getString(R.string.str_cm_nobgfound)
                    + " "
                    + EmulatorSettings.getBackgroundsDir())
            .setCancelable(false)
            .setPositiveButton(
                getResources().getString(R.string.str_menu_continue),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                  }
                });
      } else {
        final String[] items = new String[names.size()];
        names.toArray(items);
        builder.setItems(
            items,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int item) {
                // Index 0 is the remove entry only when a background is set; otherwise index 0 is
                // the first file.
                if (bgSet && (item == 0)) {
                  settings.setBackground(null);
                  setBackground(null);
                  dialog.dismiss();
                  return;
                }
                if (foundBgs) {
                  if ((items != null) && (items.length > item)) {
                    settings.setBackground(items[item]);
                    setBackground(settings.getBackground());
                  }
                }
                dialog.dismiss();
              }
            });
      }
      AlertDialog bgDialog = builder.create();
      bgDialog.show();
    } catch (Exception e) {
    }
  }

  /**
   * API 16 and later use setBackground and older versions use setBackgroundDrawable; null clears
   * the background. Does nothing before mainView exists.
   */
  private void setBackground(Bitmap bg) {
    if (mainView != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        if (bg != null) {
          mainView.setBackground(new BitmapDrawable(getResources(), bg));
        } else {
          mainView.setBackground(null);
        }
      } else {
        if (bg != null) {
          mainView.setBackgroundDrawable(new BitmapDrawable(getResources(), bg));
        } else {
          mainView.setBackgroundDrawable(null);
        }
      }
    }
  }

  /**
   * Copies the on-screen rectangles into state. The second rectangle is copied only when
   * state.twoScreens is set and the view exists.
   */
  private void storeRects(ScreenLayoutState state) {
    if (state != null) {
      RelativeLayout.LayoutParams params =
          (RelativeLayout.LayoutParams) topScreen.getLayoutParams();
      state.topScreen.left = params.leftMargin;
      state.topScreen.top = params.topMargin;
      state.topScreen.width = params.width;
      state.topScreen.height = params.height;
      if (state.twoScreens && (bottomScreen != null)) {
        params = (RelativeLayout.LayoutParams) bottomScreen.getLayoutParams();
        state.bottomScreen.left = params.leftMargin;
        state.bottomScreen.top = params.topMargin;
        state.bottomScreen.width = params.width;
        state.bottomScreen.height = params.height;
      }
    }
  }

  /**
   * Replaces the stored layout with the default for this type, reapplies its rectangles and clears
   * the background. Unlike reloadState, it never reads the stored background.
   */
  final void resetLayout() {
    settings.resetToDefault(layoutType);
    layoutState = settings.getSettings();
    RelativeLayout.LayoutParams topParams =
        (RelativeLayout.LayoutParams) topScreen.getLayoutParams();
    topParams.leftMargin = layoutState.topScreen.left;
    topParams.topMargin = layoutState.topScreen.top;
    topParams.width = layoutState.topScreen.width;
    topParams.height = layoutState.topScreen.height;
    topScreen.setLayoutParams(topParams);
    if (layoutState.twoScreens) {
      RelativeLayout.LayoutParams bottomParams =
          (RelativeLayout.LayoutParams) bottomScreen.getLayoutParams();
      bottomParams.leftMargin = layoutState.bottomScreen.left;
      bottomParams.topMargin = layoutState.bottomScreen.top;
      bottomParams.width = layoutState.bottomScreen.width;
      bottomParams.height = layoutState.bottomScreen.height;
      bottomScreen.setLayoutParams(bottomParams);
    }
    setBackground(null);
    updateInfoText();
  }

  /**
   * Any exception from setAlpha is ignored, and the view keeps its current opacity.
   */
  @SuppressLint("NewApi")
  private void setViewAlpha(View view, float alpha) {
    try {
      view.setAlpha(alpha);
    } catch (Exception e) {
    }
  }

  /**
   * Builds a state from the on-screen rectangles and finishes at once when nothing changed.
   * Otherwise it shows the end menu: index 0 saves with flag false, index 1 saves with flag true,
   * index 2 keeps editing, and any other index closes without saving.
   */
  private void confirmExit() {
    final ScreenLayoutState copy = new ScreenLayoutState();
    // twoScreens must be set before storeRects, which reads it to decide whether to copy the second
    // screen.
    copy.twoScreens = layoutState.twoScreens;
    final CustomizerTV tv = this;
    storeRects(copy);
    // A fresh state that equals the loaded one, with no background or reset action, needs no
    // prompt.
    if (!changed && copy.equalsState(layoutState)) {
      stopInputLoop();
      finish();
      return;
    }
    runOnUiThread(
        new Runnable() {
          public void run() {
            AlertDialog.Builder confirm = new AlertDialog.Builder(tv);
            confirm
                .setTitle(getResources().getString(R.string.str_editor_tv_end_msg))
                .setItems(
                    getResources().getStringArray(R.array.set_editor_endmenu_tv),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int item) {
                        // Saving writes the copy into the store before saveLayout, so the file
                        // holds the edited rectangles.
                        boolean close = true;
                        switch (item) {
                          case 1:
                            settings.writeSettings(copy);
                            settings.saveLayout(true, layoutType);
                            break;
                          case 0:
                            settings.writeSettings(copy);
                            settings.saveLayout(false, layoutType);
                            break;
                          case 2:
                            close = false;
                            break;
                          default:
                            break;
                        }
                        dialog.dismiss();
                        if (close) {
                          stopInputLoop();
                          finish();
                        }
                      }
                    });
            AlertDialog ad = confirm.create();
            ad.show();
          }
        });
  }

  /**
   * AlertDialog.Builder.setView(int) exists only from API 21, so on older versions the help button
   * does nothing.
   */
  @SuppressLint("NewApi")
  private void showHelp() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setView(R.layout.help_customizer_tv);
      AlertDialog helpDialog = builder.create();
      helpDialog.show();
    }
  }

  /**
   * Stops any running poller first so only one thread drives the view. Each 20 ms tick, a nonzero
   * move waits out moveDelay ticks and then posts a move every tick. For example, a held d-pad key
   * starts after 400 ms and then moves 1 pixel per tick, which is 50 pixels a second. Zoom is
   * posted every tick with no delay.
   */
  private void startInputLoop() {
    if (pollThread != null) {
      stopInputLoop();
    }
    polling = true;
    final CustomizerTV activity = this;
    pollThread =
        new Thread(
            new Runnable() {
              public void run() {
                while (polling) {
                  try {
                    if ((stepX != 0) || (stepY != 0)) {
                      if (moveDelay > 0) {
                        moveDelay--;
                      } else {
                        activity.runOnUiThread(
                            new Runnable() {
                              public void run() {
                                // stepX and stepY are read when the UI thread runs this, not when
                                // it was posted.
                                moveActive(stepX, stepY);
                              }
                            });
                      }
                    }
                    if (zoomStep != 0.0f) {
                      activity.runOnUiThread(
                          new Runnable() {
                            public void run() {
                              resizeActive(zoomStep);
                            }
                          });
                    }
                    // An interrupt only skips this sleep; the loop runs until polling is false.
                    Thread.sleep(20);
                  } catch (InterruptedException ie) {
                  }
                }
              }
            });
    pollThread.start();
  }

  /**
   * Clears the flag and then waits for the thread, which ends within about one 20 ms sleep. It
   * must not be called from the poll thread itself. Moves already posted to the UI thread can
   * still run after it returns.
   */
  private void stopInputLoop() {
    polling = false;
    if (pollThread != null) {
      try {
        pollThread.join();
      } catch (InterruptedException e) {
      }
      pollThread = null;
    }
  }

  /**
   * Order matters here. layoutType and screenSize must exist before LayoutStore and buildLayout,
   * infoText is looked up only after setContentView because it lives in the inflated layout, scale
   * is set before any resize can happen, and the poll thread starts last.
   */
  @Override
  @SuppressLint("NewApi")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // When restored without loaded emulator settings, the editor returns result 4113 and closes
    // instead of building views.
    if (!EmulatorSettings.settingsLoaded) {
      if (savedInstanceState != null) {
        this.setResult(4113);
        finish();
        return;
      }
    }
    layoutType = this.getIntent().getExtras().getInt("LAYOUT");
    stepX = 0;
    stepY = 0;
    zoomStep = 0;
    // 20 ticks of the 20 ms poll, so a held d-pad key waits 400 ms before moving.
    moveDelay = 400 / 20;
    changed = false;
    screenSize = ControllerUtil.getScreenSize(this, null);
    settings = new LayoutStore(getApplicationContext(), screenSize.width, screenSize.height, true);
    rootLayout = buildLayout();
    setContentView(rootLayout);
    infoText = (TextView) findViewById(R.id.tv_editor_info);
    infoText.setTypeface(Typeface.MONOSPACE);
    rootLayout.bringChildToFront(findViewById(R.id.tv_editor_help_icon));
    rootLayout.bringChildToFront(infoText);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
    // Set screen ratio based on selected layout.
    switch (layoutType) {
      // Type 4 keeps the display ratio, for example 1080 / 1920 = 0.5625. Types 5 and 6 are
      // rotated, so 256 / 192 is about 1.333. Every other type uses 192 / 256 = 0.75.
      case 4:
        scale = (double) screenSize.height / (double) screenSize.width;
        break;
      case 5:
      case 6:
        scale = 256.0 / 192.0;
        break;
      default:
        scale = 192.0 / 256.0;
        break;
    }
    boolean exists = EmulatorSettings.layoutConfigExists(getApplicationContext(), layoutType, false);
    boolean backupExists = EmulatorSettings.layoutConfigExists(getApplicationContext(), layoutType, true);
    // With no saved or backup file, no start menu is shown and the layout buildLayout loaded is
    // kept.
    if (!exists && !backupExists) {
      updateInfoText();
    } else {
      // The first entry is always present, then the saved entry if the file exists, then the
      // backup entry if that file exists. So index 1 is the saved file when exists is true and the
      // backup otherwise, which StartMenuClickListener resolves through the saved flag.
      List<String> options = new ArrayList<String>();
      String[] startItems = getResources().getStringArray(R.array.set_editor_startmenu_tv);
      options.add(startItems[0]);
      if (exists) {
        options.add(startItems[1]);
      }
      if (backupExists) {
        options.add(startItems[2]);
      }
      String[] items = new String[options.size()];
      options.toArray(items);
      Runnable menu = new StartMenuRunnable(this, this, items, exists);
      runOnUiThread(menu);
    }
    startInputLoop();
  }

  /**
   * Stops the poll thread when the editor goes away without the end menu.
   */
  @Override
  protected void onDestroy() {
    stopInputLoop();
    super.onDestroy();
  }

  /**
   * Uses a dead zone of 0.15 and rescales the rest to full range. For example, a stick at 0.6
   * gives (0.45 / 0.85) * 10 = 5.29, truncated to 5 pixels per tick, and full deflection gives 10.
   * A hat press moves 1 pixel at once and sets the step for repeats after moveDelay. A stick
   * clears moveDelay, so it moves from the next tick.
   */
  @SuppressLint("NewApi")
  @Override
  public boolean onGenericMotionEvent(MotionEvent event) {
    float dpad_x = event.getAxisValue(MotionEvent.AXIS_X);
    float dpad_y = event.getAxisValue(MotionEvent.AXIS_Y);
    float hat_x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
    float hat_y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
    if ((hat_x > 0.15f) || (hat_x < -0.15f)) {
      moveActive(stepX = (int) hat_x, 0);
    } else if (dpad_x >= 0.15f) {
      stepX = (int) ((dpad_x - 0.15f) * (1 / (1 - 0.15f)) * 10);
      moveDelay = 0;
    } else if (dpad_x <= -0.15f) {
      stepX = (int) (Math.abs(dpad_x + 0.15f) * (1 / (1 - 0.15f)) * -10);
      moveDelay = 0;
    } else {
      stepX = 0;
    }
    if ((hat_y > 0.15f) || (hat_y < -0.15f)) {
      moveActive(0, stepY = (int) hat_y);
    } else if (dpad_y >= 0.15f) {
      stepY = (int) ((dpad_y - 0.15f) * (1 / (1 - 0.15f)) * 10);
      moveDelay = 0;
    } else if (dpad_y <= -0.15f) {
      stepY = (int) (Math.abs(dpad_y + 0.15f) * (1 / (1 - 0.15f)) * -10);
      moveDelay = 0;
    } else {
      stepY = 0;
    }
    // Re-arms the repeat delay once both axes are idle.
    if ((stepX == 0) && (stepY == 0)) {
      moveDelay = 400 / 20;
    }
    float joy1_x = event.getAxisValue(MotionEvent.AXIS_Z);
    float joy1_y = event.getAxisValue(MotionEvent.AXIS_RZ);
    float joy2_x = event.getAxisValue(MotionEvent.AXIS_RX);
    float joy2_y = event.getAxisValue(MotionEvent.AXIS_RY);
    // Fall back to the other stick, then to the triggers.
    if ((Math.abs(joy1_x) < 0.15f) && (Math.abs(joy1_y) < 0.15f)) {
      joy1_x = joy2_x;
      joy1_y = joy2_y;
    }
    if ((Math.abs(joy1_x) < 0.15f) && (Math.abs(joy1_y) < 0.15f)) {
      joy1_x = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
      joy1_y = -event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
    }
    float delta = 0.0f;
    // The horizontal axis wins over the vertical one. The zoom speed is rescaled to at most 5, and
    // the right trigger grows while the left trigger shrinks because its value is negated. For
    // example, a right trigger at 0.5 gives (0.35 / 0.85) * 5 = 2.06, truncated to 2.
    if (Math.abs(joy1_x) >= 0.15f) {
      delta = (Math.abs(joy1_x) - 0.15f) * (1 / (1 - 0.15f)) * 5;
      zoomStep = (int) (delta * Math.signum(joy1_x));
    } else if (Math.abs(joy1_y) >= 0.15f) {
      delta = (Math.abs(joy1_y) - 0.15f) * (1 / (1 - 0.15f)) * 5;
      zoomStep = (int) (delta * Math.signum(joy1_y));
    } else {
      zoomStep = 0;
    }
    return true;
  }

  /**
   * A d-pad key only sets a 1-pixel step, and the poll thread moves once the delay runs out.
   * Shoulder buttons resize by 1 pixel per key event. Every key is consumed here, including Back,
   * which acts on release.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        stepX = -1;
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        stepX = 1;
        break;
      case KeyEvent.KEYCODE_DPAD_UP:
        stepY = -1;
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        stepY = 1;
        break;
      case KeyEvent.KEYCODE_BUTTON_R1:
      case KeyEvent.KEYCODE_BUTTON_R2:
        resizeActive(1);
        return true;
      case KeyEvent.KEYCODE_BUTTON_L1:
      case KeyEvent.KEYCODE_BUTTON_L2:
        resizeActive(-1);
        return true;
      case KeyEvent.KEYCODE_BUTTON_A:
        switchActiveScreen();
        break;
      case KeyEvent.KEYCODE_BUTTON_B:
        changed = true;
        showBackgroundDialog();
        break;
      case KeyEvent.KEYCODE_BUTTON_Y:
        resetLayout();
        changed = true;
        break;
      case KeyEvent.KEYCODE_BUTTON_X:
        showHelp();
        break;
    }
    return true;
  }

  /**
   * Returning true without calling super keeps the default Back handling from finishing the
   * activity, so confirmExit decides instead.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        confirmExit();
        break;
      // Releasing a d-pad key stops its move and arms the repeat delay for the next press.
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        stepX = 0;
        moveDelay = 400 / 20;
        break;
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN:
        stepY = 0;
        moveDelay = 400 / 20;
        break;
    }
    return true;
  }

  /**
   * Reapplies the immersive flags when focus returns, for example after a dialog closes.
   */
  @SuppressLint("NewApi")
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
      rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
  }
}
