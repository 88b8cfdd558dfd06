// Stand-in for the binding to the native emulator core (a whole engine that this project does not
// hold and does not rebuild). Only the members the app calls. It emulates nothing: it keeps what
// it is told, runs a frame loop in startGame until quitSystem, shows one plain colour per screen,
// and writes and reads the files the app itself reads (save states in the format StateMenu parses,
// custom cheats per game), so the app's own code has real results to show.
//
// Paths come as the strings VirtualPath.toPrefixedString gives; files are reached through VirtualPath
// with no Context, which plain files do not need.
package com.aldetro.drastic;

import com.aldetro.drastic.filesystem.DraSticPathCache;
import com.aldetro.drastic.filesystem.GamePaths;
import com.aldetro.drastic.filesystem.PathUtils;
import com.aldetro.drastic.filesystem.VirtualPath;

import app.device.BiosDetector;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DraSticJNI {
    /** CPU mode of the core; the stand-in runs none (-1 is shown as "not supported"). */
    public static int JniCpuType = -1;

    private static final int FRAMES_PER_SECOND = 60;
    private static final long FRAME_NS = 1000000000L / FRAMES_PER_SECOND;
    private static final int SCREEN_PIXELS = 256 * 192;
    private static final int TOP_COLOR = 0xFF3060C0;
    private static final int BOTTOM_COLOR = 0xFF40A060;
    /** "r1.0.0.0a": major in the top byte, as StateMenu reads the version field of a state. */
    private static final int VERSION = 0x01000000;
    private static final int STATE_HEADER_SIZE = 68;
    private static final int NDS_HEADER_SIZE = 0x200;

    private static final Object lock = new Object();
    private static String game;
    private static boolean paused;
    private static boolean quit;
    private static boolean running;
    private static long frames;
    private static long playFrames;
    private static long lastAutosaveFrame;
    private static long perfFrames;
    private static long perfTime;
    private static volatile boolean saving;
    private static volatile int savingSlot = -1;
    private static final List<CustomCheat> customCheats = new ArrayList<CustomCheat>();

    private static int audioVolume;
    private static int autosaveInterval;
    private static long configFlags;
    private static String firmwareNick;
    private static int firmwareUserdata;
    private static boolean whitenoiseFeed;
    private static boolean hingeClosed;
    private static final float[] axisValues = new float[4];

    private static class CustomCheat {
        String name;
        int[] data;
        boolean enabled;
    }

    // Running the game

    /**
     * Runs the game until quitSystem, 60 frames a second while not paused; loadSlot >= 0 loads
     * that state first. Timed autosaves go to slot 9.
     */
    public static void startGame(String gameName, int loadSlot, long config, int mode, boolean cached, long clock) {
        // mode, cached and clock are ignored by this stub, which only counts frames.
        synchronized (lock) {
            configFlags = config;
            setGame(gameName);
            running = true;
            perfFrames = 0;
            perfTime = System.currentTimeMillis();
        }
        if (loadSlot >= 0) {
            loadState(loadSlot);
        }
        try {
            long nextFrame = System.nanoTime();
            while (true) {
                boolean autosave = false;
                synchronized (lock) {
                    while (paused && !quit) {
                        lock.wait();
                    }
                    if (quit) {
                        break;
                    }
                    frames++;
                    playFrames++;
                    perfFrames++;
                    if (autosaveInterval > 0 && playFrames - lastAutosaveFrame >= (long) autosaveInterval * FRAMES_PER_SECOND) {
                        lastAutosaveFrame = playFrames;
                        autosave = true;
                    }
                }
                if (autosave) {
                    saveState(9, false);
                }
                nextFrame = Math.max(nextFrame + FRAME_NS, System.nanoTime() - FRAME_NS);
                long wait = nextFrame - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (lock) {
            running = false;
        }
    }

    /** Switches to another game, loading slot saveSlot of it when that is >= 0. */
    public static boolean insertGame(String gameName, int saveSlot, boolean cached, long clock) {
        if (gameName == null) {
            return false;
        }
        synchronized (lock) {
            setGame(gameName);
        }
        // cached and clock are ignored here as well.
        if (saveSlot >= 0) {
            loadState(saveSlot);
        }
        return true;
    }

    public static void resetDS() {
        synchronized (lock) {
            // Only the frame count is zeroed here, while play time and autosave timing stay as
            // they are.
            frames = 0;
        }
    }

    /** 1 holds the game loop, 0 lets it run. */
    public static void pauseSystem(int pause) {
        synchronized (lock) {
            paused = pause != 0;
            lock.notifyAll();
        }
    }

    /** Makes startGame return, also when it is called after this. */
    public static void quitSystem() {
        synchronized (lock) {
            quit = true;
            lock.notifyAll();
        }
    }

    public static void releaseSystem() {
        synchronized (lock) {
            game = null;
            quit = false;
            frames = 0;
            playFrames = 0;
            lastAutosaveFrame = 0;
            customCheats.clear();
            userCheats.clear();
        }
    }

    private static void setGame(String gameName) {
        game = gameName;
        frames = 0;
        playFrames = 0;
        lastAutosaveFrame = 0;
        readCustomCheats();
        readUserCheats();
    }

    /**
     * Upper and lower 16 bits: emulated speed and shown frames in 1/16 percent, over the time since
     * the last call; -1 when no game runs.
     */
    public static int getPerformanceCounters() {
        synchronized (lock) {
            if (!running) {
                return -1;
            }
            long now = System.currentTimeMillis();
            long elapsed = Math.max(1, now - perfTime);
            long speed = perfFrames * 1000L * 100 * 16 / (elapsed * FRAMES_PER_SECOND);
            perfFrames = 0;
            perfTime = now;
            speed = Math.min(Math.max(speed, 0), 0xFFFF);
            // Both halves carry the same value in this stub, because every counted frame also
            // counts as shown.
            return (int) ((speed << 16) | speed);
        }
    }

    public static boolean getRumbleState() {
        // Fixed false in this stub, so rumble is never signalled.
        return false;
    }

    /** Both screens as 256x192 ARGB pixels: one plain colour each. */
    public static void getScreenBuffers(int[] top, int[] bottom) {
        Arrays.fill(top, 0, SCREEN_PIXELS, TOP_COLOR);
        Arrays.fill(bottom, 0, SCREEN_PIXELS, BOTTOM_COLOR);
    }

    // Kept values

    public static void applyConfig(long config) {
        // Only stored: nothing in this stub reads the config, volume, firmware data, noise feed,
        // hinge or axis values.
        configFlags = config;
    }

    public static void setAudioVolume(int volume) {
        audioVolume = volume;
    }

    /** Seconds of play between autosaves; 0 turns them off. */
    public static void setAutosaveInterval(int seconds) {
        autosaveInterval = seconds;
    }

    public static void setFirmwareUserdata(String nick, int userdata) {
        firmwareNick = nick;
        firmwareUserdata = userdata;
    }

    public static void setWhitenoiseFeed(boolean feed) {
        whitenoiseFeed = feed;
    }

    public static void setHingeStatus(boolean closed) {
        hingeClosed = closed;
    }

    /** The last pad buttons and touch point the play screen sent, as InputListener packs them. */
    public static volatile int inputButtons;
    public static volatile int inputTouch;

    public static void setInput(int buttons, int touch) {
        // Kept for tests to read, but the frame loop ignores input.
        inputButtons = buttons;
        inputTouch = touch;
    }

    public static void luaUpdateAxisValues(float x, float y, float z, float rz) {
        axisValues[0] = x;
        axisValues[1] = y;
        axisValues[2] = z;
        axisValues[3] = rz;
    }

    public static String getVersionString(int form) {
        // form is ignored, so every form gives the same string.
        return "r" + ((VERSION >>> 24) & 0xFF) + "." + ((VERSION >>> 16) & 0xFF) + "."
                + ((VERSION >>> 8) & 0xFF) + "." + (VERSION & 0xFF) + "a";
    }

    public static String getInfoString() {
        return "Core: stand-in, no emulation";
    }

    // Second display shader: nothing to do without a core.

    public static void extfxLoad(String shaderPath, int vertexOffset, int uvOffset) {
    }

    public static void extfxSetup(int texWidth, int texHeight, int x, int y, int width, int height) {
    }

    public static void extfxRender(int textureId, int screen, int unused, int vertexCount, int width, int height) {
    }

    // Save states: <user>/savestates/<game>_<slot>.dss, a 68-byte little-endian header and the two
    // screens as 256x192 BGR555 pixels. Header: 0 "STAT", 4 frame count (8 bytes), 36 backup type
    // (0x01 size stored, 0x20 play time stored, bits 2-3 the BIOS flags BiosDetector gives), 44
    // play time in seconds, 52 status flags, 56 version, 64 size of what follows the header.

    private static String gameBase(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static VirtualPath userFile(String folder, String name) {
        VirtualPath dir = GamePaths.getUserPath().child(folder);
        if (!dir.exists(null)) {
            dir.mkdir(null);
        }
        return dir.child(name);
    }

    /** Writes the state of the running game; background writes it on a thread of its own. */
    public static void saveState(final int slot, boolean background) {
        final String name;
        final long stateFrames;
        final long stateSeconds;
        synchronized (lock) {
            if (game == null) {
                return;
            }
            name = game;
            stateFrames = frames;
            stateSeconds = playFrames / FRAMES_PER_SECOND;
            savingSlot = slot;
            saving = true;
        }
        Runnable write = new Runnable() {
            public void run() {
                try {
                    writeState(userFile("savestates", String.format(Locale.US, "%s_%d.dss", gameBase(name), slot)),
                            stateFrames, stateSeconds);
                } catch (Exception e) {
                    // The state is not written; the slot list shows what is on disk.
                } finally {
                    savingSlot = -1;
                    saving = false;
                }
            }
        };
        if (background) {
            new Thread(write).start();
        } else {
            write.run();
        }
    }

    private static void writeState(VirtualPath file, long stateFrames, long stateSeconds) throws IOException {
        int bodySize = SCREEN_PIXELS * 2 * 2;
        ByteBuffer buf = ByteBuffer.allocate(STATE_HEADER_SIZE + bodySize).order(ByteOrder.LITTLE_ENDIAN);
        buf.put(new byte[] { 'S', 'T', 'A', 'T' });
        buf.putLong(4, stateFrames);
        buf.putInt(36, 0x21 | BiosDetector.detectBios(null) << 2);
        buf.putInt(44, (int) stateSeconds);
        buf.putInt(52, 0);
        buf.putInt(56, VERSION);
        buf.putInt(64, bodySize);
        buf.position(STATE_HEADER_SIZE);
        for (int color : new int[] { TOP_COLOR, BOTTOM_COLOR }) {
            short pixel = (short) (((color >> 19) & 0x1F) | (((color >> 11) & 0x1F) << 5) | (((color >> 3) & 0x1F) << 10));
            for (int i = 0; i < SCREEN_PIXELS; i++) {
                buf.putShort(pixel);
            }
        }
        try (OutputStream os = file.openOutput(null)) {
            os.write(buf.array());
        }
    }

    /** Loads slot of the running game; a missing or short file changes nothing. */
    public static void loadState(int slot) {
        String name;
        synchronized (lock) {
            name = game;
        }
        if (name == null) {
            return;
        }
        byte[] header = new byte[STATE_HEADER_SIZE];
        try (DataInputStream dis = new DataInputStream(userFile("savestates",
                String.format(Locale.US, "%s_%d.dss", gameBase(name), slot)).openInput(null))) {
            dis.readFully(header);
        } catch (Exception e) {
            return;
        }
        ByteBuffer buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        synchronized (lock) {
            frames = buf.getLong(4);
            if ((buf.getInt(36) & 0x20) != 0) {
                playFrames = (long) buf.getInt(44) * FRAMES_PER_SECOND;
                lastAutosaveFrame = playFrames;
            }
        }
    }

    public static boolean isSaving() {
        return saving;
    }

    /** The slot being written, or -1. */
    public static int getSavingSlot() {
        return savingSlot;
    }

    /** Fills top and bottom with the screens stored in the state file; leaves them on failure. */
    public static void getSnapshots16Direct(String statePath, int[] top, int[] bottom) {
        try (DataInputStream dis = new DataInputStream(PathUtils.fromSerialized(statePath).openInput(null))) {
            dis.skipBytes(STATE_HEADER_SIZE);
            byte[] screen = new byte[SCREEN_PIXELS * 2];
            for (int[] out : new int[][] { top, bottom }) {
                dis.readFully(screen);
                ByteBuffer buf = ByteBuffer.wrap(screen).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < SCREEN_PIXELS; i++) {
                    out[i] = bgr555ToArgb(buf.getShort());
                }
            }
        } catch (Exception e) {
            // Left as they were.
        }
    }

    private static int bgr555ToArgb(int c) {
        int r = c & 0x1F;
        int g = (c >> 5) & 0x1F;
        int b = (c >> 10) & 0x1F;
        return 0xFF000000 | (((r << 3) | (r >> 2)) << 16) | (((g << 3) | (g >> 2)) << 8) | ((b << 3) | (b >> 2));
    }

    // Game files: an .nds file, or a zip holding one. An .nds file starts with a 512-byte header
    // whose CRC-16 is at 0x15E; the banner it points to at 0x68 holds the 32x32 icon (4 bits a
    // pixel in 8x8 tiles) at 0x20 and its 16 BGR555 colours at 0x220.

    /** The game's bytes from its start: the file itself or the first .nds entry of a zip; null if none. */
    private static InputStream openRom(String romPath) throws IOException {
        InputStream in = new BufferedInputStream(PathUtils.fromSerialized(romPath).openInput(null));
        in.mark(4);
        byte[] magic = new byte[4];
        int n = in.read(magic);
        in.reset();
        if (n == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4) {
            ZipInputStream zip = new ZipInputStream(in);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.isDirectory() && entry.getName().toLowerCase(Locale.US).endsWith(".nds")) {
                    return zip;
                }
            }
            zip.close();
            return null;
        }
        return in;
    }

    private static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** The header and, when withBanner, the banner's icon and palette after it; null if unreadable. */
    private static byte[] readHeader(String romPath, boolean withBanner) {
        try (InputStream in = openRom(romPath)) {
            if (in == null) {
                return null;
            }
            DataInputStream dis = new DataInputStream(in);
            byte[] rom = new byte[NDS_HEADER_SIZE + (withBanner ? 0x240 : 0)];
            dis.readFully(rom, 0, NDS_HEADER_SIZE);
            ByteBuffer buf = ByteBuffer.wrap(rom).order(ByteOrder.LITTLE_ENDIAN);
            if ((buf.getShort(0x15E) & 0xFFFF) != crc16(rom, 0x15E)) {
                return null;
            }
            if (withBanner) {
                long skip = buf.getInt(0x68) - NDS_HEADER_SIZE;
                if (skip < 0) {
                    return null;
                }
                while (skip > 0) {
                    long skipped = dis.skip(skip);
                    if (skipped <= 0) {
                        return null;
                    }
                    skip -= skipped;
                }
                dis.readFully(rom, NDS_HEADER_SIZE, 0x240);
            }
            return rom;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNdsFile(String romPath) {
        return readHeader(romPath, false) != null;
    }

    /** Size of the game itself (unzipped), or 0 when it cannot be read. */
    public static long getRomSize(String romPath) {
        try (InputStream in = openRom(romPath)) {
            if (in == null) {
                return 0;
            }
            long size = 0;
            byte[] chunk = new byte[65536];
            for (int r; (r = in.read(chunk)) > 0; ) {
                size += r;
            }
            return size;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the banner icon. info: [0] game code (its 4 letters, first in the top byte), the rest
     * 0. bitmap: 32x32 palette indices, one byte each, rows from the top. palette: 16 colours, 4
     * bytes each as ARGB (first byte alpha; index 0 is transparent), the remaining bytes 0.
     */
    public static boolean getRomIconData(String romPath, int[] info, byte[] bitmap, byte[] palette) {
        byte[] rom = readHeader(romPath, true);
        if (rom == null) {
            return false;
        }
        ByteBuffer buf = ByteBuffer.wrap(rom).order(ByteOrder.LITTLE_ENDIAN);
        int icon = NDS_HEADER_SIZE + 0x20;
        Arrays.fill(info, 0);
        info[0] = ByteBuffer.wrap(rom, 0x0C, 4).getInt();
        for (int i = 0; i < 32 * 32; i++) {
            int x = i % 32;
            int y = i / 32;
            int tile = (y / 8) * 4 + (x / 8);
            int b = rom[icon + tile * 32 + (y % 8) * 4 + (x % 8) / 2] & 0xFF;
            bitmap[i] = (byte) ((x % 2 == 0) ? (b & 0x0F) : (b >> 4));
        }
        Arrays.fill(palette, (byte) 0);
        ByteBuffer pal = ByteBuffer.wrap(palette);
        for (int i = 0; i < 16; i++) {
            int argb = bgr555ToArgb(buf.getShort(NDS_HEADER_SIZE + 0x220 + i * 2));
            pal.putInt(i * 4, i == 0 ? argb & 0x00FFFFFF : argb);
        }
        return true;
    }

    // Custom cheats of the running game, kept in <user>/cheats/<game>_custom.dat: a count, then
    // for each cheat its state, name and code words.

    private static VirtualPath customCheatFile() {
        return userFile("cheats", gameBase(game) + "_custom.dat");
    }

    private static void readCustomCheats() {
        customCheats.clear();
        if (game == null) {
            return;
        }
        try (DataInputStream dis = new DataInputStream(customCheatFile().openInput(null))) {
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                CustomCheat cheat = new CustomCheat();
                cheat.enabled = dis.readBoolean();
                cheat.name = dis.readUTF();
                cheat.data = new int[dis.readInt()];
                for (int j = 0; j < cheat.data.length; j++) {
                    cheat.data[j] = dis.readInt();
                }
                customCheats.add(cheat);
            }
        } catch (Exception e) {
            // No file yet, or the cheats read so far.
        }
    }

    private static boolean writeCustomCheats() {
        try (DataOutputStream os = new DataOutputStream(customCheatFile().openOutput(null))) {
            os.writeInt(customCheats.size());
            for (CustomCheat cheat : customCheats) {
                os.writeBoolean(cheat.enabled);
                os.writeUTF(cheat.name);
                os.writeInt(cheat.data.length);
                for (int word : cheat.data) {
                    os.writeInt(word);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static CustomCheat customCheat(int id) {
        return (id >= 0 && id < customCheats.size()) ? customCheats.get(id) : null;
    }

    public static int getCustomCheatCount() {
        synchronized (lock) {
            return customCheats.size();
        }
    }

    public static boolean getCustomCheatEnabled(int id) {
        synchronized (lock) {
            CustomCheat cheat = customCheat(id);
            return cheat != null && cheat.enabled;
        }
    }

    public static void setCustomCheatEnabled(int id, boolean enabled) {
        synchronized (lock) {
            CustomCheat cheat = customCheat(id);
            if (cheat != null) {
                cheat.enabled = enabled;
                writeCustomCheats();
            }
        }
    }

    /** The name's bytes in the platform charset, or null for an unknown id. */
    public static byte[] getCustomCheatName(int id) {
        synchronized (lock) {
            CustomCheat cheat = customCheat(id);
            return cheat == null ? null : cheat.name.getBytes();
        }
    }

    /** The code words, in pairs, or null for an unknown id. */
    public static int[] getCustomCheatData(int id) {
        synchronized (lock) {
            CustomCheat cheat = customCheat(id);
            return cheat == null ? null : cheat.data.clone();
        }
    }

    public static void removeCustomCheat(int id) {
        synchronized (lock) {
            if (customCheat(id) != null) {
                customCheats.remove(id);
                writeCustomCheats();
            }
        }
    }

    /** The index of the cheat with the same code words, or -1. */
    public static int findCustomCheat(int[] data, int size) {
        int[] code = Arrays.copyOf(data, size);
        synchronized (lock) {
            for (int i = 0; i < customCheats.size(); i++) {
                if (Arrays.equals(customCheats.get(i).data, code)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** 0 added and saved; 1 not added (no game running, no code); 2 the file could not be written. */
    public static int addCustomCheat(String name, int[] data, int size, boolean enabled) {
        synchronized (lock) {
            if (game == null || size <= 0) {
                return 1;
            }
            CustomCheat cheat = new CustomCheat();
            cheat.name = name;
            cheat.data = Arrays.copyOf(data, size);
            cheat.enabled = enabled;
            customCheats.add(cheat);
            if (!writeCustomCheats()) {
                customCheats.remove(customCheats.size() - 1);
                return 2;
            }
            return 0;
        }
    }

    // Cheats of the running game from the user's cheat file <user>/usrcheat.dat (AddUser copies it
    // from the assets). Plain text: "[CODE] title" starts a game, CODE being the 4 letters at 0x0C
    // of the header of the ROM DraSticPathCache names; then one cheat a line, "name = code words";
    // ';' starts a comment. On and off are kept while the game runs.

    private static final List<CustomCheat> userCheats = new ArrayList<CustomCheat>();

    private static void readUserCheats() {
        userCheats.clear();
        VirtualPath romPath = DraSticPathCache.getRom();
        byte[] rom = (game == null || romPath == null) ? null : readHeader(romPath.toPrefixedString(null), false);
        if (rom == null) {
            return;
        }
        String section = "[" + new String(rom, 0x0C, 4, StandardCharsets.US_ASCII) + "]";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                GamePaths.getUserPath().child("usrcheat.dat").openInput(null), StandardCharsets.UTF_8))) {
            boolean ours = false;
            for (String line; (line = br.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("[")) {
                    ours = line.startsWith(section);
                } else if (ours && !line.startsWith(";") && line.indexOf('=') > 0) {
                    CustomCheat cheat = new CustomCheat();
                    // Only the name is kept, so enabling one of these cheats changes nothing in
                    // the game.
                    cheat.name = line.substring(0, line.indexOf('=')).trim();
                    userCheats.add(cheat);
                }
            }
        } catch (Exception e) {
            // No cheat file, or the cheats read so far.
        }
    }

    public static int getCheatCount() {
        synchronized (lock) {
            return userCheats.size();
        }
    }

    /** The name's bytes in the platform charset, or null for an unknown id. */
    public static byte[] getCheatName(int id) {
        synchronized (lock) {
            return (id >= 0 && id < userCheats.size()) ? userCheats.get(id).name.getBytes() : null;
        }
    }

    public static boolean getCheatEnabled(int id) {
        synchronized (lock) {
            return id >= 0 && id < userCheats.size() && userCheats.get(id).enabled;
        }
    }

    public static void setCheatEnabled(int id, boolean enabled) {
        synchronized (lock) {
            if (id >= 0 && id < userCheats.size()) {
                userCheats.get(id).enabled = enabled;
            }
        }
    }

    /** Applies the cheat changes to the game; the stand-in's cheats change nothing. */
    public static void updateCheats(boolean custom) {
    }
}
