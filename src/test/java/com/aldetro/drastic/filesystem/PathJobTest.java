/*
 * Checks the VirtualPath layer against real files in a temporary folder. The tests cover reading
 * the games folder SplashActivity stores in shared preferences, writing a file and reading it
 * back, round-tripping several path kinds through their string and Parcel forms, and mkdir with
 * filtered and recursive listing. setUp resets the static GamePaths state before each test,
 * emptying the games list and rooting the system path at the temporary folder.
 */
package com.aldetro.drastic.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import app.device.EmulatorSettings;
import app.path.file.FileStandalonePath;
import app.path.saf.SafStandalonePath;
import com.dalmeria.nds.SplashActivity;
import local.FileStorageBuilder;
import storage.document.DocumentTreeRoot;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PathJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        GamePaths.setGames(new ArrayList<VirtualPath>());
        GamePaths.setSystemPath(new FileStorageBuilder(tmp.getRoot()).build());
    }

    /**
     * Sorted cache keys of the paths, which these tests compare with plain file names; sorting
     * makes each check independent of listing order.
     */
    private static List<String> names(Context context, VirtualPath[] paths) {
        List<String> names = new ArrayList<String>();
        for (VirtualPath path : paths) {
            names.add(path.getCacheKey(context));
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Creates the parent folders, then an empty file; an existing file is truncated to zero bytes.
     */
    private static void touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
    }

    /** The "/fp" games folder SplashActivity stores, here under a writable parent, lists its files. */
    @Test
    public void splashGamesFolderListsItsFiles() throws Exception {
        // The folder sits below the temporary root, where the test can write.
        String rel = "Android/data/" + context.getPackageName() + "/files/game";
        File games = new File(tmp.getRoot(), rel);
        touch(new File(games, "demo.nds"));
        touch(new File(games, "more/two.nds"));
        // toDrasticFilePath is private and static, so it is called through reflection with a null
        // receiver. It gets the root with a trailing slash and the relative folder as its second
        // argument.
        Method toPath = SplashActivity.class.getDeclaredMethod("toDrasticFilePath", String.class, String.class);
        toPath.setAccessible(true);
        String stored = (String) toPath.invoke(null, tmp.getRoot().getPath() + "/", rel);
        // Stores the result under the preference file and key that loadPaths reads the games
        // folders from; commit writes synchronously, so loadPaths sees the value.
        context.getSharedPreferences("_Dra$t1c_FS$_", 0).edit()
            .putStringSet("_GamesPaths", Collections.singleton(stored)).commit();

        EmulatorSettings.loadPaths(context);

        // The single stored folder becomes the first games entry.
        VirtualPath folder = GamePaths.getGames().get(0);
        // list returns direct children only, the file and the subfolder, while listAll on the null
        // path collects files from every depth.
        assertEquals(List.of("demo.nds", "more"), names(context, folder.list(context)));
        // The games list and the icon cache take every file below the games folders.
        assertEquals(List.of("demo.nds", "two.nds"), names(context, GamePaths.getNullPath().listAll(context)));
        // A folder inside it is kept as base path: its root is the root of a games folder.
        assertTrue(GamePaths.isGame(folder.child("more").getRoot().toVirtualPath()));
        assertFalse(GamePaths.isGame(folder.child("more")));
    }

    @Test
    public void fileWrittenThroughOpenOutputReadsBack() throws Exception {
        VirtualPath file = GamePaths.getUserPath().child("config/LC_0.dat");
        assertFalse(file.exists(context));
        // The config folder must exist before openOutput, and mkdir returns true here because it
        // creates that folder.
        assertTrue(file.getParent().mkdir(context));
        try (OutputStream out = file.openOutput(context)) {
            out.write(new byte[] { 7, 1, 2, 3 });
        }
        byte[] back = new byte[4];
        try (DataInputStream in = new DataInputStream(file.openInput(context))) {
            in.readFully(back);
            // read() returning -1 right after four bytes proves that nothing extra was written.
            assertEquals(-1, in.read());
        }
        assertArrayEquals(new byte[] { 7, 1, 2, 3 }, back);
        assertEquals(4L, file.length(context));
    }

    @Test
    public void pathSurvivesSerializingAndParcel() {
        VirtualPath local = new FileStorageBuilder(tmp.getRoot()).build();
        // Covers a local storage and a child whose name has a space, a document-tree child,
        // standalone file and SAF paths, and the null path.
        VirtualPath[] paths = {
            local,
            local.child("roms/a b.nds"),
            DocumentTreeRoot.get(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADraStic"))
                .toVirtualPath().child("savestates/a_1.dss"),
            new FileStandalonePath("/sdcard/roms/a.nds"),
            new SafStandalonePath(Uri.parse("content://com.example.docs/document/12"), "a.nds"),
            GamePaths.getNullPath()
        };
        for (VirtualPath path : paths) {
            // The prefixed string is both the serialized form and the assertion message, so a
            // failure names the path.
            String stored = path.toPrefixedString(context);
            VirtualPath read = PathUtils.fromSerialized(stored);
            assertEquals(stored, path, read);
            assertEquals(stored, read.toPrefixedString(context));

            // Marshalling to bytes and unmarshalling into a new Parcel mimics crossing a process;
            // setDataPosition(0) is needed because unmarshall leaves the position at the end.
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(path, 0);
            byte[] bytes = parcel.marshall();
            parcel.recycle();
            parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            // This typed readParcelable overload also checks that the object read is a
            // VirtualPath.
            VirtualPath copy = parcel.readParcelable(getClass().getClassLoader(), VirtualPath.class);
            parcel.recycle();
            assertEquals(stored, path, copy);
        }
    }

    /** The members the mended calls rely on: mkdir makes folders, and filters see name and type. */
    @Test
    public void mkdirAndFilteredListing() throws Exception {
        VirtualPath dir = GamePaths.getSystemPath().child("users/bob/savestates");
        // mkdir creates the missing users and bob folders too, and it returns true again on a
        // folder that already exists; on an existing file it returns false.
        assertTrue(dir.mkdir(context));
        assertTrue(dir.isDirectory(context));
        assertTrue(dir.mkdir(context));
        touch(new File(tmp.getRoot(), "users/bob/savestates/g_1.dss"));
        // Touching inner makes g_2.dss a folder, so the filter, which drops folders, keeps only
        // g_1.dss.
        touch(new File(tmp.getRoot(), "users/bob/savestates/g_2.dss/inner"));
        assertFalse(dir.child("g_1.dss").mkdir(context));

        VirtualPath[] files = dir.listChildren(context, (name, isDirectory) -> !isDirectory && name.startsWith("g_"));
        assertEquals(List.of("g_1.dss"), names(context, files));
        // listAll on users/bob returns files of every depth and no folders.
        assertEquals(List.of("g_1.dss", "inner"), names(context, dir.getParent().listAll(context)));
        // Three steps up from users/bob/savestates give a path equal to the system path, the root
        // of the temporary storage.
        assertEquals(GamePaths.getSystemPath(), dir.getParent().getParent().getParent());
    }
}
