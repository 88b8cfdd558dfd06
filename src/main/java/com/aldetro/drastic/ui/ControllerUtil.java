/*
 * Collects stateless helpers used across the screens; the two shared InputFilter instances hold no
 * state of their own. The device checks read the system's input devices and UI mode on every call,
 * so they follow gamepads as they are plugged in or removed. The file helpers build LocalPath
 * folders through FileStorageBuilder and copy between any two VirtualPaths through their streams.
 * The texture loaders call GLES20 directly, so they must run on a thread with a current GL
 * context.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Environment;
import android.text.InputFilter;
import android.util.Log;
import android.view.InputDevice;

import com.aldetro.drastic.filesystem.VirtualPath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import local.FileStorageBuilder;
import local.LocalPath;

/**
 * Static helpers shared by the screens: logging, device checks (TV, gamepads, second display),
 * default system folders, stream copies, byte order, screen size, text filters and GL textures.
 */
public class ControllerUtil {
    /**
     * Tag for every message that log writes, so those messages can be filtered in logcat.
     */
    private static final String TAG = "DraStic";

    /** Size of the display in pixels, less the cutout insets when there are any. */
    public static class ScreenSize {
        public int width;
        public int height;
        /**
         * A quarter of the height and of the width: a 4:3 screen shown pixel for pixel (192 high,
         * 256 wide) is 48 and 64 of these units.
         */
        public int landscapeBase;
        public int portraitBase;

        /**
         * Example: a 1920x1080 landscape screen gives landscapeBase 270 and portraitBase 480;
         * integer division drops any remainder.
         */
        public ScreenSize(int width, int height) {
            this.width = width;
            this.height = height;
            this.landscapeBase = height / 4;
            this.portraitBase = width / 4;
        }
    }

    /** Characters a file or folder name may not hold. */
    private static final String BAD_FILE_CHARS = "/\\:*?\"<>|";

    /** Drops the characters that cannot be in a file name. */
    public static final InputFilter fileNameFilter = (source, start, end, dest, dstart, dend) -> {
        StringBuilder kept = new StringBuilder();
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            // Anything below a space is a control character and is dropped as well.
            if (c < ' ' || BAD_FILE_CHARS.indexOf(c) >= 0) {
                changed = true;
            } else {
                kept.append(c);
            }
        }
        // Returning null tells the text field to keep the typed text unchanged; a replacement is
        // returned only when something was dropped, so typing "a:b" yields "ab".
        return changed ? kept.toString() : null;
    };

    /** A user name becomes a folder name: letters, digits, space, '_' and '-' only. */
    public static final InputFilter usernameFilter = (source, start, end, dest, dstart, dend) -> {
        StringBuilder kept = new StringBuilder();
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            // Character.isLetterOrDigit also accepts non-Latin letters, so "José" passes unchanged
            // while "a.b" becomes "ab".
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-') {
                kept.append(c);
            } else {
                changed = true;
            }
        }
        return changed ? kept.toString() : null;
    };

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static boolean isTv(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        // Falls back to the leanback feature for TV devices whose current UI mode is not reported
        // as television.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /** True when an attached input device is a gamepad or joystick. */
    public static boolean hasGamepad() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && isGamepad(device)) {
                return true;
            }
        }
        return false;
    }

    /** True when an attached gamepad has an analog stick (x and y axes). */
    public static boolean hasAnalogGamepad(Context context) {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && isGamepad(device)
                    && device.getMotionRange(android.view.MotionEvent.AXIS_X) != null
                    && device.getMotionRange(android.view.MotionEvent.AXIS_Y) != null) {
                return true;
            }
        }
        return false;
    }

    private static boolean isGamepad(InputDevice device) {
        int sources = device.getSources();
        // The source constants combine a class bit with device bits, so the masked value must
        // equal the whole constant; a bare non-zero test would also match other devices that share
        // the class bit.
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /** Menus are driven by a controller while a gamepad is attached. */
    public static boolean isControllerMode() {
        return hasGamepad();
    }

    /** A second display can be shown through android.app.Presentation (API 17 on). */
    public static boolean hasPresentationSupport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /** The system folder on the shared external storage (needs the storage permission). */
    public static LocalPath getDefaultExternal() {
        return new FileStorageBuilder(new File(Environment.getExternalStorageDirectory(), "DraStic")).build();
    }

    /** The system folder in the app's own storage (needs no permission). */
    public static LocalPath getDefaultInternal(Context context) {
        // getExternalFilesDir(null) is the app-specific folder, which is removed along with the
        // app.
        return new FileStorageBuilder(context.getExternalFilesDir(null)).build();
    }

    /** Copies everything from in to out, then closes both. */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream; a read of 0 bytes just loops again.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closing in finally happens whether the copy ends normally or throws, and any
            // IOException still reaches the caller.
            in.close();
            out.close();
        }
    }

    /** Copies one file's content into another; false when either side fails. */
    public static boolean copyFile(Context context, VirtualPath source, VirtualPath target) {
        try {
            // Opens the source before the target; an IOException from either open or from the copy
            // is logged and reported as false.
            copyStream(source.openInput(context), target.openOutput(context));
            return true;
        } catch (IOException e) {
            log("copyFile: " + e.getMessage());
            return false;
        }
    }

    /** Reverses the byte order of an int (the core writes little-endian, DataInputStream reads big-endian). */
    public static int swapEndian(int value) {
        // Example: 0x01020304 becomes 0x04030201.
        return Integer.reverseBytes(value);
    }

    public static ScreenSize getScreenSize(Activity activity, Rect insets) {
        Point size = new Point();
        // getRealSize counts the whole display, system bars included, in its current rotation.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        if (insets != null) {
            // Example: 2400x1080 with 100-pixel cutouts on the left and right gives 2200x1080.
            size.x -= insets.left + insets.right;
            size.y -= insets.top + insets.bottom;
        }
        return new ScreenSize(size.x, size.y);
    }

    /** Loads a PNG from res/raw into the given GL texture. */
    public static void loadTextureResource(Context context, int resId, int texture) {
        // The raw resource stream is always closed after decoding.
        loadTextureFromStream(context.getResources().openRawResource(resId), true, texture);
    }

    /**
     * Decodes a PNG from the stream into the given GL texture. The stream is closed only when
     * close is true, so a zip stream can go on to its next entry.
     */
    public static void loadTextureFromStream(InputStream in, boolean close, int texture) {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (close) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do: the picture is already read
            }
        }
        // A stream that is not a picture leaves the texture untouched, and the caller gets no sign
        // of it apart from the log.
        if (bitmap == null) {
            log("loadTexture: not a picture");
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Linear filtering, with the edge clamping set below, lets GLES 2.0 sample textures whose
        // sizes are not powers of two, since no mipmaps are made.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Uploads at mip level 0 using the bitmap's own format; GL keeps its own copy, so the
        // bitmap can be recycled right after.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
    }
}
