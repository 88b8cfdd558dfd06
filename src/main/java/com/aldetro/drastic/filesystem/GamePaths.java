/*
 * Keeps the app's folder choices in static fields and derives the rest from them. The user folder
 * and the icon cache hang off the system folder, which falls back to the default external folder
 * until one is set. NullPath is a single pseudo-folder above all games folders: it lists them and
 * their files, while every file operation on it fails or returns nothing. The games list is shared
 * by reference, so a list passed to setGames and later changed also changes what isGame and
 * NullPath see.
 */
package com.aldetro.drastic.filesystem;

import android.content.Context;
import android.os.Parcel;

import app.device.EmulatorSettings;
import app.path.base.BaseStandalonePath;
import com.aldetro.drastic.ui.ControllerUtil;
import storage.StorageRoot;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's folders: the system folder (default DraStic on the external storage), the current
 * user's folder inside it, and the games folders the user registered.
 */
public class GamePaths {

    private static VirtualPath sSystemPath;

    private static List<VirtualPath> sGames = new ArrayList<VirtualPath>();

    private static final NullPath NULL_PATH = new NullPath();

    public static VirtualPath getSystemPath() {
        // Nothing is cached here; each call asks ControllerUtil again until setSystemPath supplies
        // a path.
        if (sSystemPath == null) {
            return ControllerUtil.getDefaultExternal();
        }
        return sSystemPath;
    }

    /**
     * Passing null returns getSystemPath to the default folder.
     */
    public static void setSystemPath(VirtualPath inPath) {
        sSystemPath = inPath;
    }

    /** users/<name> in the system folder for a named user, else the system folder itself. */
    public static VirtualPath getUserPath() {
        if (EmulatorSettings.userName == null) {
            return getSystemPath();
        }
        // For the user player1, this gives the system folder's child users/player1.
        return getSystemPath().child("users/" + EmulatorSettings.userName);
    }

    public static VirtualPath getIconCachePath(Context inContext) {
        return getSystemPath().child("icon_cache");
    }

    /** The path above all games folders: it lists them, and listAll gives the files in them. */
    public static VirtualPath getNullPath() {
        return NULL_PATH;
    }

    public static List<VirtualPath> getGames() {
        return sGames;
    }

    public static void setGames(List<VirtualPath> inGames) {
        sGames = inGames;
    }

    /** True for a games folder and for the root of a games folder's storage. */
    public static boolean isGame(VirtualPath inPath) {
        for (VirtualPath game : sGames) {
            // Matching the root as well makes a games folder's storage root count too: a games
            // folder on a card makes that card's root match.
            if (game.equals(inPath) || game.getRoot().toVirtualPath().equals(inPath)) {
                return true;
            }
        }
        return false;
    }

    public static final class NullPath extends BaseStandalonePath {

        /**
         * Unparcelling always yields the one shared NULL_PATH, which is why writeToParcel needs to
         * write nothing.
         */
        public static final Creator<NullPath> CREATOR = new Creator<NullPath>() {
            @Override
            public NullPath createFromParcel(Parcel in) {
                return NULL_PATH;
            }

            @Override
            public NullPath[] newArray(int size) {
                return new NullPath[size];
            }
        };

        @Override
        public boolean equals(Object inObject) {
            // Every NullPath equals every other, and hashCode 0 keeps that consistent.
            return inObject instanceof NullPath;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public boolean exists(Context inContext) {
            return true;
        }

        @Override
        public boolean isDirectory(Context inContext) {
            return true;
        }

        @Override
        public VirtualPath[] list(Context inContext) {
            // Returns a fresh array from the current list on each call.
            return sGames.toArray(new VirtualPath[0]);
        }

        @Override
        public VirtualPath[] listAll(Context inContext) {
            List<VirtualPath> files = new ArrayList<VirtualPath>();
            for (VirtualPath game : sGames) {
                // Collects the files of all games folders in list order, keeping duplicates if
                // folders overlap.
                for (VirtualPath file : game.listAll(inContext)) {
                    files.add(file);
                }
            }
            return files.toArray(new VirtualPath[0]);
        }

        @Override
        public StorageRoot getRoot() {
            // Returns a root whose path is this NullPath, so the pseudo-folder is its own root.
            return () -> this;
        }

        @Override
        public String getCacheKey(Context inContext) {
            return "";
        }

        @Override
        public NativePathHandle toNativeHandle(Context inContext, OpenMode inMode) {
            return null;
        }

        @Override
        public String toPrefixedString(Context inContext) {
            // /np is its prefixed form, and it is also the message of the failing streams.
            return "/np";
        }

        @Override
        public OutputStream openOutput(Context inContext) throws FileNotFoundException {
            throw new FileNotFoundException("/np");
        }

        @Override
        public InputStream openInput(Context inContext) throws FileNotFoundException {
            throw new FileNotFoundException("/np");
        }

        @Override
        public long length(Context inContext) {
            return 0L;
        }

        @Override
        public long lastModified(Context inContext) {
            return 0L;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Nothing is written, since createFromParcel ignores the parcel and returns NULL_PATH.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
