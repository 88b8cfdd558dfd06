/*
 * Drives the save-state flow end to end through the real GameMenu and StateMenu activities on the
 * sample game, while the core writes and reads .dss files under the system folder. Each test
 * starts from MenusSample.start and a new GameMenu. open clicks a GameMenu button, follows the
 * StateMenu it launches and returns that screen's list. Rows are found by their slot label, and
 * slot reads a state file from disk so that contents can be compared byte for byte.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.aldetro.drastic.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Save, load, copy and delete states of the sample game through GameMenu and StateMenu. */
@RunWith(RobolectricTestRunner.class)
public class SaveStateJobTest {
    private GameMenu menu;

    @Before
    public void setUp() throws Exception {
        MenusSample.start(RuntimeEnvironment.getApplication());
        // Built after start so that the menu sees the sample game and whatever state files already
        // exist.
        menu = Robolectric.buildActivity(GameMenu.class).setup().get();
    }

    private ListView open(int button) {
        menu.findViewById(button).performClick();
        // follow fails unless the click launched StateMenu, and it starts that screen with the
        // same intent, so the list is in the mode this button asked for.
        return MenusSample.follow(menu, StateMenu.class).findViewById(R.id.state_list);
    }

    private static String text(ListView list, int position, int id) {
        // Each call inflates a new row view from the adapter, so the text matches the adapter's
        // current data and not a row already on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Position of the row labelled label, -1 if none. */
    private static int row(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(text(list, i, R.id.save_slot))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Slot labels count from 1 and file names from 0, so the row "Slot 2" is the file
     * SAMPLEGAME_1.dss.
     */
    private static byte[] slot(int n) throws Exception {
        return Files.readAllBytes(new File(MenusSample.system, "savestates/SAMPLEGAME_" + n + ".dss").toPath());
    }

    private void saveNewSlot() {
        ListView save = open(R.id.btn_gm_savestate);
        // The first row of the save list offers a new slot, and clicking it writes the next free
        // one.
        assertEquals("New save", text(save, 0, R.id.save_info));
        MenusSample.clickRow(save, 0);
    }

    @Test
    public void savesTwoSlotsLoadsOneCopiesAndDeletes() throws Exception {
        // Load stays disabled until at least one state file exists.
        assertFalse(menu.findViewById(R.id.btn_gm_loadstate).isEnabled());
        saveNewSlot();
        saveNewSlot();

        ListView list = open(R.id.btn_gm_loadstate);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View r = list.getAdapter().getView(i, null, list);
            // The date is shown as year-month-day and 24-hour time with seconds.
            assertTrue(text(list, i, R.id.save_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            // Both snapshots must be bitmaps decoded from the screens stored in the file.
            assertTrue(((ImageView) r.findViewById(R.id.save_img_top)).getDrawable() instanceof BitmapDrawable);
            assertTrue(((ImageView) r.findViewById(R.id.save_img_bottom)).getDrawable() instanceof BitmapDrawable);
        }
        MenusSample.clickRow(list, row(list, "Slot 2"));
        StateMenu load = (StateMenu) list.getContext();
        // The row labelled "Slot 2" comes back as slot index 1.
        assertEquals(1, shadowOf(load).getResultIntent().getIntExtra("LOADSLOT", -1));
        // Hands StateMenu's result back to GameMenu as the system would, and GameMenu then passes
        // the load on with result code 4102.
        shadowOf(menu).receiveResult(load.getIntent(), shadowOf(load).getResultCode(), shadowOf(load).getResultIntent());
        assertEquals(4102, shadowOf(menu).getResultCode());

        // Manage: copy slot 1 into the free slot 3, then delete slot 1.
        menu = Robolectric.buildActivity(GameMenu.class).setup().get();
        // Manage mode is opened from a new GameMenu, because the one above has already set its
        // result.
        list = open(R.id.btn_gm_managestate);
        StateMenu manage = (StateMenu) list.getContext();
        MenusSample.clickRow(list, row(list, "Slot 1"));
        // The 300 ms let the page switch finish, and child 1 is the page of actions for the chosen
        // slot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, ((ViewAnimator) manage.findViewById(R.id.state_animator)).getDisplayedChild());
        manage.findViewById(R.id.btn_state_copy).performClick();
        // The copy goes to the first free slot, file index 2, with the same bytes as file index 0.
        assertArrayEquals(slot(0), slot(2));
        assertEquals(3, list.getAdapter().getCount());

        MenusSample.clickRow(list, row(list, "Slot 1"));
        manage.findViewById(R.id.btn_state_delete).performClick();
        // Delete asks for confirmation first, and the file goes only after the positive button.
        MenusSample.confirm();
        assertFalse(new File(MenusSample.system, "savestates/SAMPLEGAME_0.dss").exists());
        // The list reloads, so the deleted slot's row is gone.
        assertEquals(-1, row(list, "Slot 1"));
    }

    /** A state is refused when it lacks a BIOS flag of the setup in use, and loads with it. */
    @Test
    public void stateNeedsTheBiosFilesInUse() throws Exception {
        // This state is written before any BIOS file exists, so its header carries no BIOS flag.
        saveNewSlot();
        new File(MenusSample.system, "system").mkdirs();
        // A one-byte arm9 BIOS file is enough to change what the BIOS lookup reports.
        Files.write(new File(MenusSample.system, "system/drastic_bios_arm9.bin").toPath(), new byte[] {1});
        // A new start of the app: the BIOS files are looked up again.
        Field flags = StateMenu.class.getDeclaredField("stateFlags");
        // stateFlags is static, as the null target shows, so it outlives the activities unless it
        // is set directly.
        flags.setAccessible(true);
        flags.setInt(null, -1);
        // The second state is written after the lookup runs again, so it carries the flag for the
        // new BIOS file.
        saveNewSlot();
        menu = Robolectric.buildActivity(GameMenu.class).setup().get();
        assertTrue(menu.findViewById(R.id.btn_gm_loadstate).isEnabled());

        ListView list = open(R.id.btn_gm_loadstate);
        StateMenu load = (StateMenu) list.getContext();
        // Slot 1 lacks that flag, so StateMenu refuses it with a toast and stays open.
        MenusSample.clickRow(list, row(list, "Slot 1"));
        assertEquals("This state needs other BIOS files than the ones in use.", ShadowToast.getTextOfLatestToast());
        assertFalse(load.isFinishing());
        // Slot 2 has the matching flag and loads, coming back as index 1 with result code 4102.
        MenusSample.clickRow(list, row(list, "Slot 2"));
        assertEquals(4102, shadowOf(load).getResultCode());
        assertEquals(1, shadowOf(load).getResultIntent().getIntExtra("LOADSLOT", -1));
    }

    /** A state cut short shows as corrupt; other games' and other files are not listed. */
    @Test
    public void cutShortStateIsCorruptAndForeignFilesAreLeftOut() throws Exception {
        saveNewSlot();
        // Only SAMPLEGAME_3.dss is listed alongside slot 0. The other game's file,
        // SAMPLEGAME_12.dss and the .txt file are all left out, so the count below is 2.
        for (String name : new String[] { "SAMPLEGAME_3.dss", "OTHERGAME_4.dss", "SAMPLEGAME_12.dss", "SAMPLEGAME_5.txt" }) {
            // Each copy keeps the 68-byte header but only the first 1000 bytes of the file, which
            // cuts off the screens that follow it.
            Files.write(new File(MenusSample.system, "savestates/" + name).toPath(), Arrays.copyOf(slot(0), 1000));
        }
        ListView list = open(R.id.btn_gm_loadstate);
        assertEquals(2, list.getAdapter().getCount());
        // SAMPLEGAME_3.dss shows as "Slot 4" because labels count from 1.
        int corrupt = row(list, "Slot 4");
        assertEquals("Corrupt state file", text(list, corrupt, R.id.save_info));
        MenusSample.clickRow(list, corrupt);
        // Clicking a corrupt row sets no result, so the screen stays open.
        assertFalse(((StateMenu) list.getContext()).isFinishing());
    }
}
