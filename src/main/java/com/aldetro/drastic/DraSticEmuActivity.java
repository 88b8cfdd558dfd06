/*
 * Runs one emulation session: a single static emulator thread runs this activity's run method,
 * which configures the native core through DraSticJNI, starts the game and finishes the activity
 * once startGame returns. Key, joystick and touch input is turned into button, pointer and analog
 * calls on the GL view. Three self-reposting handler loops (performance text on the UI thread,
 * rumble polling and a busy-work load, each of the last two on its own HandlerThread) start on
 * window focus and stop whenever the shared paused flag is set. Pause, resume and the in-game menu
 * each call pauseSystem(1) before pausing the view and pauseSystem(0) alongside resuming it. The
 * menu's result codes decide whether to re-layout, refresh or leave.
 */
package com.aldetro.drastic;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Color;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.EmulatorSettings;
import app.overlay.KeyMapper;

import com.aldetro.drastic.filesystem.DraSticPathCache;
import com.aldetro.drastic.filesystem.VirtualPath;
import com.aldetro.drastic.ui.ControllerUtil;
import com.aldetro.drastic.ui.GameMenu;
import com.aldetro.drastic.R;

import font.IntegerCache;

@SuppressLint("DefaultLocale")
public class DraSticEmuActivity extends Activity implements Runnable {
   /**
    * Static, so the running emulator survives the activity being recreated; onCreate only starts a
    * new thread when this is null and there is no saved state.
    */
   private static Thread emuThread;

   private SettingsObserver     settingsObserver;
   private DraSticGlView        glView    = null;
   /**
    * Set by stopEmulation before it asks the core to quit, so run can tell a requested stop from a
    * normal game end and skip its own finish call.
    */
   private boolean              quitting;
   private TextView             perfText;
   private Handler              uiHandler;
   private HandlerThread        rumbleThread;
   private Handler              rumbleHandler;
   private HandlerThread        loadThread;
   private Handler              loadHandler;
   private boolean              rumbling  = false;
   /**
    * Bits 0 to 3 hold up, down, left and right as last reported by joystick axes; updateDpad
    * compares new axis values against these bits.
    */
   private int                  dpadState;
   private boolean              hasRumble = false;
   private boolean              rumbleWarned = false;
   private Vibrator             vibrator;
   private VirtualPath          gamePath;
   private int                  loadSlot;
   private boolean              isTv;
   /**
    * Set by openGameMenu and read once by the next onPause, which passes its inverse to saveState
    * and then clears it.
    */
   private boolean              suppressSave;
   private IntegerCache         session;
   private boolean              windowFocused;

   /**
    * Hides the navigation and status bars; onCreate adds the immersive-sticky flag on KitKat and
    * later, before any code applies the flags.
    */
   private int                  uiVisibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

   private int lastFrame;
   private int frameCount;
   /**
    * Shared stop signal for the perf, rumble and load loops: each one reposts itself only while
    * this is false.
    */
   private boolean paused;
   private boolean started;
   private long lastMenuTime;

   private KeyMapper keyMapper;

   private Presentation presentation = null;
   private PresentationRouteCallback routeCallback = null;

   /**
    * Turns analog stick and hat values into four digital directions, sending only changed
    * directions to the view and returning whether any changed. A value at or past 0.5 in either
    * direction counts as pressed, and the stick and hat are OR-ed. For example, with dpadState 0
    * and yAxis 0.8, up becomes true, bit 0 flips, button 14 is set pressed and the method returns
    * true; a second event with the same value flips nothing and returns false.
    */
   private boolean updateDpad(float xAxis, float yAxis, float hatX, float hatY) {
	   int newState = dpadState;

	   boolean up = (dpadState & (1 << 0)) != 0;
	   boolean down = (dpadState & (1 << 1)) != 0;
	   boolean left = (dpadState & (1 << 2)) != 0;
	   boolean right = (dpadState & (1 << 3)) != 0;

	   // Positive y maps to up and negative y to down here, the reverse of the left and right test
	   // on x.
	   boolean pup = ((yAxis >= 0.5f) || (hatY >= 0.5f));
	   boolean pdown = ((yAxis <= -0.5f) || (hatY <= -0.5f));
	   boolean pleft = ((xAxis <= -0.5f) || (hatX <= -0.5f));
	   boolean pright = ((xAxis >= 0.5f) || (hatX >= 0.5f));

	   // Each direction is XOR-toggled only when its wanted state differs from the stored bit, so
	   // the view receives one press and one release per transition, not one per motion event.
	   if (up != pup) {
		   newState ^= (1 << 0);
		   glView.setButtonState(14, pup);
	   }
	   if (down != pdown) {
		   newState ^= (1 << 1);
		   glView.setButtonState(12, pdown);
	   }
	   if (left != pleft) {
		   newState ^= (1 << 2);
		   glView.setButtonState(15, pleft);
	   }
	   if (right != pright) {
		   newState ^= (1 << 3);
		   glView.setButtonState(13, pright);
	   }

	   // Compared before the assignment, so the result reports whether this event changed any
	   // direction.
	   boolean ret = dpadState != newState;

	   dpadState = newState;

	   return ret;
   }

   @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
   private class PresentationDisplay extends Presentation
   {
      public PresentationDisplay(Context context, Display display, int theme) {
         super(context, display, theme);
      }

      @Override
      protected void onCreate(Bundle savedInstanceState)
      {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.extdisplay);
      }
   }

   /**
    * Kept in routeCallback so dismissPresentation can unregister it from the MediaRouter.
    */
   @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
   private class PresentationRouteCallback extends MediaRouter.SimpleCallback
   {
      /**
       * When a presentation already exists, any route change dismisses it and returns. A
       * presentation is built only when none is held and the route is enabled.
       */
      @Override
      public void onRoutePresentationDisplayChanged(MediaRouter router, android.media.MediaRouter.RouteInfo info) {
         if (info == null || !info.isEnabled() || (presentation != null)) {
            if (presentation != null)
               presentation.dismiss();
            presentation = null;
            return;
         }

         if (info != null && info.isEnabled() && (presentation == null)) {
            presentation = new PresentationDisplay(DraSticEmuActivity.this, info.getPresentationDisplay(), android.R.style.Theme_Holo_Light_NoActionBar);
            presentation.show();
         }
      }
   }

   @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
   private void dismissPresentation() {
      // With external display type 0, showPresentation never registered a callback, so there is
      // nothing to undo.
      if (EmulatorSettings.extDisplayType == 0) {
         return;
      }

      if (routeCallback != null) {
         // Any exception raised while unregistering or dismissing is swallowed, and routeCallback
         // is cleared only when removeCallback succeeds.
         try {
            MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
            mediaRouter.removeCallback(routeCallback);
            routeCallback = null;
            presentation.dismiss();
         } catch (Exception e) {}
      }
   }

   /**
    * Order matters: quitting is set first so run sees it once startGame returns, the join waits
    * for that thread to end, and only then are native resources released. Does nothing when no
    * emulator thread exists.
    */
   private void stopEmulation() {
      if (emuThread != null) {
         quitting = true;
         DraSticJNI.quitSystem();

         try {
            emuThread.join();
         } catch (InterruptedException e) {}
         emuThread = null;

         DraSticJNI.releaseSystem();
      }
   }

   @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
   private void showPresentation() {
      // External display type 0 disables presentations, so no callback is registered.
      if (EmulatorSettings.extDisplayType == 0) {
         return;
      }

      MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);

      if (mediaRouter != null) {
         routeCallback = new PresentationRouteCallback();
         // Later route changes are handled by the callback.
         mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routeCallback);
      }

      // The route selected at startup is also checked directly, so a display that is already
      // connected shows the presentation without waiting for a route change.
      MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);

      if (route != null && route.isEnabled() && (route.getPresentationDisplay() != null)) {
         presentation = new PresentationDisplay(this, route.getPresentationDisplay(), android.R.style.Theme_Holo_NoActionBar_Fullscreen);
         presentation.show();
      }
   }

   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      // Every key event passes through the KeyMapper first; a null translation drops the event but
      // still reports it as handled, so neither the key handlers nor the system see it.
      KeyEvent mapped = keyMapper.translate(event);

      if (mapped != null) {
         return super.dispatchKeyEvent(mapped);
      }

      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data){
      // Request code 4 is the GameMenu launched by openGameMenu. Volume is re-applied first
      // because the menu may have changed it, and every branch that stays in the activity resumes
      // both the core and the view.
      if (requestCode == 4) {
         DraSticJNI.setAudioVolume(EmulatorSettings.volume * 10);

         // Recomputes orientation the same way onCreate does, with one difference: the default
         // case here is SCREEN_ORIENTATION_USER where onCreate uses SENSOR. The new layout is then
         // pushed to the view.
         if (resultCode == 4098) {  // UI rotate
            int mode = EmulatorSettings.getScreenLayout(getApplicationContext());

            if (!isTv) {
               if (mode == 2) {
                  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
               } else {
                  if (EmulatorSettings.rotationMode == 1) {
                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                  } else {
                     setRequestedOrientation((EmulatorSettings.rotationMode == 2) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_USER);
                  }
               }
            }

            glView.setScreenLayout(mode);
            glView.onResume();
            DraSticJNI.pauseSystem(0);

            return;
         }

         if (resultCode == 4107) {  // Hinge close
            DraSticJNI.setHingeStatus(true);

            glView.onResume();
            DraSticJNI.pauseSystem(0);

            return;
         } else if (resultCode == 4102) {
            glView.refresh();
            DraSticJNI.pauseSystem(0);

            glView.onResume();

            return;
         } else if (resultCode == 4104) {
            setResult(4097, getIntent());
            finish();
            return;
         } else if (resultCode == 4105) {
            setResult(4105, getIntent());
            finish();
            return;
         }

         // Any other result code, including a plain back from the menu, just resumes the emulation
         // and the view.
         DraSticJNI.pauseSystem(0);
         glView.onResume();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // On Android P and later the window also gets FLAG_DIM_BEHIND along with fullscreen.
      final int hideFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
         WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND :
         WindowManager.LayoutParams.FLAG_FULLSCREEN;

      getWindow().setFlags(hideFlag, hideFlag);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         uiVisibilityFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      }

      boolean needPathReset = false;

      // Static settings are not loaded when the process was restarted; needPathReset remembers
      // this so a recreated activity can detect it further down.
      if (!EmulatorSettings.settingsLoaded) {
         needPathReset = true;

         EmulatorSettings.loadPaths(getApplicationContext());
         EmulatorSettings.loadSettings(getApplicationContext());

         ControllerUtil.log("EmuActivity:: Config reloaded.");
      }

      isTv = ControllerUtil.isTv(this);

      suppressSave = false;

      // TV devices keep their default orientation and get the TV theme; other devices pick one
      // from layout mode and rotationMode, where layout 2 forces portrait, rotation 1 forces
      // landscape, rotation 2 forces reverse landscape and anything else follows the sensor.
      if (isTv) {
         setTheme(R.style.AppTvTheme);
      } else {
         int mode = EmulatorSettings.getScreenLayout(getApplicationContext());

         if (mode == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
         } else {
            if (EmulatorSettings.rotationMode == 1) {
               setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
               setRequestedOrientation((EmulatorSettings.rotationMode == 2) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
         }
      }

      keyMapper = KeyMapper.getInstance();
      session = new IntegerCache();
      windowFocused = false;
      quitting = false;
      dpadState = 0;

      setContentView(R.layout.emuview);

      glView = (DraSticGlView)findViewById(R.id.glview);
      glView.initialize(this, isTv);

      uiHandler = new Handler();

      // Rumble and busy-work loops each get their own looper thread so their polling and delays
      // never run on the UI thread; onDestroy quits and joins both.
      rumbleThread = new HandlerThread("RumbleThread");
      rumbleThread.start();
      rumbleHandler = new Handler(rumbleThread.getLooper());

      loadThread = new HandlerThread("LoadThread");
      loadThread.start();
      loadHandler = new Handler(loadThread.getLooper());

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         glView.setSystemUiVisibility(uiVisibilityFlags);

         // Retries every 250 ms until all wanted visibility flags are present on the view, then
         // stops reposting.
         uiHandler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  if ((glView.getSystemUiVisibility() & uiVisibilityFlags) != uiVisibilityFlags) {
                     glView.setSystemUiVisibility(uiVisibilityFlags);
                     uiHandler.postDelayed(this, 250);
                  }
               }
         }, 250);

         try {
            // Any change under Settings.System re-applies the visibility flags through
            // SettingsObserver; failures to register are ignored, and onDestroy unregisters it.
            settingsObserver = new SettingsObserver(uiHandler);
            getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
         } catch (Exception e) {}
      }

      perfText = new TextView(getApplicationContext());
      perfText.setText("000.0%%/000.0%%");
      perfText.setTextColor(Color.BLACK);
      addContentView(perfText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      // getExtras is dereferenced without a check, so the launching intent must carry extras.
      // loadSlot defaults to -1 when LOADSLOT is absent, and is passed to startGame unchanged.
      VirtualPath path = getIntent().getExtras().getParcelable("GAMEPATH");
      if (path != null) {
         gamePath = path;

         loadSlot = -1;
         if (getIntent().getExtras().containsKey("LOADSLOT")) {
            loadSlot = getIntent().getExtras().getInt("LOADSLOT");
         }
      }

      // Starting the menu debounce clock here means openGameMenu ignores requests during the first
      // second.
      lastMenuTime = System.currentTimeMillis();
      started = false;
      frameCount = 0;
      lastFrame = -1;

      DraSticJNI.setAudioVolume(EmulatorSettings.volume * 10);

      // A fresh launch starts the emulator thread at maximum priority. An uncaught exception on it
      // is logged and finishes the activity.
      if ((savedInstanceState == null) && (emuThread == null)) {
         emuThread = new Thread(this);

         emuThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
               public void uncaughtException(Thread thread, Throwable ex) {
                  ControllerUtil.log("Uncaught exception: " + ex.getMessage());
                  finish();
               }
            });

         emuThread.setPriority(Thread.MAX_PRIORITY);
         emuThread.start();
      } else {
         // A recreated activity whose process had lost its settings cannot reuse the old session,
         // so it stops any emulator thread, reports 4113 and closes.
         if (needPathReset) {
            stopEmulation();

            setResult(4113);
            finish();

            return;
         }
      }

      if (!isTv && ControllerUtil.hasPresentationSupport()) {
         showPresentation();
      }
   }

   @Override
   public void onDestroy() {
      // Handlers are cleared, then each HandlerThread is quit and joined so no rumble or load
      // runnable can run after the activity is gone.
      if (!isTv && ControllerUtil.hasPresentationSupport()) {
         dismissPresentation();
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         try {
            getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
         } catch (Exception e) {
         }
      }

      paused = true;

      if (uiHandler != null) {
         uiHandler.removeCallbacksAndMessages(null);
      }
      if (rumbleHandler != null) {
         rumbleHandler.removeCallbacksAndMessages(null);
         rumbleThread.quit();
         try {
            rumbleThread.join();
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
      if (loadHandler != null) {
         loadHandler.removeCallbacksAndMessages(null);
         loadThread.quit();
         try {
            loadThread.join();
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      // The emulator is stopped only when the activity is really finishing; on a configuration
      // change the static thread keeps running for the new instance.
      if (isFinishing()) {
         stopEmulation();
      }

      glView.release();

      super.onDestroy();
   }

   @SuppressLint("NewApi")
   @Override
   public boolean onGenericMotionEvent(MotionEvent event) {
      boolean handled = false;
      int source = event.getSource();

      // Pointer sources such as a mouse go straight to the view as raw coordinates. Touchpads are
      // ignored, and everything else is treated as a joystick.
      if ((source & InputDevice.SOURCE_CLASS_POINTER) != 0) {
         int x = (int) event.getX();
         int y = (int) event.getY();
         int action = event.getAction();

         glView.handlePointer(x, y, action);
         handled = true;
      } else {
         if ((source & InputDevice.SOURCE_TOUCHPAD) != 0) {
            return handled;
         }

         float x = event.getAxisValue(MotionEvent.AXIS_X);
         float y = event.getAxisValue(MotionEvent.AXIS_Y);
         float z = event.getAxisValue(MotionEvent.AXIS_Z);
         float rz = event.getAxisValue(MotionEvent.AXIS_RZ);

         // When Lua is enabled it receives the raw X, Y, Z and RZ values before any fallback below
         // changes Z and RZ.
         if (EmulatorSettings.luaEnabled) {
            DraSticJNI.luaUpdateAxisValues(x, y, z, rz);
         }

         handled |= updateDpad(x, y, event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y));

         if (EmulatorSettings.analogTouch) {
            // Some controllers report the right stick on RX and RY instead of Z and RZ. When both
            // Z and RZ read exactly zero, those axes are used instead.
            if ((z == 0) && (rz == 0)) {
               z = event.getAxisValue(MotionEvent.AXIS_RX);
               rz = event.getAxisValue(MotionEvent.AXIS_RY);
            }

            glView.setAnalogTouch(z, rz);
         }

         if (EmulatorSettings.analogTriggers) {
            float lt = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
            float rt = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
            glView.setAnalogTriggers(lt, rt);
         }

         // A 5 ms sleep throttles how often analog events are processed. Only analog touch marks
         // the event handled; triggers alone do not.
         if (EmulatorSettings.analogTouch || EmulatorSettings.analogTriggers) {
            try {
               Thread.sleep(5);
            } catch (InterruptedException e) {
            }

            handled |= EmulatorSettings.analogTouch;
         }
      }

      return handled;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Sleeps 1 ms on every key press, throttling input handling on the UI thread.
      try {
         Thread.sleep(1);
      } catch (InterruptedException e) {}

      keyCode = event.getKeyCode();

      int repeat = event.getRepeatCount();

      // keyMap has 29 entries whose index is the emulated button number. A match is always
      // consumed, but only the first press (repeat 0) is sent, so held keys do not re-press the
      // button.
      for (int i = 0; i < 29; i++) {
         if (keyCode == EmulatorSettings.keyMap[i]) {
            if (repeat == 0) {
               glView.setButtonState(i, true);
            }
            return true;
         }
      }

      switch (keyCode) {
      // Back and menu, when not mapped to a button, finish the activity or open the game menu
      // unless disabled in settings. After acting the method still returns false.
      case KeyEvent.KEYCODE_BACK:
         if (EmulatorSettings.disableBackButton) {
            return true;
         }

         finish();
         break;

      case KeyEvent.KEYCODE_MENU:
         if (EmulatorSettings.disableMenuButton) {
            return true;
         }

         openGameMenu();
         break;
      }

      return false;
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      try {
         Thread.sleep(1);
      } catch (InterruptedException e) {}

      keyCode = event.getKeyCode();

      int repeat = event.getRepeatCount();

      // Mirrors onKeyDown: a mapped key releases button i, repeats are consumed without a release,
      // and unmapped keys fall through to the system.
      for (int i = 0; i < 29; i++) {
         if (keyCode == EmulatorSettings.keyMap[i]) {
            if (repeat == 0) {
               glView.setButtonState(i, false);
            }
            return true;
         }
      }

      return false;
   }

   @Override
   public void onLowMemory() {
      // lowMemoryShown is a static flag on DraSticActivity, so the warning appears at most once
      // for the process. The Don't show again button also sets lowMemWarningDisabled.
      if (!DraSticActivity.lowMemoryShown && !EmulatorSettings.lowMemWarningDisabled) {
         DraSticActivity.lowMemoryShown = true;

         AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

         String gameName = EmulatorSettings.lastGame.getCacheKey(getApplicationContext()).toLowerCase();

         // The cache key is lower-cased first, so a ROM with a .ZIP or .zip extension both get the
         // zip-specific message.
         boolean zip = gameName.endsWith(".zip");

         int msgId = zip ? R.string.str_err_lowmem_zip : R.string.str_err_lowmem;

         alertBuilder.setMessage(getResources().getString(msgId)).setCancelable(false).setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               dialog.cancel();
            }
         }).setNegativeButton("Don't show again" ,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               EmulatorSettings.lowMemWarningDisabled = true;

               dialog.cancel();
            }
         });

         AlertDialog alert = alertBuilder.create();
         alert.show();
      }
   }

   @SuppressLint("NewApi")
   @Override
   public void onPause() {
      // The view is prepared, the core paused, then the view paused, the same order openGameMenu
      // uses.
      glView.prepareForPause();

      DraSticJNI.pauseSystem(1);

      glView.onPause();

      paused = true;

      if (uiHandler != null) {
         uiHandler.removeCallbacksAndMessages(null);
      }
      if (rumbleHandler != null) {
         rumbleHandler.removeCallbacksAndMessages(null);
      }
      if (loadHandler != null) {
         loadHandler.removeCallbacksAndMessages(null);
      }

      // Only autosave mode 1 saves on pause, always into slot 9, and never during a configuration
      // change. The flag passed is false when the pause was caused by opening the game menu.
      boolean doSave = EmulatorSettings.autosaveMode == 1;

      if (isChangingConfigurations()) {
         doSave = false;
      }

      if (doSave) {
         DraSticJNI.saveState(9, !suppressSave);
      }

      suppressSave = false;

      super.onPause();
   }

   @Override
   public void onRestart() {
      super.onRestart();
   }

   @Override
   public void onResume() {
      super.onResume();

      // The view is resumed here only if the window already has focus; otherwise
      // onWindowFocusChanged resumes it when focus arrives.
      DraSticJNI.pauseSystem(0);

      if (session != null) {
         session.clear();
      }

      if (windowFocused) {
         glView.onResume();
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // The view decides whether the touch is consumed. The 5 ms sleep throttles touch handling
      // like the analog path.
      boolean keepEvent = glView.handleTouch(event);

      try {
         Thread.sleep(5);
      } catch (InterruptedException e) {}

      return keepEvent;
   }

   @SuppressLint("NewApi")
   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);

      windowFocused = hasFocus;

      // Cleared on every focus change so the next axis event is compared against a neutral pad.
      dpadState = 0;

      if (hasFocus) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            glView.setSystemUiVisibility(uiVisibilityFlags);
         } else {
            glView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
         }

         hasRumble = false;

         // Rumble is only considered in touch mode 3, which run sets from the game's slot-2 type.
         // Without a working vibrator, a one-time warning dialog picks its text by rumbleDevice, 2
         // meaning the internal motor, and makes its links clickable.
         if (EmulatorSettings.touchMode == 3) {
            vibrator = EmulatorSettings.getVibrator(this);

            if (vibrator != null) {
               if (vibrator.hasVibrator()) {
                  hasRumble = true;
               } else {
                  if (!rumbleWarned && !EmulatorSettings.rumbleWarningDisabled) {
                     rumbleWarned = true;

                     AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                     SpannableString message = new SpannableString(getText(EmulatorSettings.rumbleDevice == 2 ? R.string.str_err_norumble_internal : R.string.str_err_norumble_controller));
                     Linkify.addLinks(message, Linkify.ALL);

                     alertBuilder.setMessage(message).setCancelable(false).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                        }
                     }).setNegativeButton("Don't show again" ,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           EmulatorSettings.rumbleWarningDisabled = true;

                           dialog.cancel();
                        }
                     });
                     AlertDialog alert = alertBuilder.create();
                     alert.show();

                     // The message TextView only exists after show(), which is why the link
                     // handling is set after the dialog is shown.
                     TextView textView = (TextView)alert.findViewById(android.R.id.message);
                     textView.setMovementMethod(LinkMovementMethod.getInstance());
                  }
               }
            }
         }

         // Clearing paused before posting lets the perf, rumble and load loops keep reposting
         // themselves.
         paused = false;

         uiHandler.post(new Runnable() {
               public void run() {
                  // When FPS display is off, the text is blanked and every callback on the UI
                  // handler is removed, including the system UI retry loop.
                  if (EmulatorSettings.showFps) {
                     if (EmulatorSettings.fpsTransparent) {
                        perfText.setBackgroundColor(Color.TRANSPARENT);
                     } else {
                        perfText.setBackgroundColor(Color.BLACK);
                     }
                     perfText.setTextColor(Color.BLACK);

                     startPerfLoop();
                  } else {
                     perfText.setBackgroundColor(Color.TRANSPARENT);
                     perfText.setText("");
                     uiHandler.removeCallbacksAndMessages(null);
                  }
               }
         });

         rumbleHandler.post(new Runnable() {
               public void run() {
                  if (hasRumble) {
                     startRumbleLoop();
                  }
               }
         });

         loadHandler.post(new Runnable() {
               public void run() {
                  startSpeedLoop();
               }
         });

         glView.onResume();
      } else {
         paused = true;

         if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
         }
         if (rumbleHandler != null) {
            rumbleHandler.removeCallbacksAndMessages(null);
         }
         if (loadHandler != null) {
            loadHandler.removeCallbacksAndMessages(null);
         }
      }
   }

   /**
    * Re-applies the hidden system UI flags whenever the observed settings change, since changes
    * there can bring the bars back.
    */
   public class SettingsObserver extends ContentObserver {
      public SettingsObserver(Handler handler) {
         super(handler);
      }

      @Override
      public boolean deliverSelfNotifications() {
         return super.deliverSelfNotifications();
      }

      @Override
      @TargetApi(Build.VERSION_CODES.KITKAT)
      public void onChange(boolean selfChange) {
         super.onChange(selfChange);

         if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (glView != null)) {
            glView.setSystemUiVisibility(uiVisibilityFlags);
         }
      }
   }

   /**
    * Runs a busy loop of 10^(gameCpuLoad/100) * 5000 iterations every 10 ms. For example,
    * gameCpuLoad 100 gives 50,000 iterations, and 200 gives 500,000. A load of 0 runs once, does
    * nothing and does not repost.
    */
   private void startSpeedLoop() {
      loadHandler.post(new Runnable() {
            public void run() {
               if (EmulatorSettings.gameCpuLoad != 0) {
                  double val = Math.random();
                  for (int i = 0; i < Math.pow(10, EmulatorSettings.gameCpuLoad / 100.0) * 5000; i++) {
                     val = Math.sqrt(Math.pow(val * Math.random(), 2));
                  }

                  if (!paused) {
                     loadHandler.postDelayed(this, 10);
                  }
               }
            }
      });
   }

   /**
    * Polls the core every 50 ms. While rumble is on, each poll starts a new 500 ms vibration, so
    * it stays continuous. The first poll with rumble off cancels it once, using rumbling to avoid
    * repeated cancels.
    */
   private void startRumbleLoop() {
      rumbleHandler.post(new Runnable() {
            public void run() {
               if (DraSticJNI.getRumbleState()) {
                  rumbling = true;

                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                     vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                  } else {
                     vibrator.vibrate(500);
                  }
               } else {
                  if (rumbling) {
                     rumbling = false;
                     vibrator.cancel();
                  }
               }

               if (!paused) {
                  rumbleHandler.postDelayed(this, 50);
               }
            }
      });
   }

   private void startPerfLoop() {
      uiHandler.post(new Runnable() {
            public void run() {
               // The counter packs two values as 16-bit fixed point in sixteenths. For example,
               // 0x06400640 gives 1600 * 0.0625 = 100.0 in each half, shown as 100.0%/100.0%. A
               // value of -1 is drawn in black, the same as the background.
               int val = DraSticJNI.getPerformanceCounters();
               if (val == -1) {
                  perfText.setTextColor(Color.BLACK);
               } else {
                  perfText.setTextColor(0xFFFFFFAA);
               }
               String msg = String.format("%05.1f%%/%05.1f%%", (val >>> 16) * 0.0625f, (val & 0xFFFF) * 0.0625f);
               perfText.setText(msg);

               if (!paused) {
                  uiHandler.postDelayed(this, 250);
               }
            }
      });
   }

   public void openGameMenu() {
      long time = System.currentTimeMillis();
      // Debounces menu requests to one per 1000 ms, measured from the last accepted request or
      // from onCreate.
      if (time - lastMenuTime < 1000) {
         return;
      }

      lastMenuTime = time;

      // Marks the upcoming onPause, caused by the menu activity, so its autosave call gets false
      // as its flag.
      suppressSave = true;

      paused = true;

      if (uiHandler != null) {
         uiHandler.removeCallbacksAndMessages(null);
      }
      if (rumbleHandler != null) {
         rumbleHandler.removeCallbacksAndMessages(null);
      }
      if (loadHandler != null) {
         loadHandler.removeCallbacksAndMessages(null);
      }

      glView.prepareForPause();

      DraSticJNI.pauseSystem(1);

      final Activity act = this;

      // The view is paused and GameMenu started 30 ms later on the view's queue. Its result
      // returns through onActivityResult with request code 4.
      glView.postDelayed(new Runnable() {
            @Override
            public void run() {
               glView.onPause();

               Intent intent = new Intent(act, GameMenu.class);
               startActivityForResult(intent, 4);
            }
      }, 30);
   }

   @Override
   public void run() {
      // Setup config and start emu
      long customClock = -1;

      // customClock stays -1 unless a custom clock is enabled and non-zero.
      if (EmulatorSettings.customClockEnable) {
         if (EmulatorSettings.customClock != 0) {
            customClock = EmulatorSettings.customClock;
         }
      }

      ControllerUtil.log("Emu:: start thread " + gamePath + " - " + loadSlot + " : " + EmulatorSettings.buildConfigFlags());

      // Packs four firmware fields into one int, one byte each from lowest: language, color,
      // birthday month, birthday day. For example, 1, 2, 3 and 4 give 0x04030201.
      int userData = (EmulatorSettings.firmwareLanguage & 0xFF);
      userData |= (EmulatorSettings.firmwareColor & 0xFF) << 8;
      userData |= (EmulatorSettings.firmwareBdayMonth & 0xFF) << 16;
      userData |= (EmulatorSettings.firmwareBdayDay & 0xFF) << 24;

      DraSticJNI.setFirmwareUserdata(EmulatorSettings.firmwareNick, userData);

      // The game's slot-2 type becomes the touch mode, which onWindowFocusChanged checks for value
      // 3 to enable rumble.
      EmulatorSettings.touchMode = EmulatorSettings.gameSlot2Type;

      int autosaveInterval = -1;

      // Modes 2, 3 and 4 map to intervals 300, 900 and 1800. Modes 0 and 1 give 0, with mode 1
      // saving through onPause instead. Any other mode leaves -1, so no interval is sent.
      switch (EmulatorSettings.autosaveMode) {
      case 4:
         autosaveInterval = 1800;
         break;
      case 3:
         autosaveInterval = 900;
         break;
      case 2:
         autosaveInterval = 300;
         break;
      case 0:
      case 1:
         autosaveInterval = 0;
         break;
      }

      // Other modes leave the interval untouched
      if (autosaveInterval >= 0) {
         DraSticJNI.setAutosaveInterval(autosaveInterval);
      }

      DeviceInfo.CacheMode mode = DeviceInfo.chooseCacheMode(this, gamePath);

      // RAM and cache modes differ only in the fifth startGame argument. Once startGame returns, a
      // stop requested by stopEmulation makes run return without calling finish.
      if (mode == DeviceInfo.CacheMode.UseRam) {
         DraSticPathCache.changeRom(gamePath);
         DraSticJNI.startGame(gamePath.getCacheKey(getApplicationContext()), loadSlot, EmulatorSettings.buildConfigFlags(), 0, false, customClock);
         if (quitting) {
            return;
         }
      } else if (mode == DeviceInfo.CacheMode.UseCache) {
         DraSticPathCache.changeRom(gamePath);
         DraSticJNI.startGame(gamePath.getCacheKey(getApplicationContext()), loadSlot, EmulatorSettings.buildConfigFlags(), 0, true, customClock);
         if (quitting) {
            return;
         }
      } else {
         // Any other cache mode never starts the game. NoSpace shows the no-space toast and every
         // other mode a general ROM error toast, both on the UI thread, before the activity
         // finishes.
         if (mode == DeviceInfo.CacheMode.NoSpace) {
            runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_err_nospace), Toast.LENGTH_LONG).show();
                  }
            });
         } else {
            runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_err_romgeneral), Toast.LENGTH_LONG).show();
                  }
            });
         }
      }

      // Exit emu activity
      finish();
   }
}
