/*
 * Moves a highlight through groups of views in an Activity with a gamepad, d-pad keys or mapped
 * keys, nudges SeekBars, and clicks or backs out. Input arrives through the ControllerManager
 * callbacks or the host's onKeyDown, is reduced to a NavAction, and performAction applies it to
 * the current group. Directional input passes through setDirectionState, whose bitmask of held
 * directions makes a held stick or key move the selection once per press. Each group remembers its
 * own selected index. setGroup must run while active before the select methods see any items, and
 * the host forwards onResume, onPause and finally release.
 */
package font;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.aldetro.drastic.ui.ControllerUtil;

import app.overlay.AdGate;

import controller.ControllerManager;
import controller.GamepadListener;
import controller.AxisEvent;
import controller.ButtonEvent;
import controller.HatEvent;

import app.device.EmulatorSettings;

public class FocusNavigator implements GamepadListener {
    private enum NavAction {
        NavUp, NavDown, NavLeft, NavRight, NavConfirm, NavCancel
    }

    /**
     * Held directions, using the bit values described above setDirectionState; a bit stays set
     * until its release clears it.
     */
    private int pressedMask;
    private ControllerManager controllerManager;
    private boolean connected;
    private Activity activity;
    /**
     * One array of view ids per group, in navigation order; selectedIndices holds one remembered
     * position per group.
     */
    private int[][] viewGroups;
    private int[] selectedIndices;
    /**
     * itemCount mirrors the length of the current group and is only set by setGroup, so it stays 0
     * until a group is applied while active.
     */
    private int groupIndex, itemCount;
    private MenuCallback cancelListener;
    /**
     * While false, setGroup does nothing and no highlight is drawn; the first button or axis event
     * turns it on.
     */
    private boolean active;
    private ScrollView scrollView;

    public FocusNavigator(Activity activity, int[][] viewGroupIds, MenuCallback menuExitListener) {
        this.viewGroups = viewGroupIds;
        this.activity = activity;
        this.cancelListener = menuExitListener;
        groupIndex = 0;
        itemCount = 0;
        pressedMask = 0;
        connected = false;

        // The listener is registered only when AdGate.initialize returns true, and callbacks are
        // delivered through a Handler bound to the constructing thread's looper.
        controllerManager = ControllerManager.getInstance(activity.getApplicationContext());
        if (controllerManager != null) {
            if (AdGate.initialize(controllerManager, this.activity.getApplicationContext())) {
                controllerManager.setListener(this, new Handler());
                // connected starts true only when the manager's state 1 reads 1; otherwise only
                // onHatEvent can set it later.
                if (controllerManager.getState(1) == 1)
                    connected = true;
            }
        }
        scrollView = null;
        selectedIndices = null;
        if (viewGroupIds != null) {
            selectedIndices = new int[viewGroupIds.length];
            for (int i = 0; i < viewGroupIds.length; ++i)
                selectedIndices[i] = 0;
        }
        // Navigation starts active if any of the three sources reports a controller, so
        // setGroup(0) below highlights the first group at once; otherwise the highlight waits for
        // the first gamepad input.
        active = connected || ControllerUtil.isControllerMode() ||
                EmulatorSettings.isControllerConnected();

        setGroup(0);
    }

    /**
     * Climbs the parent chain and returns the nearest ScrollView ancestor, or null when the chain
     * ends without one.
     */
    private ScrollView findScrollParent(View view) {
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ScrollView)
                return ((ScrollView) parent);
            else if (parent instanceof View)
                return findScrollParent((View) parent);
        }
        return null;
    }

    // Direction bits: 1 = down, 2 = up, 4 = left, 8 = right.
    private void setDirectionState(int directions, boolean pressed) {
        if (pressed) {
            // Fires only on the first press of a bit, so a stick held right sends repeated
            // setDirectionState(8, true) but moves once until the bit is cleared. Up is checked
            // before down and left before right, so a mask holding both moves only up or left.
            if ((pressedMask & directions) == 0) {
                pressedMask |= directions;
                if ((directions & 2) != 0)
                    performAction(NavAction.NavUp);
                else if ((directions & 1) != 0)
                    performAction(NavAction.NavDown);
                if ((directions & 4) != 0)
                    performAction(NavAction.NavLeft);
                else if ((directions & 8) != 0)
                    performAction(NavAction.NavRight);
            }
        } else {
            // Clearing several bits at once lets the axis dead zone release both directions of one
            // axis.
            pressedMask &= ~directions;
        }
    }

    private void scrollToView(View view, int index) {
        if ((scrollView != null) && (view != null)) {
            // A SeekBar whose parent is a RelativeLayout is scrolled by that parent, so the whole
            // row is brought into view rather than just the bar.
            if (view instanceof SeekBar) {
                ViewParent parent = view.getParent();
                if (parent instanceof RelativeLayout)
                    view = (View) parent;
            }
            int scrollPos = scrollView.getScrollY();
            int viewHeight = scrollView.getHeight();
            // Scrolls only when the view's nearest ScrollView is the group's own one, because
            // getTop and getBottom are relative to the immediate parent. Example: scrollY 300,
            // height 800; a view with top 200 scrolls to 200, or to 0 if it is item 0; a view with
            // bottom 1200 exceeds 1100 and scrolls to 400.
            if (isInScrollView(scrollView, view)) {
                if (view.getTop() < scrollPos) {
                    int desiredScrollPos = view.getTop();
                    if (index == 0)
                        desiredScrollPos = 0;
                    scrollView.scrollTo(0, desiredScrollPos);
                } else if (view.getBottom() > scrollPos + viewHeight) {
                    scrollView.scrollTo(0, view.getBottom() - viewHeight);
                }
            }
        }
    }

    /**
     * Uses equals, so a view inside a different, nested ScrollView does not count.
     */
    private boolean isInScrollView(ViewGroup container, View view) {
        ScrollView parent = findScrollParent(view);
        if (parent != null) {
            return parent.equals(container);
        } else {
            return false;
        }
    }

    private void performAction(NavAction action) {
        switch (action) {
            case NavUp:
                selectPrevious();
                break;
            case NavDown:
                selectNext();
                break;
            case NavLeft:
                // Left and right only step a selected SeekBar by one unit; any other selected view
                // ignores them.
                if (viewGroups != null) {
                    if ((groupIndex >= 0) && (groupIndex < viewGroups.length)) {
                        if ((selectedIndices[groupIndex] >= 0) && (selectedIndices[groupIndex] < viewGroups[groupIndex].length)) {
                            View view = activity.findViewById(viewGroups[groupIndex][selectedIndices[groupIndex]]);
                            if (view != null) {
                                if (view instanceof SeekBar) {
                                    SeekBar seekBar = (SeekBar) view;
                                    seekBar.incrementProgressBy(-1);
                                }
                            }
                        }
                    }
                }
                break;
            case NavRight:
                if (viewGroups != null) {
                    if ((groupIndex >= 0) && (groupIndex < viewGroups.length)) {
                        if ((selectedIndices[groupIndex] >= 0) && (selectedIndices[groupIndex] < viewGroups[groupIndex].length)) {
                            View view = activity.findViewById(viewGroups[groupIndex][selectedIndices[groupIndex]]);
                            if (view != null) {
                                if (view instanceof SeekBar) {
                                    SeekBar seekBar = (SeekBar) view;
                                    seekBar.incrementProgressBy(1);
                                }
                            }
                        }
                    }
                }
                break;
            case NavConfirm:
                if (viewGroups != null) {
                    if ((groupIndex >= 0) && (groupIndex < viewGroups.length)) {
                        if ((selectedIndices[groupIndex] >= 0) && (selectedIndices[groupIndex] < viewGroups[groupIndex].length)) {
                            View view = activity.findViewById(viewGroups[groupIndex][selectedIndices[groupIndex]]);
                            if (view != null) {
                                // Disabled views are never clicked even if still selected.
                                if (view.isEnabled())
                                    view.performClick();
                            }
                        }
                    }
                }
                break;
            case NavCancel:
                if (cancelListener != null) {
                    cancelListener.onBack();
                }
                break;
        }
    }

    @Override
    public void onButtonEvent(ButtonEvent event) {
        // Any key press, mapped or not, activates navigation and highlights group 0. Release
        // events only clear direction bits, so A and B act on press alone.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!active) {
                active = true;
                setGroup(0);
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BUTTON_A:
                    performAction(NavAction.NavConfirm);
                    break;
                case KeyEvent.KEYCODE_BUTTON_B:
                    performAction(NavAction.NavCancel);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    setDirectionState(4, true);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    setDirectionState(8, true);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    setDirectionState(2, true);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    setDirectionState(1, true);
                    break;
            }
        } else {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    setDirectionState(4, false);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    setDirectionState(8, false);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    setDirectionState(2, false);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    setDirectionState(1, false);
                    break;
            }

        }
    }

    @Override
    public void onHatEvent(HatEvent event) {
        // Only ever sets connected, never clears it.
        if (event.getState() == 1)
            connected = true;
    }

    @Override
    public void onAxisEvent(AxisEvent event) {
        float axisX = event.getAxisValue(0);
        float axisY = event.getAxisValue(1);
        if (!active) {
            active = true;
            setGroup(0);
        }
        // The stick counts as pushed beyond ±0.5 on each axis; between the thresholds both
        // directions of that axis are released. Moving straight from right to left still fires
        // Left, because bit 4 was never set.
        if (axisX > 0.5f) {
            setDirectionState(8, true);
        } else if (axisX < -0.5f) {
            setDirectionState(4, true);
        } else {
            setDirectionState(4 | 8, false);
        }
        if (axisY > 0.5f) {
            setDirectionState(1, true);
        } else if (axisY < -0.5f) {
            setDirectionState(2, true);
        } else {
            setDirectionState(2 | 1, false);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isRumbleAvailable() {
        // True only with a live manager whose state 4 reads 1; after release this is always false.
        return ((controllerManager != null) && (controllerManager.getState(4) == 1));
    }

    public void selectNext() {
        // Tries up to itemCount candidates starting after the current one and wrapping to 0,
        // skipping missing or disabled views; the current index is tried last. Example: 4 items,
        // current 3, item 0 disabled: candidate 4 wraps to 0, is skipped, then 1 is chosen. If
        // nothing qualifies the index is unchanged.
        int candidate = selectedIndices[groupIndex] + 1;
        for (int i = 0; i < itemCount; ++i) {
            if (candidate >= itemCount)
                candidate = 0;
            View view = activity.findViewById(viewGroups[groupIndex][candidate]);
            if ((view != null) && (view.isEnabled())) {
                selectedIndices[groupIndex] = candidate;
                break;
            }
            ++candidate;
        }
        // Repaints the group: the chosen view gets selected state and elevation 4 on Lollipop and
        // later, or pressed state before it, and is scrolled into view; other enabled views are
        // reset, while disabled ones are left as they were.
        for (int i = 0; i < itemCount; ++i) {
            View view = activity.findViewById(viewGroups[groupIndex][i]);
            if ((view != null) && (view.isEnabled())) {
                if (i == selectedIndices[groupIndex]) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        view.setSelected(true);
                        view.setElevation(4.0f);
                    } else {
                        view.setPressed(true);
                    }
                    scrollToView(view, i);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        view.setSelected(false);
                        view.setElevation(0.0f);
                    } else {
                        view.setPressed(false);
                    }
                }
            }
        }
    }

    public void selectIndex(int index) {
        // Out-of-range indexes and missing or disabled targets are ignored, leaving both the
        // stored index and the highlight unchanged.
        if ((index >= 0) && (index < itemCount)) {
            View view = activity.findViewById(viewGroups[groupIndex][index]);
            if ((view != null) && (view.isEnabled())) {
                selectedIndices[groupIndex] = index;
                for (int i = 0; i < itemCount; ++i) {
                    view = activity.findViewById(viewGroups[groupIndex][i]);
                    if ((view != null) && (view.isEnabled())) {
                        if (i == selectedIndices[groupIndex]) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                view.setSelected(true);
                                view.setElevation(4.0f);
                            } else {
                                view.setPressed(true);
                            }
                            scrollToView(view, i);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                view.setSelected(false);
                                view.setElevation(0.0f);
                            } else {
                                view.setPressed(false);
                            }
                        }
                    }
                }
            }
        }
    }

    public void selectPrevious() {
        // Same wrap-around search as selectNext, run backwards: below 0 it continues from
        // itemCount - 1.
        int candidate = selectedIndices[groupIndex] - 1;
        for (int i = 0; i < itemCount; ++i) {
            if (candidate < 0)
                candidate = itemCount - 1;
            View view = activity.findViewById(viewGroups[groupIndex][candidate]);
            if ((view != null) && (view.isEnabled())) {
                selectedIndices[groupIndex] = candidate;
                break;
            }
            --candidate;
        }
        for (int i = 0; i < itemCount; ++i) {
            View view = activity.findViewById(viewGroups[groupIndex][i]);
            if ((view != null) && (view.isEnabled())) {
                if (i == selectedIndices[groupIndex]) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        view.setSelected(true);
                        view.setElevation(4.0f);
                    } else {
                        view.setPressed(true);
                    }
                    scrollToView(view, i);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        view.setSelected(false);
                        view.setElevation(0.0f);
                    } else {
                        view.setPressed(false);
                    }
                }
            }
        }
    }

    /**
     * After this, onResume and onPause do nothing, since controllerManager is null.
     */
    public void release() {
        if (controllerManager != null) {
            controllerManager.exit();
            controllerManager = null;
        }
    }

    public boolean onKeyDown(int keyCode) {
        boolean handled = true;
        try {
            // Each action accepts a fixed Android key code or an entry of EmulatorSettings.keyMap
            // at the index shown, so remapped keys navigate too.
            if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == EmulatorSettings.keyMap[14]))
                performAction(NavAction.NavDown);
            else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == EmulatorSettings.keyMap[12]))
                performAction(NavAction.NavUp);
            else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (keyCode == EmulatorSettings.keyMap[15]))
                performAction(NavAction.NavLeft);
            else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) || (keyCode == EmulatorSettings.keyMap[13]))
                performAction(NavAction.NavRight);
            else if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == EmulatorSettings.keyMap[2]) || (keyCode == KeyEvent.KEYCODE_BUTTON_A))
                performAction(NavAction.NavConfirm);
            else if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == EmulatorSettings.keyMap[3]) || (keyCode == KeyEvent.KEYCODE_BUTTON_B))
                performAction(NavAction.NavCancel);
            else
                handled = false;
        }
        catch (Exception e) {
            // Any exception while reading the key map or acting reports the key as unhandled,
            // leaving it to the caller.
            handled = false;
        }
        return handled;
    }

    public boolean onKeyUp(int keyCode) {
        // Key releases are never consumed, since onKeyDown acts on press alone.
        return false;
    }

    public void onResume() {
        if (controllerManager != null)
            controllerManager.onResume();
    }

    public void onPause() {
        if (controllerManager != null)
            controllerManager.onPause();
    }

    /**
     * The parameter shadows the field, hence the explicit this.groupIndex below.
     */
    public void setGroup(int groupIndex) {
        if (!active)
            return;
        if (viewGroups != null) {
            // An out-of-range group index is ignored and the previous group stays current.
            if ((groupIndex >= 0) && (groupIndex < viewGroups.length)) {
                this.groupIndex = groupIndex;
                itemCount = viewGroups[this.groupIndex].length;
                // The group's ScrollView is taken from its first view; if that view is missing,
                // scrollView keeps its previous value.
                if (itemCount > 0) {
                    View firstView = activity.findViewById(viewGroups[this.groupIndex][0]);
                    if (firstView != null)
                        scrollView = findScrollParent(firstView);
                }
                // Re-applies the group's remembered position, so returning to a group restores its
                // earlier selection.
                selectIndex(selectedIndices[this.groupIndex]);
            }
        }
    }
}
