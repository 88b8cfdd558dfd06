/*
 * Full-screen Android editor for the emulator's on-screen layout. The user drags and resizes one
 * or two 256 x 192 screen previews and nine touch-control views over an optional background
 * bitmap, then saves the result as the default layout or for the current game. setupViews builds
 * everything once the display size and cutout insets are known: from onCreate before Android P,
 * and from onAttachedToWindow on P and later. It loads a LayoutStore whose DisplayState and
 * ScreenLayoutState are copied into view LayoutParams, and from then on those LayoutParams are the
 * working copy. onTouch, the resize-handle listener, the seek bar and the tools in onClick edit
 * them directly, and saveControlsToLayout and writeScreensToSettings copy them back before the
 * store writes. editingControls switches onTouch between moving selectedScreen and moving
 * selectedCtrlView, and each view's ControlTag holds the start offset and size of its drag.
 */
package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.drastic.R;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.filesystem.VirtualPath;

import app.device.DisplayState;
import app.device.EmulatorSettings;
import app.device.Rect2;
import app.device.ScreenLayoutState;
import app.overlay.VirtualController;

import store.LayoutStore;

import font.ViewFonts;

import java.util.ArrayList;

/**
 * One instance handles clicks from every button and checkbox, touches on both screens and all nine
 * controls, and changes to the control-size seek bar, all wired up in createLayout and setupViews.
 */
public class Customizer extends Activity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener
{

    //region Enums
    private enum SaveScope
    {
        Global,     // Save layout to user's default layout
        ForGame,    // Save layout to current game
        New         // No saved layout yet
    }

    /**
     * Edge or centre that alignSelected moves the selected screen to; only margins change, never
     * the size.
     */
    private enum Alignment
    {
        Top,
        Left,
        Center,
        Right,
        Bottom
    }
    //endregion

    //region Variables

    private Rect cutoutInsets = null;

    /**
     * Grid pitch in pixels, shared by snapToGrid and GridOverlay. It is static, and setupViews
     * sets it to 20, or to 16 when the display size is not a multiple of 20.
     */
    private static int gridWidth = 20;

    private static int gridHeight = 20;

    /**
     * Layout type read from the LAYOUT extra. Types 2, 3 and 4 change orientation, the available
     * tools and snapping in setupViews, onClick and onTouch.
     */
    private int layoutType;

    private RelativeLayout rootView;

    private RelativeLayout screenContainer;

    private RelativeLayout topScreen = null;

    private RelativeLayout bottomScreen = null;

    /**
     * Screen that the tools, zoom and resize act on. It is null until a screen is pressed, except
     * in single-screen layouts, where createLayout preselects the top screen.
     */
    private RelativeLayout selectedScreen = null;

    private ImageView dpadView = null;

    private ImageView buttonsView = null;

    private ImageView lView = null;

    private ImageView rView = null;

    private ImageView selectView = null;

    private ImageView startView = null;

    private ImageView extra1View = null;

    private ImageView extra2View = null;

    private ImageView extra3View = null;

    /**
     * Control that the editor's resize, enable and snap actions act on; null when the last press
     * in the editor landed on a screen.
     */
    private ImageView selectedCtrlView = null;

    private ImageView topResizeHandle = null;

    private ImageView bottomResizeHandle = null;

    private GridOverlay gridOverlay = null;

    /**
     * Display size used for every bounds check; set at the start of setupViews.
     */
    private ControllerUtil.ScreenSize screenSize;

    private LayoutStore layoutStore;

    /**
     * Control layout as last loaded or confirmed. The working copy lives in the control views'
     * LayoutParams and tags until OK copies it back here.
     */
    private DisplayState layoutData;

    /**
     * Screen rectangles and the twoScreens flag. writeScreensToSettings fills it from the views
     * just before saving.
     */
    private ScreenLayoutState layoutSettings;

    private LinearLayout bottomBar;

    private LinearLayout zoomBar;

    private LinearLayout aspectBar;

    private LinearLayout zoomCtrlBar;

    private LinearLayout toolsBar;

    private LinearLayout saveMenu;

    private LinearLayout ctrlMenu;

    /**
     * May be absent from the inflated layout, so every use checks for null.
     */
    private LinearLayout ctrlMenuRight;

    private LinearLayout abxyPanel;

    private LinearLayout enablePanel;

    /**
     * Reference height for per-mille zooms: the display height, or in layout type 2 three quarters
     * of the display width.
     */
    private float screenHeight;

    private float screenWidth;

    /**
     * Width over height that applyScale gives screens.
     */
    private float scaleRatio;

    /**
     * True while a resize bar is open; autoFitScreen only fits to the background while this is
     * set.
     */
    private boolean resizeMode;

    private boolean toolsOpen;

    /**
     * Selects which half of onTouch runs and which bar the resize OK buttons close.
     */
    private boolean editingControls;

    private boolean hasGlobalLayout;

    private boolean hasForGameLayout;

    /**
     * Zoom per mille that yields a 96 px height, the smallest screen height applyScale allows.
     */
    private int minZoom;

    /**
     * Stored layout currently being edited; it drives the swap button and the title.
     */
    private SaveScope saveScope;

    private String savedTitle;

    /**
     * Set on press when a different view becomes selected, so that same gesture cannot move it.
     * Cleared on every release.
     */
    private boolean dragMoved;

    /**
     * Integer-scale buttons indexed by scale minus one; setupViews hides the ones too tall for
     * screenHeight.
     */
    private static final int[] toolButtonIds = {
            R.id.btn_tool_1x,
            R.id.btn_tool_2x,
            R.id.btn_tool_3x,
            R.id.btn_tool_4x,
            R.id.btn_tool_5x,
            R.id.btn_tool_6x,
            R.id.btn_tool_7x,
            R.id.btn_tool_8x
    };

    //endregion

    private View.OnTouchListener resizeTouchListener = new View.OnTouchListener()
    {
        // Drag handle for resizing a screen. Each handle's ResizeTag names its screen, and the
        // size scales with the finger's distance from the screen's top-left corner relative to the
        // distance at press.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // The aspect checkbox is read on every event, so toggling it mid-drag changes the rule
            // on the next move.
            ResizeTag tag = ((ResizeTag) view.getTag());
            boolean smartScale = ((CheckBox) findViewById(R.id.editor_scale_aspect)).isChecked();

            // Handles without a ResizeTag let the event pass on unhandled.
            if (tag == null)
                return false;

            View screen = tag.target;
            RelativeLayout.LayoutParams screenParams = (RelativeLayout.LayoutParams) screen.getLayoutParams();

            switch (motionEvent.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    // Offsets run from the screen's top-left margin to the raw touch point, so
                    // they record where the handle was grabbed. The start size is kept so that
                    // every move scales from the same base instead of compounding.
                    tag.offsetX = (motionEvent.getRawX() - screenParams.leftMargin);
                    tag.offsetY = (motionEvent.getRawY() - screenParams.topMargin);
                    tag.startWidth = screenParams.width;
                    tag.startHeight = screenParams.height;
                    view.setTag(tag);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: break;
                case MotionEvent.ACTION_POINTER_UP: break;
                case MotionEvent.ACTION_UP: break;
                case MotionEvent.ACTION_MOVE:

                    // Only the selected screen resizes; moves on the other screen's handle are
                    // ignored.
                    if (!screen.equals(selectedScreen))
                        break;

                    float xOffset = (motionEvent.getRawX() - screenParams.leftMargin);
                    float yOffset = (motionEvent.getRawY() - screenParams.topMargin);

                    // A finger above or left of the screen's corner would give zero or negative
                    // ratios, so that move is dropped.
                    if (xOffset <= 0 || yOffset <= 0)
                        break;

                    float xDelta = tag.offsetX;
                    float yDelta = tag.offsetY;

                    // A zero start offset would make the ratios below divide by zero.
                    if (xDelta <= 0 || yDelta <= 0)
                        break;

                    int newWidth, newHeight;

                    // Aspect mode scales by the ratio of diagonal distances. Example: grabbed at
                    // offset (400, 300), diagonal 500, with start width 400; moving to (600, 450),
                    // diagonal 750, gives factor 1.5 and a 600 x 450 screen.
                    if (smartScale) // Aspect Ratio Mode
                    {
                        double diagMotion = Math.sqrt((xOffset * xOffset + yOffset * yOffset));
                        double diagOrig = Math.sqrt((xDelta * xDelta + yDelta * yDelta));

                        double factor = diagMotion / diagOrig;

                        newWidth = (int) (tag.startWidth * factor);
                        // Height is derived from the new width, not from startHeight, so the
                        // screen becomes 4:3 even if it was not before.
                        newHeight = (int) (tag.startWidth * factor * 3.00 / 4);

                        // The new size is applied only when it fits inside screenSize and is at
                        // least 128 x 96. Otherwise this move keeps the previous size.
                        if ((screenParams.leftMargin + newWidth) < screenSize.width && (screenParams.topMargin + newHeight) < screenSize.height)
                        {
                            if (newWidth >= 128 && newHeight >= 96)
                            {
                                screenParams.width = newWidth;
                                screenParams.height = newHeight;
                            }
                        }
                    }
                    else
                    {
                        // Free mode scales each axis by its own ratio. Example: grabbed at (400,
                        // 300) on a 400 x 300 screen, moving to (500, 450) gives 500 x 450.
                        newWidth = (int) ((double) tag.startWidth * (xOffset / xDelta));
                        newHeight = (int) ((double) tag.startHeight * (yOffset / yDelta));

                        // Width and height are checked separately, so one axis can keep changing
                        // while the other sits at its limit.
                        if ((screenParams.leftMargin + newWidth) < screenSize.width)
                        {
                            if (newWidth >= 128)
                            {
                                screenParams.width = newWidth;
                            }
                        }

                        if ((screenParams.topMargin + newHeight) < screenSize.height)
                        {
                            if (newHeight >= 96)
                            {
                                screenParams.height = newHeight;
                            }
                        }
                    }

                    // Margins are never changed here, so the screen grows or shrinks away from its
                    // fixed top-left corner.
                    screen.setLayoutParams(screenParams);

                    break;

            }

            // Every event on a tagged handle is consumed, including ones that changed nothing.
            return true;
        }
    };

    //region Helper Methods

    private boolean scaleTo(int zoom)
    {
        // Scales both axes. zoom is per mille of screenHeight, so 500 means half of screenHeight.
        return applyScale(zoom, true, true);
    }

    /**
     * Sets the selected screen's height to zoom per mille of screenHeight, clamped to the range 96
     * to screenHeight, and its width to that height times scaleRatio. Example: screenHeight 1080,
     * zoom 500 and a 4:3 ratio give 720 x 540. Returns false without changes when nothing is
     * selected or zoom is outside 0 to 1000.
     */
    private boolean applyScale(int zoom, boolean adjustWidth, boolean adjustHeight)
    {
        View screen = selectedScreen;

        if (screen == null || zoom < 0 || zoom > 1000)
            return false;

        RelativeLayout.LayoutParams screenParams = (RelativeLayout.LayoutParams) screen.getLayoutParams();

        float currentHeight = screenParams.height;
        float newHeight = screenHeight * (zoom / 1000.0f);

        if (newHeight < 96)
            newHeight = 96;

        if (newHeight > screenHeight)
            newHeight = screenHeight;

        // delta times currentHeight gives back newHeight. The width uses the same product, so it
        // follows the new height and scaleRatio, not the old width.
        float delta = (newHeight / currentHeight);

        if (adjustHeight)
        {
            int newHeightLocal = (int) (delta * currentHeight);

            screenParams.height = newHeightLocal;

            // A screen pushed past the bottom or right edge is shifted back so its far edge sits
            // on the display edge.
            if ((screenParams.topMargin + newHeightLocal) > screenSize.height)
                screenParams.topMargin = screenSize.height - newHeightLocal;
        }

        if (adjustWidth)
        {
            int newWidth = (int) (delta * currentHeight * scaleRatio);

            screenParams.width = newWidth;

            if ((screenParams.leftMargin + newWidth) > screenSize.width)
                screenParams.leftMargin = screenSize.width - newWidth;
        }

        selectedScreen.setLayoutParams(screenParams);

        return true;
    }

    /**
     * Replaces the store's layout with its default for layoutType and pushes the default screen
     * rectangles, control positions and an empty background into the views. The bottom screen is
     * only touched when the default has twoScreens set.
     */
    private void resetLayout()
    {
        layoutStore.resetToDefault(layoutType);
        layoutSettings = layoutStore.getSettings();

        ViewGroup.LayoutParams mainParams = topScreen.getLayoutParams();
        RelativeLayout.LayoutParams screenParams = (RelativeLayout.LayoutParams) mainParams;

        Rect2 mainRect = layoutSettings.topScreen;
        screenParams.leftMargin = mainRect.left;
        screenParams.topMargin = mainRect.top;
        screenParams.width = mainRect.width;
        screenParams.height = mainRect.height;

        topScreen.setLayoutParams(screenParams);

        if (layoutSettings.twoScreens)
        {
            mainParams = bottomScreen.getLayoutParams();
            screenParams = (RelativeLayout.LayoutParams) mainParams;

            mainRect = layoutSettings.bottomScreen;
            screenParams.leftMargin = mainRect.left;
            screenParams.topMargin = mainRect.top;
            screenParams.width = mainRect.width;
            screenParams.height = mainRect.height;

            bottomScreen.setLayoutParams(screenParams);
        }

        // A reset drops the background image from the preview.
        setScreenBackground(null);

        // layoutData is read again after the reset, so a later Cancel in the control editor
        // returns to these defaults.
        layoutData = layoutStore.getLayoutData();

        applyLayoutData(layoutData);
    }

    /**
     * Any exception from setAlpha is swallowed. Callers pass bottomScreen even in single-screen
     * layouts, where it is null, and the resulting NullPointerException ends here.
     */
    @SuppressLint("NewApi")
    private void setAlphaSafe(View view, float value)
    {
        try
        {
            view.setAlpha(value);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Posts the toast through runOnUiThread, so it can be called from any thread.
     */
    private void showToast(final String message)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies a DisplayState into the nine control views: enabled flags into their ControlTags,
     * sizes and margins into their LayoutParams, and the four ABXY flags into the checkboxes. It
     * runs at startup, after reloads, on Cancel and for the default-controls preview, and it
     * writes nothing back to layoutData.
     */
    private void applyLayoutData(DisplayState displayState)
    {
        // Apply layout data to UI
        // Determine size, enabled state, and location for the control views
        // Restore ABXY mode checkbox check-states

        RelativeLayout.LayoutParams ctrl_dpadParams = (RelativeLayout.LayoutParams) dpadView.getLayoutParams();
        RelativeLayout.LayoutParams ctrl_buttonsParams = (RelativeLayout.LayoutParams) buttonsView.getLayoutParams();
        RelativeLayout.LayoutParams ctrl_lParams = (RelativeLayout.LayoutParams) lView.getLayoutParams();
        RelativeLayout.LayoutParams ctrl_rParams = (RelativeLayout.LayoutParams) rView.getLayoutParams();
        RelativeLayout.LayoutParams ctrl_startParams = (RelativeLayout.LayoutParams) startView.getLayoutParams();
        RelativeLayout.LayoutParams ctrl_selectParams = (RelativeLayout.LayoutParams) selectView.getLayoutParams();
        RelativeLayout.LayoutParams ctrl_extra1Params = (RelativeLayout.LayoutParams) extra1View.getLayoutParams();
        RelativeLayout.LayoutParams ctrl_extra2Params = (RelativeLayout.LayoutParams) extra2View.getLayoutParams();
        RelativeLayout.LayoutParams ctrl_extra3Params = (RelativeLayout.LayoutParams) extra3View.getLayoutParams();

        // Enabled states
        setCtrlEnabled(dpadView, displayState.dpad.shown);
        setCtrlEnabled(buttonsView, displayState.faceButtons.shown);
        setCtrlEnabled(lView, displayState.lButton.shown);
        setCtrlEnabled(rView, displayState.rButton.shown);
        setCtrlEnabled(startView, displayState.startButton.shown);
        setCtrlEnabled(selectView, displayState.selectButton.shown);
        setCtrlEnabled(extra1View, displayState.extra1.shown);
        setCtrlEnabled(extra2View, displayState.extra2.shown);
        setCtrlEnabled(extra3View, displayState.extra3.shown);

        // Height and Width
        ctrl_dpadParams.width = ctrl_dpadParams.height = displayState.dpad.width;
        ctrl_buttonsParams.width = ctrl_buttonsParams.height = displayState.faceButtons.width;
        // L and R both take their size from lButton. rButton only supplies R's position here, although
        // saveControlsToLayout writes R's own size into it.
        ctrl_lParams.width = ctrl_rParams.width = displayState.lButton.width;
        ctrl_lParams.height = ctrl_rParams.height = displayState.lButton.height;

        // Locations
        ctrl_dpadParams.leftMargin = displayState.dpad.left;
        ctrl_dpadParams.topMargin = displayState.dpad.top;
        // faceButtons stores the button cluster's centre. Example: a 300 px cluster centred at (1600,
        // 700) is placed at margins (1450, 550).
        ctrl_buttonsParams.leftMargin = displayState.faceButtons.left - ctrl_buttonsParams.width / 2;
        ctrl_buttonsParams.topMargin = displayState.faceButtons.top - displayState.faceButtons.height / 2;
        ctrl_lParams.leftMargin = displayState.lButton.left;
        ctrl_lParams.topMargin = displayState.lButton.top;
        ctrl_rParams.leftMargin = displayState.rButton.left;
        ctrl_rParams.topMargin = displayState.rButton.top;
        ctrl_selectParams.width = displayState.selectButton.width;
        ctrl_selectParams.height = displayState.selectButton.height;
        ctrl_selectParams.leftMargin = displayState.selectButton.left;
        ctrl_selectParams.topMargin = displayState.selectButton.top;
        ctrl_startParams.width = displayState.startButton.width;
        ctrl_startParams.height = displayState.startButton.height;
        ctrl_startParams.leftMargin = displayState.startButton.left;
        ctrl_startParams.topMargin = displayState.startButton.top;
        ctrl_extra1Params.width = displayState.extra1.width;
        ctrl_extra1Params.height = displayState.extra1.height;
        ctrl_extra1Params.leftMargin = displayState.extra1.left;
        ctrl_extra1Params.topMargin = displayState.extra1.top;
        ctrl_extra2Params.width = displayState.extra2.width;
        ctrl_extra2Params.height = displayState.extra2.height;
        ctrl_extra2Params.leftMargin = displayState.extra2.left;
        ctrl_extra2Params.topMargin = displayState.extra2.top;
        ctrl_extra3Params.width = displayState.extra3.width;
        ctrl_extra3Params.height = displayState.extra3.height;
        ctrl_extra3Params.leftMargin = displayState.extra3.left;
        ctrl_extra3Params.topMargin = displayState.extra3.top;

        dpadView.setLayoutParams(ctrl_dpadParams);
        buttonsView.setLayoutParams(ctrl_buttonsParams);
        lView.setLayoutParams(ctrl_lParams);
        rView.setLayoutParams(ctrl_rParams);
        selectView.setLayoutParams(ctrl_selectParams);
        startView.setLayoutParams(ctrl_startParams);
        extra1View.setLayoutParams(ctrl_extra1Params);
        extra2View.setLayoutParams(ctrl_extra2Params);
        extra3View.setLayoutParams(ctrl_extra3Params);

        ((CheckBox) findViewById(R.id.editor_abxy_a)).setChecked(displayState.showA);
        ((CheckBox) findViewById(R.id.editor_abxy_b)).setChecked(displayState.showB);
        ((CheckBox) findViewById(R.id.editor_abxy_x)).setChecked(displayState.showX);
        ((CheckBox) findViewById(R.id.editor_abxy_y)).setChecked(displayState.showY);

    }

    /**
     * Stores the flag in the view's existing ControlTag. createLayout must already have tagged
     * every control, or this throws.
     */
    private void setCtrlEnabled(ImageView ctrl, boolean enabled)
    {
        ControlTag tag = (ControlTag) ctrl.getTag();
        tag.enabled = enabled;
        ctrl.setTag(tag);
    }

    /**
     * Switches between screen mode and control-editing mode. Entering hides the main bars, shows
     * the controls at 0.6 alpha over screens dimmed to 0.2 plus the grid, and saves the title.
     * Leaving hides the controls and grid, puts screens back to 0.4 (0.7 for the selected one) and
     * restores the title. Control data is neither saved nor restored here.
     */
    private void setEditMode(boolean enabled)
    {
        if (enabled)
        {
            // Activate the editor mode
            editingControls = true;

            // Hide User Elements
            bottomBar.setVisibility(View.INVISIBLE);
            toolsBar.setVisibility(View.INVISIBLE);
            saveMenu.setVisibility(View.INVISIBLE);
            ctrlMenu.setVisibility(View.VISIBLE);
            if (ctrlMenuRight != null)
                ctrlMenuRight.setVisibility(View.VISIBLE);
            abxyPanel.setVisibility(View.INVISIBLE);
            enablePanel.setVisibility(View.INVISIBLE);

            // Show the controls
            dpadView.setVisibility(View.VISIBLE);
            buttonsView.setVisibility(View.VISIBLE);
            lView.setVisibility(View.VISIBLE);
            rView.setVisibility(View.VISIBLE);
            selectView.setVisibility(View.VISIBLE);
            startView.setVisibility(View.VISIBLE);
            extra1View.setVisibility(View.VISIBLE);
            extra2View.setVisibility(View.VISIBLE);
            extra3View.setVisibility(View.VISIBLE);
            setAlphaSafe(dpadView, 0.6f);
            setAlphaSafe(buttonsView, 0.6f);
            setAlphaSafe(lView, 0.6f);
            setAlphaSafe(rView, 0.6f);
            setAlphaSafe(startView, 0.6f);
            setAlphaSafe(selectView, 0.6f);
            setAlphaSafe(extra1View, 0.6f);
            setAlphaSafe(extra2View, 0.6f);
            setAlphaSafe(extra3View, 0.6f);
            setAlphaSafe(topScreen, 0.2f);
            setAlphaSafe(bottomScreen, 0.2f);
            gridOverlay.setVisibility(View.VISIBLE);

            // Change title text to the controls header
            savedTitle = ((TextView) findViewById(R.id.custom_title)).getText().toString();
            ((TextView) findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_ctrlheader));

        }
        else
        {
            // Exit the editor mode
            editingControls = false;

            // Show User Elements
            bottomBar.setVisibility(View.VISIBLE);
            ctrlMenu.setVisibility(View.INVISIBLE);
            if (ctrlMenuRight != null)
                ctrlMenuRight.setVisibility(View.INVISIBLE);
            abxyPanel.setVisibility(View.INVISIBLE);
            enablePanel.setVisibility(View.INVISIBLE);

            // Hide the controls
            dpadView.setVisibility(View.INVISIBLE);
            buttonsView.setVisibility(View.INVISIBLE);
            lView.setVisibility(View.INVISIBLE);
            rView.setVisibility(View.INVISIBLE);
            selectView.setVisibility(View.INVISIBLE);
            startView.setVisibility(View.INVISIBLE);
            extra1View.setVisibility(View.INVISIBLE);
            extra2View.setVisibility(View.INVISIBLE);
            extra3View.setVisibility(View.INVISIBLE);
            setAlphaSafe(topScreen, 0.4f);
            setAlphaSafe(bottomScreen, 0.4f);
            if (selectedScreen != null)
                setAlphaSafe(selectedScreen, 0.7f);
            gridOverlay.setVisibility(View.INVISIBLE);

            // Restore title text
            ((TextView) findViewById(R.id.custom_title)).setText(savedTitle);
        }

    }

    /**
     * Copies the current enabled flags, margins and sizes of the nine control views and the ABXY
     * checkbox states into layoutData. This is the only path by which editor changes reach
     * layoutData, and it runs when the control editor is confirmed.
     */
    private void saveControlsToLayout()
    {
        // Save the control positions and states to the layout

        RelativeLayout.LayoutParams ctrl_dpadParams = (RelativeLayout.LayoutParams) dpadView.getLayoutParams();
        RelativeLayout.LayoutParams ctrl_buttonsParams = (RelativeLayout.LayoutParams) buttonsView.getLayoutParams();
        RelativeLayout.LayoutParams ctrl_lParams = (RelativeLayout.LayoutParams) lView.getLayoutParams();
        RelativeLayout.LayoutParams ctrl_rParams = (RelativeLayout.LayoutParams) rView.getLayoutParams();
        RelativeLayout.LayoutParams ctrl_selectParams = (RelativeLayout.LayoutParams) selectView.getLayoutParams();
        RelativeLayout.LayoutParams ctrl_startParams = (RelativeLayout.LayoutParams) startView.getLayoutParams();
        RelativeLayout.LayoutParams ctrl_extra1Params = (RelativeLayout.LayoutParams) extra1View.getLayoutParams();
        RelativeLayout.LayoutParams ctrl_extra2Params = (RelativeLayout.LayoutParams) extra2View.getLayoutParams();
        RelativeLayout.LayoutParams ctrl_extra3Params = (RelativeLayout.LayoutParams) extra3View.getLayoutParams();

        // Enabled
        layoutData.dpad.shown = ((ControlTag) dpadView.getTag()).enabled;
        layoutData.faceButtons.shown = ((ControlTag) buttonsView.getTag()).enabled;
        layoutData.lButton.shown = ((ControlTag) lView.getTag()).enabled;
        layoutData.rButton.shown = ((ControlTag) rView.getTag()).enabled;
        layoutData.startButton.shown = ((ControlTag) startView.getTag()).enabled;
        layoutData.selectButton.shown = ((ControlTag) selectView.getTag()).enabled;
        layoutData.extra1.shown = ((ControlTag) extra1View.getTag()).enabled;
        layoutData.extra2.shown = ((ControlTag) extra2View.getTag()).enabled;
        layoutData.extra3.shown = ((ControlTag) extra3View.getTag()).enabled;

        // Size and Locations

        layoutData.dpad.left = ctrl_dpadParams.leftMargin;
        layoutData.dpad.top = ctrl_dpadParams.topMargin;
        layoutData.dpad.width = ctrl_dpadParams.width;
        layoutData.dpad.height = ctrl_dpadParams.height;

        layoutData.lButton.left = ctrl_lParams.leftMargin;
        layoutData.lButton.top = ctrl_lParams.topMargin;
        layoutData.lButton.width = ctrl_lParams.width;
        layoutData.lButton.height = ctrl_lParams.height;

        layoutData.rButton.left = ctrl_rParams.leftMargin;
        layoutData.rButton.top = ctrl_rParams.topMargin;
        layoutData.rButton.width = ctrl_rParams.width;
        layoutData.rButton.height = ctrl_rParams.height;

        layoutData.selectButton.left = ctrl_selectParams.leftMargin;
        layoutData.selectButton.top = ctrl_selectParams.topMargin;
        layoutData.selectButton.width = ctrl_selectParams.width;
        layoutData.selectButton.height = ctrl_selectParams.height;

        layoutData.startButton.left = ctrl_startParams.leftMargin;
        layoutData.startButton.top = ctrl_startParams.topMargin;
        layoutData.startButton.width = ctrl_startParams.width;
        layoutData.startButton.height = ctrl_startParams.height;

        // Store center coords rather than margins for buttons
        layoutData.faceButtons.left = ctrl_buttonsParams.leftMargin + (ctrl_buttonsParams.width / 2);
        layoutData.faceButtons.top = ctrl_buttonsParams.topMargin + (ctrl_buttonsParams.height / 2);
        layoutData.faceButtons.width = ctrl_buttonsParams.width;
        layoutData.faceButtons.height = ctrl_buttonsParams.height;

        layoutData.extra1.left = ctrl_extra1Params.leftMargin;
        layoutData.extra1.top = ctrl_extra1Params.topMargin;
        layoutData.extra1.width = ctrl_extra1Params.width;
        layoutData.extra1.height = ctrl_extra1Params.height;

        layoutData.extra2.left = ctrl_extra2Params.leftMargin;
        layoutData.extra2.top = ctrl_extra2Params.topMargin;
        layoutData.extra2.width = ctrl_extra2Params.width;
        layoutData.extra2.height = ctrl_extra2Params.height;

        layoutData.extra3.left = ctrl_extra3Params.leftMargin;
        layoutData.extra3.top = ctrl_extra3Params.topMargin;
        layoutData.extra3.width = ctrl_extra3Params.width;
        layoutData.extra3.height = ctrl_extra3Params.height;

        // ABXY
        layoutData.showA = ((CheckBox) findViewById(R.id.editor_abxy_a)).isChecked();
        layoutData.showB = ((CheckBox) findViewById(R.id.editor_abxy_b)).isChecked();
        layoutData.showX = ((CheckBox) findViewById(R.id.editor_abxy_x)).isChecked();
        layoutData.showY = ((CheckBox) findViewById(R.id.editor_abxy_y)).isChecked();
    }

    /**
     * Width-to-height ratio that scaleControl keeps while resizing a control.
     */
    private float getCtrlAspect(View ctrlView)
    {
        // Obtain the aspect ratio of the control being repositioned

        if (ctrlView == lView || ctrlView == rView)
        {
            // Shoulder buttons
            return 3.030303f;
        }

        if (ctrlView == startView || ctrlView == selectView)
        {
            // Menu buttons
            return 1.923077f;
        }

        // All other controls are square
        return 1.0f;
    }

    /**
     * Height of a view in per mille of screenHeight, the unit of zoom values and of the seek bar.
     * Example: 540 px on a 1080 px screenHeight gives 500. A null view gives 0.
     */
    private int getViewHeightPerMille(View view)
    {
        int heightPerMil = 0;

        if (view != null)
        {
            heightPerMil = (int) ((view.getHeight() / screenHeight) * 1000.0f);
        }

        return heightPerMil;
    }

    /**
     * Builds the root view. It inflates the base layout, loads the store, and adds the grid, both
     * screen previews filled from the emulator's current frame buffers, and nine hidden control
     * views, each with LayoutParams from the loaded data. Any exception returns null. It reads
     * screenSize, layoutStore, layoutType and the grid size, which setupViews sets first.
     */
    private RelativeLayout createLayout()
    {
        //Create the layout

        RelativeLayout layout;

        try
        {
            layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.customizer, null, false);
            // Loads with the for-game flag set; layoutData and layoutSettings are then read back
            // from the store.
            layoutStore.load(layoutType, true);

            layoutData = layoutStore.getLayoutData();
            layoutSettings = layoutStore.getSettings();

            screenContainer = layout.findViewById(R.id.customizer_main_view);

            // screenContainer must be found before setScreenBackground, which does nothing while
            // it is null.
            if (layoutStore.hasBackground())
                setScreenBackground(layoutStore.getBackground());

            /* Grid Overlay */
            gridOverlay = new GridOverlay(this);
            // The grid covers all of screenSize from the top-left and stays hidden until control
            // editing starts.
            RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(screenSize.width, screenSize.height);

            gridParams.topMargin = 0;
            gridParams.leftMargin = 0;
            layout.addView(gridOverlay, gridParams);
            gridOverlay.setVisibility(View.INVISIBLE);

            // Each buffer holds one 256 x 192 frame of ARGB pixels, filled by getScreenBuffers for
            // the top and bottom screens.
            int[] buffer_top = new int[256 * 192];
            int[] buffer_bottom = new int[256 * 192];

            // With screens swapped in the settings, the top preview shows the bottom frame and the
            // bottom preview shows the top frame.
            boolean swapped = EmulatorSettings.isScreenSwapped(getApplicationContext());

            DraSticJNI.getScreenBuffers(buffer_top, buffer_bottom);

            /* Top Screen */
            Bitmap bitmap_top = Bitmap.createBitmap(buffer_top, 256, 192, Bitmap.Config.ARGB_8888);

            BitmapDrawable drawable_top = new BitmapDrawable(getResources(), bitmap_top);

            Bitmap bitmap_bot = Bitmap.createBitmap(buffer_bottom, 256, 192, Bitmap.Config.ARGB_8888);

            BitmapDrawable drawable_bot = new BitmapDrawable(getResources(), bitmap_bot);

            topScreen = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_screen, null, false);
            topResizeHandle = topScreen.findViewById(R.id.layoutresize);

            ImageView screenImage_top = topScreen.findViewById(R.id.layoutscreenimg);

            screenImage_top.setBackgroundDrawable(swapped ? drawable_bot : drawable_top);

            topResizeHandle.setVisibility(View.INVISIBLE);

            Rect2 dimens = layoutSettings.topScreen;

            RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(dimens.width, dimens.height);
            topParams.leftMargin = dimens.left;
            topParams.topMargin = dimens.top;
            layout.addView(topScreen, topParams);
            // Screens use the activity's onTouch for dragging, and their handle uses
            // resizeTouchListener; the ResizeTag links the handle back to its screen.
            topScreen.setOnTouchListener(this);
            topResizeHandle.setOnTouchListener(resizeTouchListener);
            topResizeHandle.setTag(new ResizeTag(topScreen));

            // 0.4 is the unselected screen alpha; onTouch raises the pressed screen to 0.7.
            setAlphaSafe(topScreen, 0.4f);

            // Ensure we are cleaning up the reference to this

            if (!layoutSettings.twoScreens)
            {
                // Without twoScreens there is a single screen. bottomScreen stays null and topScreen
                // starts selected, so screen tools work without a first tap.
                bottomScreen = null;
                selectedScreen = topScreen;
            }
            else
            {
                /* Bottom Screen */
                bottomScreen = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_screen, null, false);

                bottomResizeHandle = bottomScreen.findViewById(R.id.layoutresize);

                ImageView screenImage_bot = bottomScreen.findViewById(R.id.layoutscreenimg);

                screenImage_bot.setBackgroundDrawable(!swapped ? drawable_bot : drawable_top);

                bottomResizeHandle.setVisibility(View.INVISIBLE);

                dimens = layoutSettings.bottomScreen;

                RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(dimens.width, dimens.height);
                bottomParams.leftMargin = dimens.left;
                bottomParams.topMargin = dimens.top;
                layout.addView(bottomScreen, bottomParams);
                bottomScreen.setOnTouchListener(this);
                bottomResizeHandle.setOnTouchListener(resizeTouchListener);
                bottomResizeHandle.setTag(new ResizeTag(bottomScreen));

                setAlphaSafe(bottomScreen, 0.4f);
            }

            // Add control views
            dpadView = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
            buttonsView = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
            lView = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
            rView = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
            selectView = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
            startView = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
            extra1View = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
            extra2View = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
            extra3View = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);

            // Each control gets a ControlTag carrying its shown flag. setCtrlEnabled,
            // saveControlsToLayout and the enable checkbox all rely on this tag existing.
            dpadView.setTag(new ControlTag(layoutData.dpad.shown));
            buttonsView.setTag(new ControlTag(layoutData.faceButtons.shown));
            lView.setTag(new ControlTag(layoutData.lButton.shown));
            rView.setTag(new ControlTag(layoutData.rButton.shown));
            selectView.setTag(new ControlTag(layoutData.selectButton.shown));
            startView.setTag(new ControlTag(layoutData.startButton.shown));
            extra1View.setTag(new ControlTag(layoutData.extra1.shown));
            extra2View.setTag(new ControlTag(layoutData.extra2.shown));
            extra3View.setTag(new ControlTag(layoutData.extra3.shown));

            ((ImageView) dpadView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_dpad);
            ((ImageView) buttonsView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_buttons);
            ((ImageView) lView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_l);
            ((ImageView) rView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_r);
            ((ImageView) startView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_start);
            ((ImageView) selectView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_select);
            ((ImageView) extra1View.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_extra1);
            ((ImageView) extra2View.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_extra2);
            ((ImageView) extra3View.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_extra3);

            // The dpad and face buttons are square and sized from their width only, and both
            // shoulder views take lButton's size.
            int buttonWidth = layoutData.faceButtons.width;
            int dpadWidth = layoutData.dpad.width;
            int shoulderWidth = layoutData.lButton.width;
            int shoulderHeight = layoutData.lButton.height;
            int startWidth = layoutData.startButton.width;
            int startHeight = layoutData.startButton.height;
            int selectWidth = layoutData.selectButton.width;
            int selectHeight = layoutData.selectButton.height;

            RelativeLayout.LayoutParams ctrl_dpadParams = new RelativeLayout.LayoutParams(dpadWidth, dpadWidth);
            RelativeLayout.LayoutParams ctrl_buttonsParams = new RelativeLayout.LayoutParams(buttonWidth, buttonWidth);
            RelativeLayout.LayoutParams ctrl_lParams = new RelativeLayout.LayoutParams(shoulderWidth, shoulderHeight);
            RelativeLayout.LayoutParams ctrl_rParams = new RelativeLayout.LayoutParams(shoulderWidth, shoulderHeight);
            RelativeLayout.LayoutParams ctrl_startParams = new RelativeLayout.LayoutParams(startWidth, startHeight);
            RelativeLayout.LayoutParams ctrl_selectParams = new RelativeLayout.LayoutParams(selectWidth, selectHeight);
            RelativeLayout.LayoutParams ctrl_extra1Params = new RelativeLayout.LayoutParams(layoutData.extra1.width, layoutData.extra1.height);
            RelativeLayout.LayoutParams ctrl_extra2Params = new RelativeLayout.LayoutParams(layoutData.extra2.width, layoutData.extra2.height);
            RelativeLayout.LayoutParams ctrl_extra3Params = new RelativeLayout.LayoutParams(layoutData.extra3.width, layoutData.extra3.height);

            // Buttons are stored by their center, convert to a top-left position
            ctrl_dpadParams.leftMargin = layoutData.dpad.left;
            ctrl_dpadParams.topMargin = layoutData.dpad.top;
            ctrl_buttonsParams.leftMargin = layoutData.faceButtons.left - (layoutData.faceButtons.width / 2);
            ctrl_buttonsParams.topMargin = layoutData.faceButtons.top - (layoutData.faceButtons.height / 2);
            ctrl_lParams.leftMargin = layoutData.lButton.left;
            ctrl_lParams.topMargin = layoutData.lButton.top;
            ctrl_rParams.leftMargin = layoutData.rButton.left;
            ctrl_rParams.topMargin = layoutData.rButton.top;
            ctrl_startParams.leftMargin = layoutData.startButton.left;
            ctrl_startParams.topMargin = layoutData.startButton.top;
            ctrl_selectParams.leftMargin = layoutData.selectButton.left;
            ctrl_selectParams.topMargin = layoutData.selectButton.top;
            ctrl_extra1Params.leftMargin = layoutData.extra1.left;
            ctrl_extra1Params.topMargin = layoutData.extra1.top;
            ctrl_extra2Params.leftMargin = layoutData.extra2.left;
            ctrl_extra2Params.topMargin = layoutData.extra2.top;
            ctrl_extra3Params.leftMargin = layoutData.extra3.left;
            ctrl_extra3Params.topMargin = layoutData.extra3.top;

            layout.addView(dpadView, ctrl_dpadParams);
            layout.addView(buttonsView, ctrl_buttonsParams);
            layout.addView(lView, ctrl_lParams);
            layout.addView(rView, ctrl_rParams);
            layout.addView(selectView, ctrl_selectParams);
            layout.addView(startView, ctrl_startParams);
            layout.addView(extra1View, ctrl_extra1Params);
            layout.addView(extra2View, ctrl_extra2Params);
            layout.addView(extra3View, ctrl_extra3Params);

            // Controls share the activity's onTouch with the screens; editingControls decides
            // which behaviour applies.
            dpadView.setOnTouchListener(this);
            buttonsView.setOnTouchListener(this);
            lView.setOnTouchListener(this);
            rView.setOnTouchListener(this);
            selectView.setOnTouchListener(this);
            startView.setOnTouchListener(this);
            extra1View.setOnTouchListener(this);
            extra2View.setOnTouchListener(this);
            extra3View.setOnTouchListener(this);

            // Controls start hidden and only appear in control-editing mode.
            dpadView.setVisibility(View.INVISIBLE);
            buttonsView.setVisibility(View.INVISIBLE);
            lView.setVisibility(View.INVISIBLE);
            rView.setVisibility(View.INVISIBLE);
            selectView.setVisibility(View.INVISIBLE);
            startView.setVisibility(View.INVISIBLE);
            extra1View.setVisibility(View.INVISIBLE);
            extra2View.setVisibility(View.INVISIBLE);
            extra3View.setVisibility(View.INVISIBLE);

        }
        catch (Exception ignored)
        {
            // A failure anywhere above yields a null layout, which setupViews then hands to
            // setContentView.
            layout = null;
        }

        return layout;
    }

    /**
     * Moves a view so its centre lands on the nearest grid point, keeping its size. Example with a
     * 20 px grid: width 100 at left 233 has centre 283. The cell starts at 280 and the remainder 3
     * is not above 10, so the centre goes to 280 and the left margin to 230.
     */
    private void snapToGrid(ImageView view)
    {
        if (view != null)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();

            int halfWidth = params.width / 2;
            int halfHeight = params.height / 2;

            // Use the CENTER of the view as the origin
            int viewMidX = params.leftMargin + halfWidth;
            int viewMidY = params.topMargin + halfHeight;

            // Determine the corresponding unit in the grid
            int gridX = (int) (Math.floor(viewMidX / gridWidth) * gridWidth);
            // The division by the grid size is integer division, so Math.floor receives an already
            // truncated value. For non-negative centres, on both axes, this gives the grid line at
            // or before the centre.
            int gridY = (int) (Math.floor(viewMidY / gridHeight) * gridHeight);

            // Determine the magnetic attraction distance
            int attractX = gridWidth / 2;
            int attractY = gridHeight / 2;

            // Round the center to the nearest grid line
            viewMidX -= gridX;

            // The test is strictly greater, so a centre exactly half a cell past a line rounds
            // down to that line.
            if (viewMidX > attractX)
                viewMidX = gridX + gridWidth;
            else
                viewMidX = gridX;

            viewMidY -= gridY;

            if (viewMidY > attractY)
                viewMidY = gridY + gridHeight;
            else
                viewMidY = gridY;

            // The UI anchor is the top-left view, we have to subtract the margins to recover it
            viewMidX -= halfWidth;
            viewMidY -= halfHeight;

            params.leftMargin = viewMidX;
            params.topMargin = viewMidY;

            view.setLayoutParams(params);
        }
    }

    /**
     * Double-tap action for a screen. With a background loaded and resize mode on, it fits the
     * selected screen to the single-colour region under the finger in the background bitmap.
     * Otherwise it toggles between full screenHeight and minZoom.
     */
    private void autoFitScreen(View view, float x, float y)
    {
        if (resizeMode && layoutStore.hasBackground())
        {
            // Background mode only

            Drawable drawable = screenContainer.getBackground();

            // The background is cast to BitmapDrawable; setScreenBackground only ever installs
            // BitmapDrawables.
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

            if (bitmap != null)
            {
                RelativeLayout.LayoutParams screenParams = (RelativeLayout.LayoutParams) selectedScreen.getLayoutParams();

                double canvasWidth = screenContainer.getWidth();
                double canvasHeight = screenContainer.getHeight();
                // The background is stretched over the container, so these factors map container
                // pixels to bitmap pixels. Example: a 2000 px wide container over a 1000 px bitmap
                // gives 2, and a touch at x 800 reads bitmap column 400.
                double coordScaleX = canvasWidth / bitmap.getWidth();
                double coordScaleY = canvasHeight / bitmap.getHeight();

                // Scale down the touch coordinates
                int touchX = (int) (x / coordScaleX);
                int touchY = (int) (y / coordScaleY);

                // Touches on or outside the bitmap border are ignored, which also keeps the scans
                // below from starting out of range.
                if (touchX <= 0 || touchY <= 0 || touchX >= bitmap.getWidth() || touchY >= bitmap.getHeight())
                    return;

                // Obtain the pixel color

                int targetColor = bitmap.getPixel(touchX, touchY);

                // The scans walk only the touched row and column, stopping at the first pixel of
                // another colour or at the bitmap edge. The result is the bounding box of the two
                // straight runs through the touch point, not a flood fill.
                int min_x = touchX - 1; // Scan left
                int max_x = touchX + 1; // Scan right
                int min_y = touchY - 1; // Scan up
                int max_y = touchY + 1; // Scan down

                // Scan left to right to x width
                while (min_x > 0 && bitmap.getPixel(min_x, touchY) == targetColor)
                    min_x--;

                while (max_x < bitmap.getWidth() && bitmap.getPixel(max_x, touchY) == targetColor)
                    max_x++;

                // Scan up to down to y height
                while (min_y > 0 && bitmap.getPixel(touchX, min_y) == targetColor)
                    min_y--;

                while (max_y < bitmap.getHeight() && bitmap.getPixel(touchX, max_y) == targetColor)
                    max_y++;

                // min and max stop on the first differing pixel on each side, so the span includes
                // one border pixel at each end.
                int scanWidth = max_x - min_x + 1;
                int scanHeight = max_y - min_y + 1;

                // The bitmap box is scaled back to container pixels, flooring the origin and
                // rounding the size up.
                int offsetX = (int) (Math.floor(min_x * coordScaleX));
                int offsetY = (int) (Math.floor(min_y * coordScaleY));

                int newWidth = (int) Math.ceil(scanWidth * coordScaleX);
                int newHeight = (int) Math.ceil(scanHeight * coordScaleY);

                // Regions no larger than 128 x 96, or larger than the container, leave the screen
                // unchanged.
                if (newHeight <= 96.0f || newWidth <= 128.0f)
                    return;

                if (newHeight > canvasHeight || newWidth > canvasWidth)
                    return;

                // Update the width and height
                screenParams.leftMargin = offsetX;
                screenParams.topMargin = offsetY;
                screenParams.width = newWidth;
                screenParams.height = newHeight;

                selectedScreen.setLayoutParams(screenParams);
            }

        }
        else
        {
            // Non-background mode only

            // Below 95% height zoom to full size, else zoom out to minimum
            int zoom = 1000;

            // Example: a screen 1050 px high on a 1080 px screenHeight is 972 per mille, so it
            // shrinks to minZoom; at 600 px it is 555 and grows to full height.
            int height = getViewHeightPerMille(view);

            if (height < 950)
                zoom = 1000;
            else
                zoom = minZoom;

            // scaleTo acts on selectedScreen while the height was measured on the tapped view;
            // onTouch selects the tapped screen on press, so they are the same view.
            scaleTo(zoom);
        }

    }

    /**
     * Gap tool: gives both screens the same size and places the bottom screen 284 scaled units
     * below the top one, both horizontally centred. The span 476 equals 284 plus 192, from the top
     * screen's top edge to the bottom screen's bottom edge. It needs bottomScreen to exist.
     */
    private void arrangeScreens()
    {
        // Arrange the screen gap (dual screen)

        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topScreen.getLayoutParams();
        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomScreen.getLayoutParams();

        if (layoutType == 2)
        {
            // For layout type 2 the larger screen first takes the smaller one's size, so the
            // current scale is kept.
            if (topParams.height != bottomParams.height)
            {
                if (topParams.height < bottomParams.height)
                {
                    bottomParams.width = topParams.width;
                    bottomParams.height = topParams.height;
                }
                else
                {
                    topParams.width = bottomParams.width;
                    topParams.height = bottomParams.height;
                }
            }

            // Example: both screens 384 high give scale 2 and a total of 952. On a 2000 px height
            // the top screen starts at 524 and the bottom one at 524 + 568 = 1092.
            float scale = topParams.height / 192.0f;
            int totalHeight = (int) (scale * 476.0f);

            // If the stack is taller than the display, scale is recomputed so the stack fills the
            // height exactly, and both screens are resized at 256:192.
            if (totalHeight > screenSize.height)
            {
                // Scale down by equal amount in both axes to fit
                scale = screenSize.height / 476.0f;

                bottomParams.width = topParams.width = (int) (256.0f * scale);
                bottomParams.height = topParams.height = (int) (192.0f * scale);

                totalHeight = screenSize.height;
            }

            topParams.leftMargin = bottomParams.leftMargin = (screenSize.width - topParams.width) / 2;

            topParams.topMargin = (screenSize.height - totalHeight) / 2;
            bottomParams.topMargin = topParams.topMargin + (int) (scale * 284.0f);
        }
        else
        {
            // Other layout types always fill the height. Example: 1080 px gives a scale of about
            // 2.269, screens of 580 x 435, the top screen at 0 and the bottom one at 644.
            float scale = screenSize.height / 476.0f;
            int newWidth = (int) (256.0f * scale);

            topParams.width = bottomParams.width = newWidth;
            topParams.height = bottomParams.height = (int) (192.0f * scale);

            topParams.leftMargin = bottomParams.leftMargin = (screenSize.width - newWidth) / 2;

            topParams.topMargin = 0;
            bottomParams.topMargin = (int) (scale * 284.0f);
        }

        topScreen.setLayoutParams(topParams);
        bottomScreen.setLayoutParams(bottomParams);

    }

    /**
     * Pulls the dragged screen onto the matching line of the other screen when it is within 5% of
     * that screen's size. In type 2 the lines are the left edge, centre or right edge; in other
     * types they are top, centre or bottom. The screen is then clamped onto the display, and only
     * that one axis changes.
     */
    private void snapScreenEdges(RelativeLayout snapTarget, RelativeLayout dragTarget)
    {
        // Snap the dragged screen's edges or center to the other screen

        if (snapTarget == null || dragTarget == null)
            return;

        RelativeLayout.LayoutParams targetParams = (RelativeLayout.LayoutParams) snapTarget.getLayoutParams();
        RelativeLayout.LayoutParams dragParams = (RelativeLayout.LayoutParams) dragTarget.getLayoutParams();

        if (layoutType == 2)
        {

            // Snap horizontally
            int snapDistance = (int) (0.05f * targetParams.width);

            int targetCenterX = targetParams.leftMargin + targetParams.width / 2;
            int dragCenterX = dragParams.leftMargin + dragParams.width / 2;

            int targetRight = (targetParams.leftMargin + targetParams.width);

            // Measure the distance between the left sides, center, and right sides of each screen, perform snap if within threshold
            int centerDelta = Math.abs(targetCenterX - dragCenterX);
            int leftDelta = Math.abs(targetParams.leftMargin - dragParams.leftMargin);
            int rightDelta = Math.abs(targetRight - (dragParams.leftMargin + dragParams.width));

            // The centre wins only when it is closer than both edges. Between the edges the nearer
            // one wins, and the right edge also takes ties.
            if (centerDelta < snapDistance && centerDelta < leftDelta && centerDelta < rightDelta)
            {
                dragParams.leftMargin = targetCenterX - (dragParams.width / 2);
            }
            else if (leftDelta < snapDistance && leftDelta < rightDelta)
            {
                dragParams.leftMargin = targetParams.leftMargin;
            }
            else if (rightDelta < snapDistance)
            {
                dragParams.leftMargin = targetRight - dragParams.width;
            }

            // Prevent offscreen positioning on edges

            if ((dragParams.leftMargin + dragParams.width) >= screenSize.width)
                dragParams.leftMargin = screenSize.width - dragParams.width;

            // Clamping after snapping pulls a snap that left the display back in. The right edge
            // is clamped before the left, so a screen wider than the display ends at margin 0.
            if (dragParams.leftMargin < 0)
                dragParams.leftMargin = 0;
        }
        else
        {
            // The same rule on the vertical axis, using 5% of the target's height.
            int snapDistance = (int) (0.05f * targetParams.height);

            int targetCenterY = targetParams.topMargin + targetParams.height / 2;
            int dragCenterY = dragParams.topMargin + dragParams.height / 2;
            int targetBottom = (targetParams.topMargin + targetParams.height);

            // Measure the distance between the top sides, center, and bottom sides of each screen, perform snap if within threshold
            int centerDelta = Math.abs(targetCenterY - dragCenterY);
            int topDelta = Math.abs(targetParams.topMargin - dragParams.topMargin);
            int bottomDelta = Math.abs(targetBottom - (dragParams.topMargin + dragParams.height));

            if (centerDelta < snapDistance && centerDelta < topDelta && centerDelta < bottomDelta)
            {
                dragParams.topMargin = targetCenterY - (dragParams.height / 2);
            }
            else if (topDelta < snapDistance && topDelta < bottomDelta)
            {
                dragParams.topMargin = targetParams.topMargin;
            }
            else if (bottomDelta < snapDistance)
            {
                dragParams.topMargin = targetBottom - dragParams.height;
            }

            // Prevent offscreen positioning on edges

            if ((dragParams.topMargin + dragParams.height) >= screenSize.height)
                dragParams.topMargin = screenSize.height - dragParams.height;

            if (dragParams.topMargin < 0)
                dragParams.topMargin = 0;
        }

        dragTarget.setLayoutParams(dragParams);

    }

    /**
     * Moves only the margins of selectedScreen; with no selection nothing happens. Center uses
     * integer halving: a 720 px wide screen on a 2400 px display gets left margin 840.
     */
    private void alignSelected(Alignment align)
    {
        if (selectedScreen != null)
        {

            RelativeLayout.LayoutParams screenParams = (RelativeLayout.LayoutParams) selectedScreen.getLayoutParams();

            switch (align)
            {

                case Top:

                    screenParams.topMargin = 0;

                    break;

                case Left:

                    screenParams.leftMargin = 0;

                    break;

                case Center:

                    screenParams.topMargin = (screenSize.height - screenParams.height) / 2;
                    screenParams.leftMargin = (screenSize.width - screenParams.width) / 2;

                    break;

                case Right:

                    screenParams.leftMargin = (screenSize.width - screenParams.width);

                    break;

                case Bottom:

                    screenParams.topMargin = (screenSize.height - screenParams.height);

                    break;

            }

            selectedScreen.setLayoutParams(screenParams);
        }
    }

    /**
     * forGame picks which stored layout to load. The bottom screen is only repositioned when the
     * loaded settings have twoScreens set.
     */
    private void reloadLayout(boolean forGame)
    {
        // Reload a different layout variant (default / for-game)

        layoutStore.load(layoutType, forGame);
        // layoutData and layoutSettings are replaced, so unsaved edits to screens and controls are
        // dropped.
        layoutData = layoutStore.getLayoutData();
        layoutSettings = layoutStore.getSettings();

        ViewGroup.LayoutParams mainParams = topScreen.getLayoutParams();
        RelativeLayout.LayoutParams screenParams = (RelativeLayout.LayoutParams) mainParams;

        Rect2 mainRect = layoutSettings.topScreen;
        screenParams.leftMargin = mainRect.left;
        screenParams.topMargin = mainRect.top;
        screenParams.width = mainRect.width;
        screenParams.height = mainRect.height;

        topScreen.setLayoutParams(screenParams);

        if (layoutSettings.twoScreens)
        {
            mainParams = bottomScreen.getLayoutParams();
            screenParams = (RelativeLayout.LayoutParams) mainParams;

            mainRect = layoutSettings.bottomScreen;
            screenParams.leftMargin = mainRect.left;
            screenParams.topMargin = mainRect.top;
            screenParams.width = mainRect.width;
            screenParams.height = mainRect.height;

            bottomScreen.setLayoutParams(screenParams);
        }

        // Unlike resetLayout, this shows the stored background again; a null background clears it.
        setScreenBackground(layoutStore.getBackground());

        applyLayoutData(layoutData);
    }

    /**
     * Shows a bitmap stretched behind the screens, or clears it on null. It does nothing before
     * createLayout has found screenContainer.
     */
    private void setScreenBackground(Bitmap background)
    {
        if (screenContainer != null)
        {
            // setBackground is only available from API 16
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                if (background != null)
                    screenContainer.setBackground(new BitmapDrawable(getResources(), background));
                else
                    screenContainer.setBackground(null);
            }
            else
            {
                if (background != null)
                    screenContainer.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
                else
                    screenContainer.setBackgroundDrawable(null);
            }
        }
    }

    /**
     * A null settings object is ignored. bottomScreen is only written when twoScreens is set and a bottom
     * screen exists.
     */
    private void writeScreensToSettings(ScreenLayoutState settings)
    {
        if (settings == null)
            return;

        RelativeLayout.LayoutParams main_rp = (RelativeLayout.LayoutParams) topScreen.getLayoutParams();

        // The Rect2 objects inside settings are edited in place, so the caller's settings object
        // carries the new rectangles.
        Rect2 main_rect = settings.topScreen;

        main_rect.left = main_rp.leftMargin;
        main_rect.top = main_rp.topMargin;
        main_rect.width = main_rp.width;
        main_rect.height = main_rp.height;

        if (settings.twoScreens && bottomScreen != null)
        {
            RelativeLayout.LayoutParams alt_rp = (RelativeLayout.LayoutParams) bottomScreen.getLayoutParams();

            Rect2 alt_rect = settings.bottomScreen;

            alt_rect.left = alt_rp.leftMargin;
            alt_rect.top = alt_rp.topMargin;
            alt_rect.width = alt_rp.width;
            alt_rect.height = alt_rp.height;
        }

    }

    /**
     * Resizes selectedCtrlView to zoom per mille of screenHeight while keeping getCtrlAspect's
     * ratio. Both sides stay at least 32 px and no larger than screenHeight and screenWidth, and
     * the control is then shifted back inside the display. Example: a shoulder button at zoom 100
     * on a 1080 px screenHeight becomes 327 x 108.
     */
    private boolean scaleControl(int zoom)
    {
        if (selectedCtrlView == null || zoom < 0 || zoom > 1000)
            return false;

        RelativeLayout.LayoutParams screenParams = (RelativeLayout.LayoutParams) selectedCtrlView.getLayoutParams();

        float aspect = getCtrlAspect(selectedCtrlView);

        float newHeight = screenHeight * (zoom / 1000.0f);
        float newWidth = 0.0f;

        if (newHeight < 32.0f)
            newHeight = 32.0f;
        else if (newHeight > screenHeight)
            newHeight = screenHeight;

        newWidth = (newHeight * aspect);

        // If the width breaks a bound, it is clamped and the height recomputed from it, so the
        // ratio survives the clamp.
        if (newWidth < 32.0f)
        {
            // Width out of bounds
            newWidth = 32.0f;
            newHeight = (newWidth / aspect);
        }
        else if (newWidth > screenWidth)
        {
            // Width out of bounds
            newWidth = screenWidth;
            newHeight = (newWidth / aspect);
        }

        // Values are truncated to whole pixels, so the ratio is approximate.
        screenParams.height = (int) newHeight;
        screenParams.width = (int) newWidth;

        // Shift back inside the screen bounds
        if ((screenParams.leftMargin + screenParams.width) > screenSize.width)
            screenParams.leftMargin = screenSize.width - screenParams.width;

        if ((screenParams.topMargin + screenParams.height) > screenSize.height)
            screenParams.topMargin = screenSize.height - screenParams.height;

        selectedCtrlView.setLayoutParams(screenParams);

        return true;
    }

    /**
     * Sets the selected screen's height without touching its width. In layout type 2 it fills the
     * space on whichever side of the other screen the selected one starts, leaving a 1 px gap;
     * otherwise it spans the full display height from the top.
     */
    private void fitHeight()
    {
        if (selectedScreen != null)
        {
            RelativeLayout.LayoutParams screenParams = (RelativeLayout.LayoutParams) selectedScreen.getLayoutParams();

            if (layoutType == 2)
            {
                // Fill the space above or below the other screen
                RelativeLayout.LayoutParams otherParams = (RelativeLayout.LayoutParams) (selectedScreen == topScreen ? bottomScreen : topScreen).getLayoutParams();

                // Example: with the other screen at top 600 and the selected one above it, this
                // gives top 0 and height 599. With the other screen at 0 and 400 high, the
                // selected screen gets top 401 and the rest of the display.
                if (otherParams.topMargin >= screenParams.topMargin)
                {
                    screenParams.topMargin = 0;
                    screenParams.height = otherParams.topMargin - 1;
                }
                else
                {
                    screenParams.topMargin = otherParams.topMargin + otherParams.height + 1;
                    screenParams.height = screenSize.height - screenParams.topMargin;
                }
            }
            else
            {
                screenParams.height = screenSize.height;
                screenParams.topMargin = 0;
            }

            if (screenParams.height >= 10 && screenParams.width >= 10)
                selectedScreen.setLayoutParams(screenParams);
        }
    }

    /**
     * Makes the selected screen span the display width from the left edge. The height is
     * unchanged, so the aspect ratio changes.
     */
    private void fitWidth()
    {
        if (selectedScreen != null)
        {
            RelativeLayout.LayoutParams screenParams = (RelativeLayout.LayoutParams) selectedScreen.getLayoutParams();

            screenParams.width = screenSize.width;
            screenParams.leftMargin = 0;

            selectedScreen.setLayoutParams(screenParams);
        }
    }

    /**
     * Integer-scale tool: sets the selected screen to scale times 256 x 192 (3 gives 768 x 576),
     * but only if that height is below screenHeight, then shifts the screen inside the display.
     * Returns true for any selected screen and scale 1 to 8, whether or not the size changed.
     */
    private boolean setToolScale(int scale)
    {
        if (selectedScreen == null || scale < 1 || scale > 8)
            return false;

        RelativeLayout.LayoutParams screenParams = (RelativeLayout.LayoutParams) selectedScreen.getLayoutParams();

        int newHeight = scale * 192;
        int newWidth = scale * 256;

        if (newHeight < screenHeight)
        {
            screenParams.height = newHeight;
            screenParams.width = newWidth;
        }

        if ((screenParams.leftMargin + screenParams.width) > screenSize.width)
            screenParams.leftMargin = screenSize.width - screenParams.width;

        if ((screenParams.topMargin + screenParams.height) > screenSize.height)
            screenParams.topMargin = screenSize.height - screenParams.height;

        selectedScreen.setLayoutParams(screenParams);

        return true;
    }

    //endregion

    //region Public Overrides

    @Override
    public void onAttachedToWindow()
    {
        // On Android P and later, setupViews waits until the window is attached, because the root
        // window insets that describe the display cutout come from the attached decor view.
        // cutoutInsets stays null when there is no cutout.
        super.onAttachedToWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            DisplayCutout cutout = Customizer.this.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();

            if (cutout != null)
            {
                cutoutInsets = new Rect();
                // The four getSafeInset values become cutoutInsets, which setupViews passes to
                // ControllerUtil.getScreenSize.
                cutoutInsets.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
            }

            setupViews();
        }
    }

    /**
     * Handler for every button and checkbox registered in setupViews, dispatched on view id.
     * Screen tools act on selectedScreen, editor actions act on selectedCtrlView, and the two save
     * buttons write the layout and close the activity.
     */
    @Override
    public void onClick(View view)
    {
        String errorMessage;

        switch (view.getId())
        {
            case R.id.btn_resetdefault:

                resetLayout();

                break;

            case R.id.btn_resizescreen:

                // Resize mode shows the zoom and aspect bars and both resize handles; without a
                // selected screen only a toast appears.
                if (selectedScreen != null)
                {
                    zoomBar.setVisibility(View.VISIBLE);
                    aspectBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.INVISIBLE);
                    saveMenu.setVisibility(View.INVISIBLE);

                    if (topResizeHandle != null)
                        topResizeHandle.setVisibility(View.VISIBLE);

                    if (bottomResizeHandle != null)
                        bottomResizeHandle.setVisibility(View.VISIBLE);

                    resizeMode = true;
                }
                else
                {
                    errorMessage = getResources().getString(R.string.str_cm_selecttoast);
                    showToast(errorMessage);
                }

                break;

            // Shared by the screen and control resize bars; editingControls decides which bar
            // closes.
            case R.id.btn_resizeok:
            case R.id.btn_resizeok_ctrl:

                if (editingControls)
                {
                    ctrlMenu.setVisibility(View.VISIBLE);

                    if (ctrlMenuRight != null)
                        ctrlMenuRight.setVisibility(View.VISIBLE);

                    zoomCtrlBar.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // If smart-edit is enabled, match the selected screen to the other screen when they are nearly equal

                    if (layoutType != 4 && layoutType != 3 && EmulatorSettings.smartEdit)
                    {
                        if (selectedScreen != null)
                        {
                            ViewGroup.LayoutParams targetParams = (selectedScreen == topScreen ? bottomScreen : topScreen).getLayoutParams();
                            RelativeLayout.LayoutParams originalParams = (RelativeLayout.LayoutParams) targetParams;
                            RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams) selectedScreen.getLayoutParams();

                            // Exceptions raised while matching the sizes are swallowed.
                            try
                            {
                                // Example: the other screen is 600 wide and this one 620, so
                                // ratioW is 0.033, under 5%. The width becomes 600, and the screen
                                // lines up with the other one's left margin in type 2, or its top
                                // margin otherwise.
                                float ratioW = (float) (Math.abs(currentParams.width - originalParams.width)) / originalParams.width;
                                float ratioH = (float) (Math.abs(currentParams.height - originalParams.height)) / originalParams.height;

                                if (ratioW < 0.05f || ratioH < 0.05f)
                                {
                                    if (ratioW < 0.05f)
                                        currentParams.width = originalParams.width;
                                    if (ratioH < 0.05f)
                                        currentParams.height = originalParams.height;

                                    // Align with the other screen

                                    if (layoutType == 2)
                                    {
                                        currentParams.leftMargin = originalParams.leftMargin;
                                    }
                                    else
                                    {
                                        currentParams.topMargin = originalParams.topMargin;
                                    }

                                    // Boundary check
                                    if (currentParams.leftMargin + currentParams.width >= screenSize.width)
                                        currentParams.leftMargin = screenSize.width - currentParams.width;
                                    if (currentParams.leftMargin < 0)
                                        currentParams.leftMargin = 0;

                                    if (currentParams.topMargin + currentParams.height >= screenSize.height)
                                        currentParams.topMargin = screenSize.height - currentParams.height;
                                    if (currentParams.topMargin < 0)
                                        currentParams.topMargin = 0;

                                    selectedScreen.setLayoutParams(currentParams);
                                }

                            }
                            catch (Exception ignored)
                            {

                            }

                        }

                    }

                    if (topResizeHandle != null)
                        topResizeHandle.setVisibility(View.INVISIBLE);

                    if (bottomResizeHandle != null)
                        bottomResizeHandle.setVisibility(View.INVISIBLE);

                    bottomBar.setVisibility(View.VISIBLE);

                    zoomBar.setVisibility(View.INVISIBLE);

                    aspectBar.setVisibility(View.INVISIBLE);
                }

                // resizeMode is cleared for both bars, which switches autoFitScreen back to the
                // zoom toggle.
                resizeMode = false;

                break;

            case R.id.btn_ctrlok:

                // Save any adjusted control location or changes to layout and exit editor
                saveControlsToLayout();
                // Save first, then leave; setEditMode does not copy the controls itself.
                setEditMode(false);
                break;

            case R.id.btn_ctrlcancel:

                // Undo any changes and exit editor
                setEditMode(false);
                // Cancel re-applies layoutData, which only saveControlsToLayout updates, so every
                // move or toggle since the last OK or load is undone.
                applyLayoutData(layoutData);
                break;

            case R.id.btn_ctrlresize:

                // The seek bar is set to the control's current height per mille, so dragging
                // starts from its present size.
                if (selectedCtrlView != null)
                {
                    ctrlMenu.setVisibility(View.INVISIBLE);

                    if (ctrlMenuRight != null)
                        ctrlMenuRight.setVisibility(View.INVISIBLE);

                    zoomCtrlBar.setVisibility(View.VISIBLE);

                    ((SeekBar) findViewById(R.id.sb_screensize)).setProgress(getViewHeightPerMille(selectedCtrlView));
                    ((SeekBar) findViewById(R.id.sb_screensize)).setEnabled(true);

                    resizeMode = true;
                }
                else
                {
                    errorMessage = getResources().getString(R.string.str_cm_selectctrltoast);
                    showToast(errorMessage);
                }

                break;

            case R.id.btn_ctrldefault:

                // Show the default control layout

                DisplayState alternative = VirtualController.createLayout(getApplicationContext(), layoutStore.getScreenWidth(), layoutStore.getScreenHeight(), layoutType == 2);
                applyLayoutData(alternative);

                break;

            case R.id.btn_editctrl:

                setEditMode(true);

                break;

            case R.id.btn_editbg:
            {
                // Lists a remove entry first when a background is set, followed by one entry per
                // background file named by its cache key. With neither, a message points to the
                // backgrounds directory.
                saveMenu.setVisibility(View.INVISIBLE);

                // Errors anywhere in building the list or the dialog are swallowed, so the button
                // then does nothing beyond closing the save menu.
                try
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    VirtualPath[] backgrounds = EmulatorSettings.listBackgrounds(getApplicationContext());

                    final boolean hasBackground = layoutStore.hasBackground();
                    final boolean hasFiles = backgrounds != null && backgrounds.length > 0;

                    ArrayList<String> items = new ArrayList<>();

                    // The first entry removes the current background
                    if (hasBackground)
                        items.add(getResources().getString(R.string.str_cm_removebg));

                    if (hasFiles)
                    {
                        for (VirtualPath background : backgrounds)
                            items.add(background.getCacheKey(getApplicationContext()));
                    }

                    builder.setTitle(R.string.str_cm_editbg);

                    if (!hasFiles && !hasBackground)
                    {
                        builder.setMessage(getResources().getString(R.string.str_cm_nobgfound) + " " + EmulatorSettings.getBackgroundsDir())
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.str_menu_continue), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.cancel();
                                    }
                                });
                    }
                    else
                    {
                        final String[] names = new String[items.size()];
                        items.toArray(names);

                        builder.setItems(names, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Index 0 is the remove entry only when hasBackground added it;
                                // otherwise index 0 is the first file.
                                if (hasBackground && which == 0)
                                {
                                    layoutStore.setBackground(null);
                                    setScreenBackground(null);
                                    dialog.dismiss();
                                    return;
                                }

                                if (hasFiles)
                                {
                                    if (names != null && names.length > which)
                                    {
                                        // The chosen name is stored in the layout store, and the
                                        // preview is refreshed from the store.
                                        layoutStore.setBackground(names[which]);
                                        setScreenBackground(layoutStore.getBackground());
                                    }
                                }

                                dialog.dismiss();
                            }
                        });
                    }

                    builder.create().show();
                }
                catch (Exception ignored)
                {
                }

                break;
            }

            case R.id.btn_deleteforgame:

                // After the for-game layout is deleted, swapping is no longer possible. The editor
                // falls back to the default layout if one exists, or to fresh defaults with scope
                // New.
                if (hasForGameLayout)
                {
                    layoutStore.deleteForGame(layoutType);

                    ((Button) findViewById(R.id.btn_swaplayout)).setEnabled(false);
                    ((Button) findViewById(R.id.btn_swaplayout)).setTextColor(0xFF555555);

                    ((Button) findViewById(R.id.btn_deleteforgame)).setEnabled(false);
                    ((Button) findViewById(R.id.btn_deleteforgame)).setTextColor(0xFF555555);

                    hasForGameLayout = false;

                    if (hasGlobalLayout)
                    {
                        ((TextView) findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_defaultheader));
                        saveScope = SaveScope.Global;
                        reloadLayout(false);
                    }
                    else
                    {
                        ((TextView) findViewById(R.id.custom_title)).setText(getResources().getString(R.string.empty));
                        saveScope = SaveScope.New;
                        resetLayout();
                    }

                    saveMenu.setVisibility(View.INVISIBLE);
                }

                break;

            case R.id.btn_swaplayout:

                // Swapping needs both stored layouts. It reloads the other one, discarding unsaved
                // changes, and flips the button text and the title.
                if (hasForGameLayout && hasGlobalLayout)
                {
                    if (saveScope == SaveScope.Global)
                    {
                        ((Button) findViewById(R.id.btn_swaplayout)).setText(getResources().getString(R.string.str_cm_editdefault));
                        ((TextView) findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_forgameheader));
                        saveScope = SaveScope.ForGame;
                        reloadLayout(true);
                    }
                    else if (saveScope == SaveScope.ForGame)
                    {
                        ((Button) findViewById(R.id.btn_swaplayout)).setText(getResources().getString(R.string.str_cm_editforgame));
                        ((TextView) findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_defaultheader));
                        saveScope = SaveScope.Global;
                        reloadLayout(false);
                    }
                }

                break;

            // Both save buttons copy the screen rectangles into layoutSettings, hand the settings
            // and control data to the store, save with the for-game flag, and close the activity.
            // The LAYOUT extra is written back to the launching intent before finish.
            case R.id.btn_saveforgame:

                // Save changes to layout and write to game

                writeScreensToSettings(layoutSettings);

                layoutStore.writeSettings(layoutSettings);

                layoutStore.writeLayoutData(layoutData);

                layoutStore.saveLayout(true, layoutType);

                saveMenu.setVisibility(View.INVISIBLE);

                getIntent().putExtra("LAYOUT", layoutType);

                finish();

                break;

            // Same sequence as the for-game save, with the flag false.
            case R.id.btn_savedefault:

                // Save changes to default layout

                writeScreensToSettings(layoutSettings);

                layoutStore.writeSettings(layoutSettings);

                layoutStore.writeLayoutData(layoutData);

                layoutStore.saveLayout(false, layoutType);

                saveMenu.setVisibility(View.INVISIBLE);

                getIntent().putExtra("LAYOUT", layoutType);

                finish();

                break;

            case R.id.btn_custextra:

                // The tools bar toggles only while a screen is selected, and opening it hides the
                // save menu.
                if (selectedScreen != null)
                {
                    toolsOpen = !toolsOpen;

                    if (toolsOpen)
                    {
                        ((Button) findViewById(R.id.btn_custextra)).setText(getResources().getString(R.string.str_cm_tool_close));

                        toolsBar.setVisibility(View.VISIBLE);
                        saveMenu.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        ((Button) findViewById(R.id.btn_custextra)).setText(getResources().getString(R.string.str_cm_tool_open));
                        toolsBar.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    errorMessage = getResources().getString(R.string.str_cm_selecttoast);
                    showToast(errorMessage);
                }

                break;

            case R.id.btn_layoutmenu:

                if (saveMenu.getVisibility() != View.VISIBLE)
                    saveMenu.setVisibility(View.VISIBLE);
                else
                    saveMenu.setVisibility(View.INVISIBLE);

                break;

            case R.id.btn_tool_top:

                alignSelected(Alignment.Top);

                break;

            case R.id.btn_tool_center:

                alignSelected(Alignment.Center);

                break;

            case R.id.btn_tool_left:

                alignSelected(Alignment.Left);

                break;

            case R.id.btn_tool_right:

                alignSelected(Alignment.Right);

                break;

            case R.id.btn_tool_bottom:

                alignSelected(Alignment.Bottom);

                break;

            case R.id.btn_tool_gap:

                arrangeScreens();

                break;

            case R.id.btn_tool_h100:

                fitWidth();

                break;

            case R.id.btn_tool_v100:

                fitHeight();

                break;

            case R.id.btn_tool_50w:

                // For types other than 2, half the display width is turned into the matching
                // height through scaleRatio, then into per mille. Example: 2400 x 1080 at 4:3
                // gives 900 px and zoom 833, about 1199 x 899 after applyScale. Type 2 uses 499.
                if (layoutType != 2)
                {
                    // Set the width of the screen to 50%
                    float ratio = ((screenSize.width / 2) / scaleRatio);

                    float height = screenSize.height;

                    int zoom = (int) ((ratio / height) * 1000.0f);

                    scaleTo(zoom);
                }
                else
                {
                    scaleTo(499);
                }

                break;

            // 499 is just under half of screenHeight; type 2 uses full height instead.
            case R.id.btn_tool_50h:

                if (layoutType != 2)
                {
                    scaleTo(499);
                }
                else
                {
                    scaleTo(1000);
                }

                break;

            case R.id.btn_tool_1x:

                setToolScale(1);

                break;

            case R.id.btn_tool_2x:

                setToolScale(2);

                break;

            case R.id.btn_tool_3x:

                setToolScale(3);

                break;

            case R.id.btn_tool_4x:

                setToolScale(4);

                break;

            case R.id.btn_tool_5x:

                setToolScale(5);

                break;

            case R.id.btn_tool_6x:

                setToolScale(6);

                break;

            case R.id.btn_tool_7x:

                setToolScale(7);

                break;

            case R.id.btn_tool_8x:

                setToolScale(8);

                break;

            case R.id.btn_tool_original:

                // For types other than 2 the zoom is 48 over landscapeBase, in per mille, or 1000
                // when landscapeBase is not above 48. Type 2 does the same with 64 and
                // portraitBase.
                if (layoutType != 2)
                {
                    float ratio = 48.0f;
                    float height = screenSize.landscapeBase;

                    if (ratio < height)
                    {
                        int zoom = (int) ((ratio / height) * 1000.0f);
                        scaleTo(zoom);
                    }
                    else
                    {
                        scaleTo(1000);
                    }
                }
                else
                {
                    float ratio = 2.0f * 32.0f;
                    float height = screenSize.portraitBase;

                    if (ratio < height)
                    {
                        int zoom = (int) ((ratio / height) * 1000.0f);
                        scaleTo(zoom);
                    }
                    else
                    {
                        scaleTo(1000);
                    }
                }

                break;

            // Only the tag changes; the new enabled flag reaches layoutData on OK and is lost on
            // Cancel.
            case R.id.editor_button_enabled:

                // Ensure a control is selected
                if (selectedCtrlView != null)
                {
                    boolean check = ((CheckBox) view).isChecked();

                    ControlTag tag = (ControlTag) selectedCtrlView.getTag();
                    tag.enabled = check;
                    selectedCtrlView.setTag(tag);
                }
                else
                {
                    errorMessage = getResources().getString(R.string.str_cm_selectctrltoast);
                    showToast(errorMessage);
                }

                break;
        }
    }
    //endregion

    //region Private Helpers
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState)
    {
        // Fullscreen window flags are set before any content view exists.
        super.onCreate(savedInstanceState);

        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        getWindow().setFlags(flags, flags);

        // On KitKat and later, sticky immersive mode joins the flags that setupViews and
        // onWindowFocusChanged apply to rootView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // When settings are not loaded and the activity is being recreated from saved state, it
        // finishes at once with result code 4113 instead of building the editor.
        if (!EmulatorSettings.settingsLoaded && savedInstanceState != null)
        {
            setResult(4113);
            finish();
        }
        else
        {
            // LAYOUT must be present in the launching intent's extras; it fixes the layout type
            // for the whole session.
            layoutType = getIntent().getExtras().getInt("LAYOUT");

            resizeMode = false;
            toolsOpen = false;
            editingControls = false;
            dragMoved = false;

            // Before Android P there are no cutout insets to wait for, so the views are built
            // here; later versions build them in onAttachedToWindow.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            {
                setupViews();
            }
        }

    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // The system UI flags are applied again every time the window regains focus.
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            rootView.setSystemUiVisibility(uiFlags);
    }

    /**
     * Only user drags while a control is selected in the editor resize it. When scaleControl
     * refuses, the bar jumps back to the control's actual height per mille.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (editingControls && selectedCtrlView != null)
        {
            if (fromUser == true)
            {
                if (!scaleControl(progress))
                {
                    progress = getViewHeightPerMille(selectedCtrlView);

                    seekBar.setProgress(progress);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    /**
     * Being an instance field initializer, this is set during construction, before onCreate adds
     * to it.
     */
    private int uiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * Shared touch handler for screens and controls. On press it stores the finger's position
     * inside the view and the view's size in its ControlTag. On move, the new top-left is the raw
     * finger position minus that offset, accepted per axis only if non-negative and still fitting
     * the display. dragMoved blocks moving a view during the gesture that selected it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        ControlTag tag = (ControlTag) view.getTag();

        // Screens have no tag before their first press, so a fresh one is made; it is stored on
        // the view only on press.
        if (tag == null)
            tag = new ControlTag(true);

        // action holds the masked action and pointerIndex the index of the pointer that changed.
        // Only that pointer's local position is recorded.
        int action = motionEvent.getActionMasked();
        int pointerIndex = motionEvent.getActionIndex();

        if (editingControls)
        {
            // We are editing the controls
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    // Offsets are local to the view while moves use raw display coordinates, so
                    // margin equals raw position minus offset only when the parent sits at the
                    // display origin.
                    tag.offsetX = motionEvent.getX(pointerIndex);
                    tag.offsetY = motionEvent.getY(pointerIndex);
                    tag.startWidth = view.getWidth();
                    tag.startHeight = view.getHeight();

                    // All controls drop back to 0.6 before the pressed one is highlighted, so only
                    // one control stands out.
                    setAlphaSafe(dpadView, 0.6f);
                    setAlphaSafe(buttonsView, 0.6f);
                    setAlphaSafe(lView, 0.6f);
                    setAlphaSafe(rView, 0.6f);
                    setAlphaSafe(startView, 0.6f);
                    setAlphaSafe(selectView, 0.6f);
                    setAlphaSafe(extra1View, 0.6f);
                    setAlphaSafe(extra2View, 0.6f);
                    setAlphaSafe(extra3View, 0.6f);

                    if (view.equals(dpadView) || view.equals(buttonsView) || view.equals(lView) || view.equals(rView) || view.equals(selectView) || view.equals(startView)
                            || view.equals(extra1View) || view.equals(extra2View) || view.equals(extra3View))
                    {
                        // dragMoved is true when a different control is being selected, so the
                        // first press only selects it; pressing the already selected control
                        // allows dragging.
                        dragMoved = (selectedCtrlView == ((ImageView) view)) ? false : true;

                        view.setTag(tag);

                        selectedCtrlView = ((ImageView) view);

                        setAlphaSafe(selectedCtrlView, 0.9f);

                        // The face buttons show the ABXY panel instead of the single enabled
                        // checkbox, whose state comes from the tag.
                        if (!selectedCtrlView.equals(buttonsView))
                        {
                            abxyPanel.setVisibility(View.INVISIBLE);
                            enablePanel.setVisibility(View.VISIBLE);

                            CheckBox enabled = (CheckBox) findViewById(R.id.editor_button_enabled);
                            enabled.setChecked(tag.enabled);
                        }
                        else
                        {
                            abxyPanel.setVisibility(View.VISIBLE);
                            enablePanel.setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {
                        // Pressing a screen while editing clears the control selection and hides
                        // both panels.
                        dragMoved = false;
                        selectedCtrlView = null;
                        enablePanel.setVisibility(View.INVISIBLE);
                        abxyPanel.setVisibility(View.INVISIBLE);
                    }

                    return true;
                }

                case MotionEvent.ACTION_UP:
                {
                    // Snapping happens only on release after pressing the already selected
                    // control, and only with smartEdit on.
                    if (EmulatorSettings.smartEdit && selectedCtrlView != null && !dragMoved)
                    {
                        snapToGrid(selectedCtrlView);
                    }

                    dragMoved = false;

                    return true;
                }

                case MotionEvent.ACTION_MOVE:
                {
                    if (!view.equals(selectedCtrlView) || dragMoved)
                        return true;

                    // Example: a control grabbed 40 px from its left edge with the finger at raw x
                    // 300 gets left margin 260. If 260 plus the start width passed
                    // screenSize.width, x would stay put while y could still change.
                    float newX = motionEvent.getRawX() - tag.offsetX;
                    float newY = motionEvent.getRawY() - tag.offsetY;

                    if (newX >= 0)
                    {
                        // Confirm this does not go off-edge
                        if (tag.startWidth + newX <= screenSize.width)
                            params.leftMargin = (int) newX;
                    }

                    if (newY >= 0)
                    {
                        // Confirm this does not go off-edge
                        if (tag.startHeight + newY <= screenSize.height)
                            params.topMargin = (int) newY;
                    }

                    break;
                }

                default:
                    return true;
            }
        }
        else
        {
            // We are dragging the screen positions in the window
            switch (action)
            {
                // Outside control editing the controls are INVISIBLE and receive no touches, so
                // the view here is a screen; any view other than topScreen selects bottomScreen.
                case MotionEvent.ACTION_DOWN:
                {
                    // A newly selected screen is not dragged until the next touch
                    dragMoved = (selectedScreen != ((RelativeLayout) view)) ? true : false;

                    tag.offsetX = motionEvent.getX(pointerIndex);
                    tag.offsetY = motionEvent.getY(pointerIndex);
                    tag.startWidth = view.getWidth();
                    tag.startHeight = view.getHeight();

                    view.setTag(tag);

                    setAlphaSafe(view, 0.7f);

                    if (view.equals(topScreen))
                    {
                        if (bottomScreen != null)
                            setAlphaSafe(bottomScreen, 0.4f);
                        selectedScreen = topScreen;
                    }
                    else
                    {
                        setAlphaSafe(topScreen, 0.4f);
                        selectedScreen = bottomScreen;
                    }

                    return true;
                }

                case MotionEvent.ACTION_UP:
                {
                    dragMoved = false;

                    // Two taps within 250 ms count as a double tap
                    long now = System.currentTimeMillis();

                    // lastTapTime starts at 0 and is set only on a single tap, so a release less
                    // than 250 ms after it counts as a double tap. The double tap leaves
                    // lastTapTime unchanged and skips snapping.
                    if (now - tag.lastTapTime < 250)
                    {
                        // Auto fit screen to background (if we have one)
                        autoFitScreen(view, motionEvent.getRawX(), motionEvent.getRawY());
                        return true;
                    }

                    // Snap edges before exiting
                    if (EmulatorSettings.smartEdit && selectedScreen != null && view.equals(selectedScreen))
                    {
                        // Snapping waits for release and skips layout types 3 and 4.
                        if (layoutType != 3 && layoutType != 4)
                            snapScreenEdges(selectedScreen == topScreen ? bottomScreen : topScreen, selectedScreen);
                    }

                    tag.lastTapTime = now;
                    return true;
                }

                case MotionEvent.ACTION_MOVE:
                {
                    // Ensure we are not moving a screen that was only just selected
                    if (!view.equals(selectedScreen) || dragMoved)
                        return true;

                    float newX = motionEvent.getRawX() - tag.offsetX;
                    float newY = motionEvent.getRawY() - tag.offsetY;

                    if (newX >= 0)
                    {
                        // Confirm this does not go off-edge
                        if (tag.startWidth + newX <= screenSize.width)
                            params.leftMargin = (int) newX;
                    }

                    if (newY >= 0)
                    {
                        // Confirm this does not go off-edge
                        if (tag.startHeight + newY <= screenSize.height)
                            params.topMargin = (int) newY;
                    }

                    break;
                }

                default:
                    return true;
            }

        }

        // Only move events reach this point; every other case returns early.
        view.setLayoutParams(params);

        return true;
    }

    /**
     * Builds the editor once the display size is known. It derives screenHeight, minZoom,
     * scaleRatio and the grid size, creates the layout, finds the bars, sets the save scope and
     * title from which stored layouts exist, and wires the listeners. The order matters:
     * createLayout reads these fields, and findViewById only works after setContentView.
     */
    public void setupViews()
    {
        screenSize = ControllerUtil.getScreenSize(this, cutoutInsets);

        layoutStore = new LayoutStore(getApplicationContext(), screenSize.width, screenSize.height, false);

        if (layoutType == 2)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Type 2 forces portrait and measures zoom against the height of a full-width 4:3
            // screen; a 1080 px wide display gives 810.
            screenHeight = ((screenSize.width * 3) / 4);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            screenHeight = screenSize.height;
        }

        screenWidth = screenSize.width;
        // minZoom is the per-mille zoom that gives the 96 px minimum height, for example 88 for
        // 1080 px.
        minZoom = (int) ((96.0f / screenHeight) * 1000.0f);

        // Type 4 gives screens the display's own aspect; other types use 256:192.
        if (layoutType == 4)
        {
            // Display aspect
            scaleRatio = (float) (screenSize.width) / (float) (screenSize.height);
        }
        else
        {
            // 4:3
            scaleRatio = 256.0f / 192.0f;
        }

        // Determine which grid size to use

        /* Default is 20x20 grid */
        gridWidth = 20;
        gridHeight = 20;

        // Example: 1280 x 720 divides by 20 and keeps the 20 px grid; 854 x 480 does not and gets
        // 16. This must run before createLayout adds the grid overlay.
        if (screenSize.width % gridWidth != 0 || screenSize.height % gridHeight != 0)
        {
            /* Fall-back to 16x16 grid */
            gridWidth = 16;
            gridHeight = 16;
        }

        rootView = createLayout();

        setContentView(rootView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            rootView.setSystemUiVisibility(uiFlags);

        // Applied again after setContentView, because the ABXY checkboxes it sets are only found
        // once the content view exists.
        applyLayoutData(layoutData);

        bottomBar = (LinearLayout) findViewById(R.id.custom_bottom_bar);
        zoomBar = (LinearLayout) findViewById(R.id.custom_zoombar);
        aspectBar = (LinearLayout) findViewById(R.id.custom_aspect);
        zoomCtrlBar = (LinearLayout) findViewById(R.id.custom_zoombar_ctrl);
        toolsBar = (LinearLayout) findViewById(R.id.custom_tools);
        saveMenu = (LinearLayout) findViewById(R.id.custom_save_menu);
        ctrlMenu = (LinearLayout) findViewById(R.id.custom_ctrl_menu);
        ctrlMenuRight = (LinearLayout) findViewById(R.id.custom_ctrl_menu_r);
        abxyPanel = (LinearLayout) findViewById(R.id.custom_abxy_panel);
        enablePanel = (LinearLayout) findViewById(R.id.custom_enable_panel);

        ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), bottomBar);
        ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), zoomBar);
        ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), aspectBar);
        ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), zoomCtrlBar);
        ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), saveMenu);
        ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), ctrlMenu);
        ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), abxyPanel);
        ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), enablePanel);

        if (ctrlMenuRight != null)
            ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), ctrlMenuRight);

        // Brought forward in this order so the menus and panels draw and take touches above the
        // screens and controls added in createLayout.
        rootView.bringChildToFront(bottomBar);
        rootView.bringChildToFront(zoomBar);
        rootView.bringChildToFront(aspectBar);
        rootView.bringChildToFront(zoomCtrlBar);

        rootView.bringChildToFront(toolsBar);

        rootView.bringChildToFront(saveMenu);

        rootView.bringChildToFront(ctrlMenu);

        if (ctrlMenuRight != null)
            rootView.bringChildToFront(ctrlMenuRight);

        rootView.bringChildToFront((Button) findViewById(R.id.btn_custextra));
        rootView.bringChildToFront((LinearLayout) findViewById(R.id.custom_title_holder));
        rootView.bringChildToFront(abxyPanel);
        rootView.bringChildToFront(enablePanel);

        ((Button) findViewById(R.id.btn_custextra)).setTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()));

        ((TextView) findViewById(R.id.custom_title)).setTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()));

        // The title, save scope and the delete and swap buttons follow from which stored layouts
        // exist: for-game wins over global, and New means neither exists.
        hasGlobalLayout = EmulatorSettings.layoutConfigExists(getApplicationContext(), layoutType, false);
        hasForGameLayout = EmulatorSettings.layoutConfigExists(getApplicationContext(), layoutType, true);

        if (hasForGameLayout)
        {
            ((TextView) findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_forgameheader));
            saveScope = SaveScope.ForGame;
        }
        else if (hasGlobalLayout)
        {
            ((TextView) findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_defaultheader));
            ((Button) findViewById(R.id.btn_deleteforgame)).setEnabled(false);
            ((Button) findViewById(R.id.btn_deleteforgame)).setTextColor(0xFF555555);
            saveScope = SaveScope.Global;
        }
        else
        {
            ((Button) findViewById(R.id.btn_deleteforgame)).setEnabled(false);
            ((Button) findViewById(R.id.btn_deleteforgame)).setTextColor(0xFF555555);
            saveScope = SaveScope.New;
        }

        if (!hasForGameLayout || !hasGlobalLayout)
        {
            ((Button) findViewById(R.id.btn_swaplayout)).setEnabled(false);
            ((Button) findViewById(R.id.btn_swaplayout)).setTextColor(0xFF555555);
        }

        zoomBar.setVisibility(View.INVISIBLE);
        aspectBar.setVisibility(View.INVISIBLE);
        zoomCtrlBar.setVisibility(View.INVISIBLE);
        toolsBar.setVisibility(View.INVISIBLE);
        saveMenu.setVisibility(View.INVISIBLE);
        ctrlMenu.setVisibility(View.INVISIBLE);
        if (ctrlMenuRight != null)
            ctrlMenuRight.setVisibility(View.INVISIBLE);
        abxyPanel.setVisibility(View.INVISIBLE);
        enablePanel.setVisibility(View.INVISIBLE);

        // Colours a button's text while it is pressed and restores it on release; returning false
        // lets the click handler still run.
        final View.OnTouchListener textTouchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                Button button = (Button) view;
                int action = motionEvent.getAction();

                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        button.setTextColor(0xFF0099CC);
                        break;
                    case MotionEvent.ACTION_UP:
                        button.setTextColor(0xFFFFFFFE);
                        break;
                }

                return false;
            }
        };

        /* General */

        ((Button) findViewById(R.id.btn_resetdefault)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_savedefault)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_saveforgame)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_resizescreen)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_resizeok)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_resizeok_ctrl)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_custextra)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_layoutmenu)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_swaplayout)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_deleteforgame)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_editctrl)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_editbg)).setOnClickListener(this);

        /* Controls */

        ((Button) findViewById(R.id.btn_ctrlok)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_ctrlcancel)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_ctrldefault)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_ctrlresize)).setOnClickListener(this);

        /* Tools */

        ((Button) findViewById(R.id.btn_tool_top)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_tool_left)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_tool_center)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_tool_right)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_tool_bottom)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_tool_50h)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_tool_50w)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_tool_original)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_tool_gap)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_tool_h100)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_tool_v100)).setOnClickListener(this);

        /* Control editor */

        ((CheckBox) findViewById(R.id.editor_abxy_a)).setOnClickListener(this);
        ((CheckBox) findViewById(R.id.editor_abxy_b)).setOnClickListener(this);
        ((CheckBox) findViewById(R.id.editor_abxy_x)).setOnClickListener(this);
        ((CheckBox) findViewById(R.id.editor_abxy_y)).setOnClickListener(this);

        ((CheckBox) findViewById(R.id.editor_button_enabled)).setOnClickListener(this);
        ((CheckBox) findViewById(R.id.editor_scale_aspect)).setOnClickListener(this);

        ((CheckBox) findViewById(R.id.editor_scale_aspect)).setChecked(true);

        // Hide integer scale buttons that do not fit the screen height
        for (int i = 0; i < 8; i++)
        {
            // Example: with screenHeight 1080, 1x to 5x get click listeners (5 x 192 = 960) and 6x
            // to 8x are hidden.
            if ((i + 1) * 192.0f <= screenHeight)
                ((Button) findViewById(toolButtonIds[i])).setOnClickListener(this);
            else
                ((Button) findViewById(toolButtonIds[i])).setVisibility(View.INVISIBLE);
        }

        ((Button) findViewById(R.id.btn_resetdefault)).setOnTouchListener(textTouchListener);
        ((Button) findViewById(R.id.btn_savedefault)).setOnTouchListener(textTouchListener);
        ((Button) findViewById(R.id.btn_saveforgame)).setOnTouchListener(textTouchListener);
        ((Button) findViewById(R.id.btn_resizescreen)).setOnTouchListener(textTouchListener);
        ((Button) findViewById(R.id.btn_resizeok)).setOnTouchListener(textTouchListener);
        ((Button) findViewById(R.id.btn_resizeok_ctrl)).setOnTouchListener(textTouchListener);
        ((Button) findViewById(R.id.btn_custextra)).setOnTouchListener(textTouchListener);
        ((Button) findViewById(R.id.btn_layoutmenu)).setOnTouchListener(textTouchListener);
        ((Button) findViewById(R.id.btn_swaplayout)).setOnTouchListener(textTouchListener);
        ((Button) findViewById(R.id.btn_deleteforgame)).setOnTouchListener(textTouchListener);
        ((Button) findViewById(R.id.btn_editctrl)).setOnTouchListener(textTouchListener);
        ((Button) findViewById(R.id.btn_editbg)).setOnTouchListener(textTouchListener);
        ((Button) findViewById(R.id.btn_ctrlok)).setOnTouchListener(textTouchListener);
        ((Button) findViewById(R.id.btn_ctrlcancel)).setOnTouchListener(textTouchListener);
        ((Button) findViewById(R.id.btn_ctrldefault)).setOnTouchListener(textTouchListener);
        ((Button) findViewById(R.id.btn_ctrlresize)).setOnTouchListener(textTouchListener);

        // The gap tool is not available for these layouts
        if (layoutType == 4 || layoutType == 3)
        {
            ((Button) findViewById(R.id.btn_tool_gap)).setEnabled(false);
            ((Button) findViewById(R.id.btn_tool_gap)).setVisibility(View.INVISIBLE);
        }

        // Hide the integer scale option for this layout
        if (layoutType == 4)
        {
            ((LinearLayout) findViewById(R.id.custom_intscale)).setVisibility(View.INVISIBLE);
        }

        ((SeekBar) findViewById(R.id.sb_screensize)).setOnSeekBarChangeListener(this);
    }
    //endregion

    //region Nested Types

    private class ControlTag
    {
        /**
         * Finger position inside the view at press; together with the raw position it gives the
         * new margins while moving.
         */
        public float offsetX;

        public float offsetY;

        /**
         * View size at press, used to keep the moved view inside the display.
         */
        public float startWidth;

        public float startHeight;

        /**
         * Release time in milliseconds of the last single tap on this view, used for double-tap
         * detection.
         */
        public long lastTapTime;

        /**
         * Whether the control is shown in the saved layout; copied to and from DisplayState.
         */
        public boolean enabled;

        public ControlTag(boolean isEnabled)
        {
            this.enabled = isEnabled;
        }
    }

    /**
     * Transparent full-size view that draws lines every gridWidth and gridHeight pixels. It reads
     * the static grid fields on each draw.
     */
    private class GridOverlay extends View
    {
        Paint gridPaint = new Paint();

        public GridOverlay(Context context)
        {
            super(context);
            setBackgroundColor(0x00000000);
            gridPaint.setColor(0xAA116611);
        }

        @Override
        public void onDraw(Canvas canvas)
        {

            // These locals shadow the activity's screenHeight and screenWidth; here they are this
            // view's own size.
            final int screenHeight = this.getHeight();
            final int screenWidth = this.getWidth();

            // Draw horizontal line strokes

            for (int y = 0; y < screenHeight; y += gridHeight)
                canvas.drawLine(0, y, screenWidth, y, gridPaint);


            // Draw vertical line strokes

            for (int x = 0; x < screenWidth; x += gridWidth)
                canvas.drawLine(x, 0, x, screenHeight, gridPaint);


        }
    }

    /**
     * Per-handle drag state for resizeTouchListener. The offsets and start size are raw position
     * minus margin, and the screen's size, recorded on press.
     */
    private class ResizeTag
    {
        // The target screen to be resized by this handle

        public RelativeLayout target;

        public float offsetX;

        public float offsetY;

        public float startWidth;

        public float startHeight;

        public ResizeTag(RelativeLayout view)
        {
            this.target = view;
            this.offsetX = 0;
            this.offsetY = 0;
            this.startWidth = 0;
            this.startHeight = 0;
        }
    }

    //endregion
}
