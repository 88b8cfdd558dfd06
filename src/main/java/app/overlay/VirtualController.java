/*
 * Turns touches, gamepad buttons, trigger axes and an analog stick into a packed button word and a
 * packed touch-screen point. It also draws the on-screen controls with OpenGL ES 2. loadSkin
 * builds two layouts of button rectangles from a DisplayState, uploads their quads, loads textures
 * and calls layoutButtons to build hit areas. setTouchArea maps screen pixels to the 256 × 192
 * touch screen. onTouch, setButtonPressed, updateTriggersFromAxes, setAnalogInput and updateStick
 * update shared masks and report through InputListener.onButtonsChanged, which draw and drawCursor
 * then render from.
 */
package app.overlay;

import android.content.Context;
import android.opengl.GLES20;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.filesystem.GamePaths;
import com.aldetro.drastic.filesystem.VirtualPath;
import com.aldetro.drastic.ui.ControllerUtil;
import com.aldetro.drastic.R;

import app.device.DisplayState;
import app.device.EmulatorSettings;
import app.device.Rect2;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * State is split across three words. pressedMask has bit 1 << id for each on-screen button held
 * (d-pad ids 12–15 use bits 12–15) and drives the drawn images. touchFlags carries the stateMask
 * bits of held on-screen buttons plus bit 31 while the touch screen is held. buttonState carries
 * BUTTON_MASKS bits from setButtonPressed and the triggers, plus bit 31 for Pointer Down. Every
 * report ORs buttonState and touchFlags, so either source can hold a button.
 */
public class VirtualController {
    /**
     * Indexed by the id setButtonPressed takes: 0–15 are buttons with a mask in BUTTON_MASKS, and
     * 16–28 are actions. Entries 8–11 are null, so getButtonName returns null for them just as for
     * ids out of range.
     */
    private static final String[] BUTTON_NAMES = {"X", "Y", "B", "A", "R", "L", "Start", "Select", null, null, null, null, "Up", "Right", "Down", "Left", "Screen-swap", "Fast forward", "Quick-Save", "Quick-Load", "Open Menu", "Up-Left", "Up-Right", "Down-Left", "Down-Right", "1/2 Screen Swap", "Microphone Noise", "Toggle Auto-Fire", "Pointer Down"};
    /**
     * Bit reported for each id 0–15. Face and shoulder bits lie between 16 and 512 (their sum is
     * 1008), start is 1024, select 2048, and the d-pad uses 1, 2, 4 and 8. Ids 8–11 map to 0, so
     * setButtonPressed on them leaves buttonState unchanged but still reports.
     */
    private static final int[] BUTTON_MASKS = {64, 128, 32, 16, 512, 256, 1024, 2048, 0, 0, 0, 0, 1, 8, 2, 4};
    /**
     * Nine d-pad images indexed by dpadDirection. updateDpadDirection picks 1 for up and goes
     * clockwise to 8 for up-left, with 0 for no direction or any other combination.
     */
    private static final int[] DPAD_RES = {R.raw.dpad_0, R.raw.dpad_1, R.raw.dpad_2, R.raw.dpad_3, R.raw.dpad_4, R.raw.dpad_5, R.raw.dpad_6, R.raw.dpad_7, R.raw.dpad_8};
    /**
     * Same nine indices, used by the fallback in loadSkin when useLowResTextures is set.
     */
    private static final int[] DPAD_LOW_RES = {R.raw.dpad_0_low, R.raw.dpad_1_low, R.raw.dpad_2_low, R.raw.dpad_3_low, R.raw.dpad_4_low, R.raw.dpad_5_low, R.raw.dpad_6_low, R.raw.dpad_7_low, R.raw.dpad_8_low};
    /**
     * It matches names such as "dpad_3.png" or "padbuttons_1_low.png"; group 3 is empty for
     * full-size images. Only one digit is allowed, so an entry can name at most index 9.
     */
    private static final Pattern SKIN_NAME_PATTERN = Pattern.compile("^(dpad|padbuttons)_(\\d)(_low|).png$", Pattern.CASE_INSENSITIVE);
    /**
     * Two atlases shared by every button quad: draw binds index 0 for a released button and 1 for
     * a pressed one. TEX_COORDS picks each button's region within the atlas.
     */
    private static final int[] PADBUTTON_RES = {R.raw.padbuttons_0, R.raw.padbuttons_1};
    private static final int[] PADBUTTON_LOW_RES = {R.raw.padbuttons_0_low, R.raw.padbuttons_1_low};
    /**
     * One rectangle {u0, v0, u1, v1} for each quad 0–11, in button-id order. uploadVertices
     * expands each into six coordinate pairs matching buildQuad's vertex order, so (u0, v0) lands
     * on the top-left corner. Entry 10, the menu button, is reordered by menuButtonPos. The d-pad
     * quad 12 samples the whole texture instead.
     */
    private static final float[][] TEX_COORDS = {new float[]{0.0f, 0.5f, 0.25f, 1.0f}, new float[]{0.25f, 0.5f, 0.5f, 1.0f}, new float[]{0.25f, 0.0f, 0.5f, 0.5f}, new float[]{0.0f, 0.0f, 0.25f, 0.5f}, new float[]{0.50097656f, 0.25390625f, 0.875f, 0.5f}, new float[]{0.50097656f, 0.00390625f, 0.875f, 0.25f}, new float[]{0.50097656f, 0.50390625f, 0.75f, 0.75f}, new float[]{0.50097656f, 0.75390625f, 0.75f, 1.0f}, new float[]{0.875f, 0.0f, 1.0f, 0.25f}, new float[]{0.875f, 0.25f, 1.0f, 0.5f}, new float[]{0.7519531f, 0.84375f, 0.921875f, 1.0f}, new float[]{0.875f, 0.5f, 1.0f, 0.75f}};
    /**
     * placeFaceButton reads only entries 0–3. Each shifts the circular hit centre by the given
     * fraction of half the button width. The secondary set is the primary one turned by a quarter.
     */
    private static final float[][] PRIMARY_OFFSETS = {new float[]{0.0f, -0.5f}, new float[]{-0.5f, 0.0f}, new float[]{0.0f, 0.5f}, new float[]{0.5f, 0.0f}, new float[]{0.0f, 0.0f}, new float[]{0.0f, 0.0f}};
    /**
     * Paired with secondaryLayouts in placeFaceButton. For example, entry 0 {-0.5, 0} moves button
     * 0's hit centre left by a quarter of its width.
     */
    private static final float[][] SECONDARY_OFFSETS = {new float[]{-0.5f, 0.0f}, new float[]{0.0f, 0.5f}, new float[]{0.5f, 0.0f}, new float[]{0.0f, -0.5f}, new float[]{0.0f, 0.0f}, new float[]{0.0f, 0.0f}};
    /**
     * Receives every report and action callback. It is set once in the constructor.
     */
    private InputListener listener;
    /**
     * Points at primaryButtons or secondaryButtons, as chosen by setSecondaryLayout. onTouch and
     * draw read only this array, while layoutButtons, setMode and reset update both sets.
     */
    private ButtonState[] activeButtons;
    private ButtonState[] primaryButtons;
    private ButtonState[] secondaryButtons;
    /**
     * Pixel rectangles for quads 0–12, where 12 is the d-pad, filled by loadSkin. uploadVertices
     * and the hit areas in layoutButtons both derive from them, so the rectangles must be filled
     * first.
     */
    private Rect2[] primaryLayouts;
    private Rect2[] secondaryLayouts;
    private int pressedMask;
    private int touchFlags;
    private int buttonState;
    private int dpadDirection;
    /**
     * Touch-screen point packed as x << 16 | y in 256 × 192 units. It is 0 when nothing is held.
     */
    private int touchPosition;
    /**
     * Bits toggled through the auto-fire toggle. draw blinks every button whose stateMask is
     * in it.
     */
    private int autoFireMask;
    /**
     * Touch mode from EmulatorSettings.getTouchMode. Modes 1 and 3 block the main buttons and hide
     * the d-pad; modes 2 and 3 keep touches off the touch screen.
     */
    private int mode;
    /**
     * Top-left corner of the touch screen in screen pixels, plus the factors between pixels and
     * touch-screen units. All of these are set by setTouchArea.
     */
    private int originX;
    private int originY;
    private float scaleX;
    private float scaleY;
    private float inverseScaleX;
    private float inverseScaleY;
    private int[] dpadTextures;
    private int[] padTextures;
    private ButtonState touchArea;
    /**
     * d-pad centre and radius from layoutButtons. onTouch keeps a touch inside this circle off the
     * touch screen.
     */
    private Circle centerCircle;
    /**
     * Second pointer inside the touch area, or -1. It takes over the touch screen when the owning
     * pointer lifts.
     */
    private int pendingPointer;
    /**
     * True while setButtonPressed holds L or R, so updateTriggersFromAxes leaves that bit alone.
     */
    private boolean lTriggerHeld;
    private boolean rTriggerHeld;
    private boolean autoFireToggleArmed;
    /**
     * True while a stick-driven touch is held in analogStickMode 0.
     */
    private boolean analogActive;
    /**
     * Stick-driven point in touch-screen units, starting at the centre (128, 96). The two velocity
     * fields give its change per updateStick call.
     */
    private float stickX;
    private float stickY;
    private float stickVelX;
    private float stickVelY;
    /**
     * Counts updateStick calls. In mode 2 it keeps the cursor shown, and drawCursor fades the
     * cursor as it runs down. In mode 0 it delays the release after the stick returns to centre.
     */
    private int idleTimer;
    /**
     * Number of updateStick calls to wait after the mode-0 point leaves touchRegion.
     */
    private int cooldown;
    private Circle touchRegion;
    /**
     * Side in pixels of the cursor drawn by drawCursor. It is 4% of the shorter screen side in
     * mode 2, else 0.
     */
    private int cursorSize;
    /**
     * Whether the d-pad is drawn and its centre circle kept off the touch screen. Set only by
     * layoutButtons.
     */
    private boolean dpadVisible;
    private int[] stickTextures;
    /**
     * Set by loadSkin. Values 5 and 6 mark a touch screen turned a quarter; setTouchArea,
     * toTouchPosition, updateStick and drawCursor read it.
     */
    private int orientation;
    /**
     * Either 0 or 78: the secondary layout's quads start 13 × 6 = 78 vertices after the primary
     * ones.
     */
    private int vertexOffset;
    /**
     * Volatile because the release thread started in setAnalogInput reads it while later input
     * calls clear it.
     */
    private volatile boolean tapPending = false;
    /**
     * Kept from loadSkin for reset's getTouchMode call. It is null until loadSkin runs.
     */
    private Context context = null;

    /**
     * One on-screen button. pointerId is the pointer holding it, or -1. pressMask is its bit in
     * pressedMask and stateMask its bit in touchFlags; stateMask is 0 for the menu and extra
     * buttons, which trigger actions instead. blocked follows the touch mode, and visible follows
     * settings and the DisplayState.
     */
    private class ButtonState {
        public HitArea area;
        public boolean blocked;
        public int pointerId;
        public int pressMask;
        public int stateMask;
        public boolean visible;

        private ButtonState() {
        }
    }

    /**
     * Allocates states for ids 0–15 and 13 rectangles in each layout, all rectangles marked shown.
     * Texture handles start at -1 until loadSkin generates them. setSecondaryLayout(false) must
     * run here so activeButtons is set before layoutButtons reads its length. The touch area,
     * centre circle and hit areas stay null until setTouchArea and loadSkin run.
     */
    public VirtualController(InputListener inputListener) {
        this.listener = inputListener;
        this.touchArea = new ButtonState();
        this.primaryButtons = new ButtonState[16];
        this.primaryLayouts = new Rect2[13];
        this.secondaryButtons = new ButtonState[16];
        this.secondaryLayouts = new Rect2[13];
        for (int i = 0; i < 16; i++) {
            this.primaryButtons[i] = new ButtonState();
            this.secondaryButtons[i] = new ButtonState();
        }
        for (int i = 0; i < 13; i++) {
            this.primaryLayouts[i] = new Rect2();
            this.secondaryLayouts[i] = new Rect2();
            this.primaryLayouts[i].shown = true;
            this.secondaryLayouts[i].shown = true;
        }
        this.padTextures = new int[PADBUTTON_RES.length];
        this.dpadTextures = new int[DPAD_RES.length];
        this.stickTextures = new int[]{-1, -1};
        for (int i = 0; i < this.padTextures.length; i++) {
            this.padTextures[i] = -1;
        }
        for (int i = 0; i < this.dpadTextures.length; i++) {
            this.dpadTextures[i] = -1;
        }
        this.mode = 0;
        setSecondaryLayout(false);
    }

    // Picks the d-pad image index from the pressed direction bits.
    private void updateDpadDirection() {
        this.dpadDirection = 0;
        // Only bits 12–15 (61440) count. Example: up and right held give 4096 + 8192 = 12288,
        // which is index 2. Opposite directions together, such as 20480 for up and down, fall to
        // the default and keep 0.
        switch (this.pressedMask & 61440) {
            case 4096:
                this.dpadDirection = 1;
                return;
            case 8192:
                this.dpadDirection = 3;
                return;
            case 12288:
                this.dpadDirection = 2;
                return;
            case 16384:
                this.dpadDirection = 5;
                return;
            case 24576:
                this.dpadDirection = 4;
                return;
            case 32768:
                this.dpadDirection = 7;
                return;
            case 36864:
                this.dpadDirection = 8;
                return;
            case 49152:
                this.dpadDirection = 6;
                return;
            default:
                return;
        }
    }

    /**
     * Writes both layouts' vertices in one pass. For each layout it writes quads 0–11 with their
     * atlas regions, then the d-pad quad. Needs the target array buffer bound and the layouts
     * filled by loadSkin. The d-pad quad's texture coordinates never change, but its position
     * follows the layout.
     */
    private void uploadVertices(int positionOffset, int texCoordOffset, int screenWidth, int screenHeight) {
        float[] texCoords;
        // 1248 bytes = 2 layouts × 13 quads × 6 vertices × 2 floats × 4 bytes. Positions and
        // texture coordinates go to separate ranges of the bound array buffer, at offsets
        // positionOffset and texCoordOffset. The primary layout fills the first half and the
        // secondary the second; vertexOffset 78 in setSecondaryLayout relies on this.
        FloatBuffer positionBuffer = ByteBuffer.allocateDirect(1248).order(ByteOrder.nativeOrder()).asFloatBuffer();
        FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(1248).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Quads 0–11 follow button ids, so draw can step six vertices per id.
        for (int quad = 0; quad < 12; quad++) {
            if (quad == 10) {
                switch (EmulatorSettings.menuButtonPos) {
                    // menuButtonPos 1 puts (u0, v1) on the top-left and (u0, v0) on the
                    // bottom-left, flipping the region top to bottom.
                    case 1:
                        texCoords = new float[12];
                        float[] topUv = TEX_COORDS[quad];
                        texCoords[0] = topUv[0];
                        texCoords[1] = topUv[3];
                        texCoords[2] = topUv[0];
                        texCoords[3] = topUv[1];
                        texCoords[4] = topUv[2];
                        texCoords[5] = topUv[1];
                        texCoords[6] = topUv[0];
                        texCoords[7] = topUv[3];
                        texCoords[8] = topUv[2];
                        texCoords[9] = topUv[1];
                        texCoords[10] = topUv[2];
                        texCoords[11] = topUv[3];
                        break;
                    // Position 2: each corner takes the coordinates of its neighbour in the
                    // default order. Top-left gets bottom-left's, bottom-left gets bottom-right's,
                    // and so on, which turns the region a quarter.
                    case 2:
                        texCoords = new float[12];
                        float[] leftUv = TEX_COORDS[quad];
                        texCoords[0] = leftUv[0];
                        texCoords[1] = leftUv[3];
                        texCoords[2] = leftUv[2];
                        texCoords[3] = leftUv[3];
                        texCoords[4] = leftUv[2];
                        texCoords[5] = leftUv[1];
                        texCoords[6] = leftUv[0];
                        texCoords[7] = leftUv[3];
                        texCoords[8] = leftUv[2];
                        texCoords[9] = leftUv[1];
                        texCoords[10] = leftUv[0];
                        texCoords[11] = leftUv[1];
                        break;
                    // Position 3 turns the region the other way: top-left gets top-right's
                    // coordinates and bottom-left gets top-left's.
                    case 3:
                        texCoords = new float[12];
                        float[] rightUv = TEX_COORDS[quad];
                        texCoords[0] = rightUv[2];
                        texCoords[1] = rightUv[1];
                        texCoords[2] = rightUv[0];
                        texCoords[3] = rightUv[1];
                        texCoords[4] = rightUv[0];
                        texCoords[5] = rightUv[3];
                        texCoords[6] = rightUv[2];
                        texCoords[7] = rightUv[1];
                        texCoords[8] = rightUv[0];
                        texCoords[9] = rightUv[3];
                        texCoords[10] = rightUv[2];
                        texCoords[11] = rightUv[3];
                        break;
                    // Any other value, including 0, uses the same order as the other quads.
                    default:
                        texCoords = new float[12];
                        float[] bottomUv = TEX_COORDS[quad];
                        texCoords[0] = bottomUv[0];
                        texCoords[1] = bottomUv[1];
                        texCoords[2] = bottomUv[0];
                        texCoords[3] = bottomUv[3];
                        texCoords[4] = bottomUv[2];
                        texCoords[5] = bottomUv[3];
                        texCoords[6] = bottomUv[0];
                        texCoords[7] = bottomUv[1];
                        texCoords[8] = bottomUv[2];
                        texCoords[9] = bottomUv[3];
                        texCoords[10] = bottomUv[2];
                        texCoords[11] = bottomUv[1];
                        break;
                }
            } else {
                // Default order is (u0, v0), (u0, v1), (u1, v1) for the first triangle and (u0,
                // v0), (u1, v1), (u1, v0) for the second, matching buildQuad's corners.
                texCoords = new float[12];
                float[] uv = TEX_COORDS[quad];
                texCoords[0] = uv[0];
                texCoords[1] = uv[1];
                texCoords[2] = uv[0];
                texCoords[3] = uv[3];
                texCoords[4] = uv[2];
                texCoords[5] = uv[3];
                texCoords[6] = uv[0];
                texCoords[7] = uv[1];
                texCoords[8] = uv[2];
                texCoords[9] = uv[3];
                texCoords[10] = uv[2];
                texCoords[11] = uv[1];
            }
            positionBuffer.put(buildQuad(this.primaryLayouts[quad], screenWidth, screenHeight));
            texCoordBuffer.put(texCoords);
        }
        // Quad 12 is the d-pad. It is written last and samples the whole texture from (0, 0) to
        // (1, 1).
        positionBuffer.put(buildQuad(this.primaryLayouts[12], screenWidth, screenHeight));
        texCoordBuffer.put(new float[]{0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f});
        // Same 13 quads for the secondary layout, so it starts 156 floats and 78 vertices in.
        for (int quad = 0; quad < 12; quad++) {
            float[] secondaryTexCoords;
            if (quad == 10) {
                switch (EmulatorSettings.menuButtonPos) {
                    case 1:
                        secondaryTexCoords = new float[12];
                        float[] topUv = TEX_COORDS[quad];
                        secondaryTexCoords[0] = topUv[0];
                        secondaryTexCoords[1] = topUv[3];
                        secondaryTexCoords[2] = topUv[0];
                        secondaryTexCoords[3] = topUv[1];
                        secondaryTexCoords[4] = topUv[2];
                        secondaryTexCoords[5] = topUv[1];
                        secondaryTexCoords[6] = topUv[0];
                        secondaryTexCoords[7] = topUv[3];
                        secondaryTexCoords[8] = topUv[2];
                        secondaryTexCoords[9] = topUv[1];
                        secondaryTexCoords[10] = topUv[2];
                        secondaryTexCoords[11] = topUv[3];
                        break;
                    case 2:
                        secondaryTexCoords = new float[12];
                        float[] leftUv = TEX_COORDS[quad];
                        secondaryTexCoords[0] = leftUv[0];
                        secondaryTexCoords[1] = leftUv[3];
                        secondaryTexCoords[2] = leftUv[2];
                        secondaryTexCoords[3] = leftUv[3];
                        secondaryTexCoords[4] = leftUv[2];
                        secondaryTexCoords[5] = leftUv[1];
                        secondaryTexCoords[6] = leftUv[0];
                        secondaryTexCoords[7] = leftUv[3];
                        secondaryTexCoords[8] = leftUv[2];
                        secondaryTexCoords[9] = leftUv[1];
                        secondaryTexCoords[10] = leftUv[0];
                        secondaryTexCoords[11] = leftUv[1];
                        break;
                    case 3:
                        secondaryTexCoords = new float[12];
                        float[] rightUv = TEX_COORDS[quad];
                        secondaryTexCoords[0] = rightUv[2];
                        secondaryTexCoords[1] = rightUv[1];
                        secondaryTexCoords[2] = rightUv[0];
                        secondaryTexCoords[3] = rightUv[1];
                        secondaryTexCoords[4] = rightUv[0];
                        secondaryTexCoords[5] = rightUv[3];
                        secondaryTexCoords[6] = rightUv[2];
                        secondaryTexCoords[7] = rightUv[1];
                        secondaryTexCoords[8] = rightUv[0];
                        secondaryTexCoords[9] = rightUv[3];
                        secondaryTexCoords[10] = rightUv[2];
                        secondaryTexCoords[11] = rightUv[3];
                        break;
                    default:
                        secondaryTexCoords = new float[12];
                        float[] bottomUv = TEX_COORDS[quad];
                        secondaryTexCoords[0] = bottomUv[0];
                        secondaryTexCoords[1] = bottomUv[1];
                        secondaryTexCoords[2] = bottomUv[0];
                        secondaryTexCoords[3] = bottomUv[3];
                        secondaryTexCoords[4] = bottomUv[2];
                        secondaryTexCoords[5] = bottomUv[3];
                        secondaryTexCoords[6] = bottomUv[0];
                        secondaryTexCoords[7] = bottomUv[1];
                        secondaryTexCoords[8] = bottomUv[2];
                        secondaryTexCoords[9] = bottomUv[3];
                        secondaryTexCoords[10] = bottomUv[2];
                        secondaryTexCoords[11] = bottomUv[1];
                        break;
                }
            } else {
                secondaryTexCoords = new float[12];
                float[] uv = TEX_COORDS[quad];
                secondaryTexCoords[0] = uv[0];
                secondaryTexCoords[1] = uv[1];
                secondaryTexCoords[2] = uv[0];
                secondaryTexCoords[3] = uv[3];
                secondaryTexCoords[4] = uv[2];
                secondaryTexCoords[5] = uv[3];
                secondaryTexCoords[6] = uv[0];
                secondaryTexCoords[7] = uv[1];
                secondaryTexCoords[8] = uv[2];
                secondaryTexCoords[9] = uv[3];
                secondaryTexCoords[10] = uv[2];
                secondaryTexCoords[11] = uv[1];
            }
            positionBuffer.put(buildQuad(this.secondaryLayouts[quad], screenWidth, screenHeight));
            texCoordBuffer.put(secondaryTexCoords);
        }
        positionBuffer.put(buildQuad(this.secondaryLayouts[12], screenWidth, screenHeight));
        texCoordBuffer.put(new float[]{0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f});
        ((Buffer) positionBuffer).flip();
        ((Buffer) texCoordBuffer).flip();
        // Both calls write into the currently bound GL_ARRAY_BUFFER, which must be at least offset
        // + 1248 bytes long for each range.
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, positionOffset, 1248, positionBuffer);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, texCoordOffset, 1248, texCoordBuffer);
    }

    // Converts a pixel rectangle into two triangles in normalized device coordinates (y flipped).
    private float[] buildQuad(Rect2 rect, int screenWidth, int screenHeight) {
        // Example: screen width 1000, left 250, width 100 gives x from -0.5 to -0.3. Vertices go
        // top-left, bottom-left, bottom-right, top-left, bottom-right, top-right, the order the
        // TEX_COORDS expansion assumes.
        float left = ((rect.left / (float) screenWidth) * 2.0f) - 1.0f;
        float right = (((rect.left + rect.width) / (float) screenWidth) * 2.0f) - 1.0f;
        // y is negated because pixel rows grow downward while device y grows upward. Example:
        // screen height 800, top 200 and height 100 give top 0.5 and bottom 0.25.
        float bottom = ((((rect.top + rect.height) / (float) screenHeight) * 2.0f) - 1.0f) * -1.0f;
        float top = (((rect.top / (float) screenHeight) * 2.0f) - 1.0f) * -1.0f;
        return new float[]{left, top, left, bottom, right, bottom, left, top, right, bottom, right, top};
    }

    /**
     * Returns null for ids outside 0–28 and for the unnamed ids 8–11.
     */
    public static String getButtonName(int id) {
        if (id < 0 || id >= BUTTON_NAMES.length) {
            return null;
        }
        return BUTTON_NAMES[id];
    }

    /**
     * Builds a default DisplayState for a screen of width × height pixels; portrait picks the
     * first set of proportions. On TV, sizes come from 60% of the screen while positions still use
     * the full size. Every rectangle is marked shown and all four face-button flags are set, so a
     * fresh layout shows every control.
     */
    public static DisplayState createLayout(Context context, int width, int height, boolean portrait) {
        float sizeHeight;
        float sizeWidth;
        DisplayState displayState = new DisplayState();
        if (ControllerUtil.isTv(context)) {
            sizeWidth = width * 0.6f;
            sizeHeight = height * 0.6f;
        } else {
            sizeWidth = width;
            sizeHeight = height;
        }
        displayState.faceButtons.shown = true;
        displayState.dpad.shown = true;
        displayState.lButton.shown = true;
        displayState.rButton.shown = true;
        displayState.selectButton.shown = true;
        displayState.startButton.shown = true;
        displayState.extra1.shown = true;
        displayState.extra2.shown = true;
        displayState.extra3.shown = true;
        displayState.showA = true;
        displayState.showB = true;
        displayState.showX = true;
        displayState.showY = true;
        if (portrait) {
            // Example with portrait, width = 1920 and no TV: margin = 96, faceSize = 230.4,
            // faceSizeInt = 230 and faceOffset = 57 + 230 + 96 = 383. faceButtons then starts 383 px from
            // the right and bottom edges and is (230.4 / 80) × 240 = 691 px wide.
            int margin = (int) (width * 0.05f);
            float faceSize = 0.12f * sizeWidth;
            int faceSizeInt = (int) faceSize;
            int faceOffset = (faceSizeInt / 4) + faceSizeInt + margin;
            int startSelectWidth = (int) (sizeWidth * 0.15f);
            // faceButtons is not drawn as is. loadSkin takes a third of its width as the size of each
            // face button and places the buttons around its top-left corner.
            displayState.faceButtons.width = (int) ((faceSize / 80.0f) * 240.0f);
            displayState.faceButtons.height = (int) ((faceSize / 80.0f) * 240.0f);
            displayState.dpad.width = (int) (sizeWidth * 0.33f);
            displayState.dpad.height = (int) (sizeWidth * 0.33f);
            displayState.rButton.width = (int) (0.25f * sizeWidth);
            displayState.lButton.width = (int) (0.25f * sizeWidth);
            displayState.rButton.height = (int) ((0.25f * sizeWidth) * 0.33f);
            displayState.lButton.height = (int) ((0.25f * sizeWidth) * 0.33f);
            displayState.faceButtons.left = width - faceOffset;
            displayState.faceButtons.top = height - faceOffset;
            displayState.dpad.left = margin;
            displayState.dpad.top = height - (displayState.dpad.height + margin);
            displayState.lButton.left = (int) (0.025f * width);
            displayState.lButton.top = (height / 2) - (displayState.rButton.height / 1);
            displayState.rButton.left = width - (displayState.rButton.width + displayState.lButton.left);
            displayState.rButton.top = displayState.lButton.top;
            displayState.selectButton.width = startSelectWidth;
            displayState.startButton.width = startSelectWidth;
            displayState.startButton.height = (int) (startSelectWidth * 0.52d);
            displayState.selectButton.height = (int) (startSelectWidth * 0.52d);
            // Start and select sit side by side around the horizontal centre, each a tenth of its
            // width away from it. Their tops are one and a half heights above the vertical middle.
            displayState.selectButton.left = (int) (displayState.selectButton.width * 0.1f) + (width / 2);
            displayState.startButton.left = (width / 2) - ((int) (startSelectWidth * 1.1f));
            displayState.selectButton.top = (height / 2) - (((displayState.selectButton.height / 1) * 3) / 2);
            displayState.startButton.top = displayState.selectButton.top;
            // The three extra buttons share one size, four fifths of faceSizeInt. They sit in a row
            // centred horizontally, one third of their size below the top edge, with centres 1.5
            // sizes apart.
            int extraSize = (faceSizeInt * 4) / 5;
            displayState.extra1.height = extraSize;
            displayState.extra1.width = extraSize;
            displayState.extra2.height = extraSize;
            displayState.extra2.width = extraSize;
            displayState.extra3.height = extraSize;
            displayState.extra3.width = extraSize;
            int extraTop = extraSize / 3;
            displayState.extra3.top = extraTop;
            displayState.extra2.top = extraTop;
            displayState.extra1.top = extraTop;
            int middleLeft = (width - extraSize) / 2;
            int extraStep = (extraSize * 3) / 2;
            displayState.extra1.left = middleLeft - extraStep;
            displayState.extra2.left = middleLeft;
            displayState.extra3.left = middleLeft + extraStep;
        } else {
            // Landscape sizes follow the height instead of the width. Example with 1920 × 1080 and
            // no TV: margin 75, faceSize 162 and faceOffset 40 + 162 + 75 = 277. faceButtons
            // starts at (1643, 803) and is 486 wide, and the d-pad is 432 square at (75, 573).
            int margin = (int) (0.07f * sizeHeight);
            float faceSize = 0.15f * sizeHeight;
            int faceSizeInt = (int) faceSize;
            int faceOffset = (faceSizeInt / 4) + faceSizeInt + margin;
            int startSelectWidth = (int) (sizeWidth * 0.1f);
            displayState.faceButtons.width = (int) ((faceSize / 80.0f) * 240.0f);
            displayState.faceButtons.height = (int) ((faceSize / 80.0f) * 240.0f);
            displayState.dpad.width = (int) (sizeHeight * 0.4f);
            displayState.dpad.height = (int) (sizeHeight * 0.4f);
            displayState.rButton.width = (int) (sizeWidth * 0.15f);
            displayState.lButton.width = (int) (0.15f * sizeWidth);
            displayState.rButton.height = (int) ((0.15f * sizeWidth) * 0.33f);
            displayState.lButton.height = (int) ((0.15f * sizeWidth) * 0.33f);
            displayState.faceButtons.left = width - faceOffset;
            displayState.faceButtons.top = height - faceOffset;
            displayState.dpad.left = margin;
            displayState.dpad.top = height - (displayState.dpad.height + margin);
            // Shoulder buttons sit 5% of the height in from the top corners, and rButton mirrors
            // lButton's left margin. Example: 1920 × 1080 gives lButton 288 × 95 at (54, 54), and
            // rButton at left 1920 - 342 = 1578.
            displayState.lButton.left = (int) (0.05f * height);
            displayState.lButton.top = (int) (0.05f * height);
            displayState.rButton.left = width - (displayState.rButton.width + displayState.lButton.left);
            displayState.rButton.top = displayState.lButton.top;
            displayState.selectButton.width = startSelectWidth;
            displayState.startButton.width = startSelectWidth;
            displayState.startButton.height = (int) (startSelectWidth * 0.52d);
            displayState.selectButton.height = (int) (startSelectWidth * 0.52d);
            // Start and select straddle the horizontal centre, 8 px plus a button width either
            // side of a centred slot. Their tops sit half a width above the bottom edge. Example:
            // width 1920 gives buttons 192 wide with lefts 1064 and 664, and top 1080 - 96 = 984.
            displayState.selectButton.top = height - (startSelectWidth / 2);
            displayState.startButton.top = height - (startSelectWidth / 2);
            displayState.selectButton.left = ((width - startSelectWidth) / 2) + (8 + startSelectWidth);
            displayState.startButton.left = ((width - startSelectWidth) / 2) - (8 + startSelectWidth);
            int extraSize = (faceSizeInt * 4) / 5;
            displayState.extra1.height = extraSize;
            displayState.extra1.width = extraSize;
            displayState.extra2.height = extraSize;
            displayState.extra2.width = extraSize;
            displayState.extra3.height = extraSize;
            displayState.extra3.width = extraSize;
            int extraTop = extraSize / 3;
            displayState.extra3.top = extraTop;
            displayState.extra2.top = extraTop;
            displayState.extra1.top = extraTop;
            int middleLeft = (width - extraSize) / 2;
            int extraStep = (extraSize * 3) / 2;
            displayState.extra1.left = middleLeft - extraStep;
            displayState.extra2.left = middleLeft;
            displayState.extra3.left = middleLeft + extraStep;
        }
        return displayState;
    }

    /**
     * Lists skin archives in the virtual_controller folder under the system path as names without
     * extension. For example, a cache key mySkin.zip gives mySkin, and loadSkin rebuilds the path
     * by adding .zip to virtualPadSkinFolder. Entries that fail canWrite or lack a .zip ending
     * (checked case-insensitively) are skipped. An empty result returns null rather than an empty
     * array.
     */
    public static String[] listSkinNames(Context context) {
        VirtualPath skinDir = GamePaths.getSystemPath().child("virtual_controller");
        ArrayList names = new ArrayList();
        Iterator<VirtualPath> it = java.util.Arrays.asList(skinDir.list(context)).iterator();
        while (it.hasNext()) {
            VirtualPath entry = it.next();
            if (entry.canWrite(context)) {
                String cacheKey = entry.getCacheKey(context);
                if (cacheKey.toLowerCase().endsWith(".zip")) {
                    names.add(cacheKey.substring(0, cacheKey.lastIndexOf(".")));
                }
            }
        }
        if (names.size() <= 0) {
            return null;
        }
        String[] nameArray = new String[names.size()];
        names.toArray(nameArray);
        return nameArray;
    }

    // Tracks the touch screen area; the position is packed as x << 16 | y.
    private boolean updateTouch(TouchEvent touchEvent) {
        // Returns whether the flags or the point changed, so onTouch reports only on a change. The
        // touch screen is owned by touchArea.pointerId, and a second pointer becomes
        // pendingPointer.
        int oldFlags = this.touchFlags;
        int oldPosition = this.touchPosition;
        int action = touchEvent.action;
        // As the branches treat them, action 0 is a press, 1 a move, 2 a lift and 3 a cancel.
        if (action != 0) {
            if (action == 1 && this.touchArea.area.contains(touchEvent.x, touchEvent.y)) {
                if (this.touchArea.pointerId == touchEvent.pointerId || this.touchArea.pointerId == -1) {
                    this.touchArea.pointerId = touchEvent.pointerId;
                    this.touchFlags = Integer.MIN_VALUE | this.touchFlags;
                    // Example: an area at (100, 50) of 512 × 384 that is not turned gives scale
                    // 0.5. A touch at (300, 250) becomes (100, 100), packed as 100 << 16 | 100 =
                    // 6553700.
                    int x = (int) ((touchEvent.x - this.originX) * this.scaleX);
                    int y = (int) ((touchEvent.y - this.originY) * this.scaleY);
                    this.touchPosition = (x << 16) | y;
                } else {
                    // A second pointer inside the area reports the midpoint of both.
                    this.pendingPointer = touchEvent.pointerId;
                    this.touchFlags = Integer.MIN_VALUE | this.touchFlags;
                    int x = (int) ((touchEvent.x - this.originX) * this.scaleX);
                    int y = (int) ((touchEvent.y - this.originY) * this.scaleY);
                    int storedPosition = this.touchPosition;
                    // The unsigned shift reads x back without the sign bit, and y is the low 16
                    // bits. Example: stored (100, 100) and new (200, 60) give (150, 80).
                    int midX = (x + (storedPosition >>> 16)) / 2;
                    int midY = (y + (storedPosition & 65535)) / 2;
                    this.touchPosition = (midX << 16) | midY;
                }
            } else if (action == 1 || action == 2) {
                if (this.touchArea.pointerId == touchEvent.pointerId) {
                    if (this.pendingPointer == -1) {
                        this.touchArea.pointerId = -1;
                        this.touchFlags &= Integer.MAX_VALUE;
                        this.touchPosition = 0;
                    } else {
                        this.touchArea.pointerId = this.pendingPointer;
                        this.pendingPointer = -1;
                    }
                } else if (this.pendingPointer == touchEvent.pointerId) {
                    this.pendingPointer = -1;
                }
            } else if (action == 3 && this.touchArea.pointerId != -1) {
                this.touchArea.pointerId = -1;
                this.touchFlags = oldFlags & Integer.MAX_VALUE;
                this.touchPosition = 0;
                this.pendingPointer = -1;
            }
        } else {
            // A press outside the area returns false at once, leaving the state untouched.
            if (!this.touchArea.area.contains(touchEvent.x, touchEvent.y)) {
                return false;
            }
            if (this.touchArea.pointerId == -1) {
                this.touchArea.pointerId = touchEvent.pointerId;
                this.touchFlags = Integer.MIN_VALUE | this.touchFlags;
                int x = (int) ((touchEvent.x - this.originX) * this.scaleX);
                int y = (int) ((touchEvent.y - this.originY) * this.scaleY);
                this.touchPosition = (x << 16) | y;
            } else {
                this.pendingPointer = touchEvent.pointerId;
                this.touchFlags = Integer.MIN_VALUE | this.touchFlags;
                int x = (int) ((touchEvent.x - this.originX) * this.scaleX);
                int y = (int) ((touchEvent.y - this.originY) * this.scaleY);
                int storedPosition = this.touchPosition;
                int midX = (x + (storedPosition >>> 16)) / 2;
                int midY = (y + (storedPosition & 65535)) / 2;
                this.touchPosition = (midX << 16) | midY;
            }
        }
        return oldFlags != this.touchFlags || oldPosition != this.touchPosition;
    }

    /**
     * Runs the action EmulatorSettings.extraFuncs assigns to extra slot 0–2, which onTouch maps to
     * on-screen buttons 8, 9 and 11. On press, only action 7 does anything: it starts the native
     * white-noise feed. Every other action, including stopping that feed, runs on release.
     * Out-of-range slots and action 0 do nothing.
     */
    private void triggerButtonAction(int slot, boolean pressed) {
        if (slot < 0 || slot >= 3) {
            return;
        }
        int action = EmulatorSettings.extraFuncs[slot];
        if (action != 0) {
            if (pressed) {
                if (action != 7) {
                    return;
                }
                DraSticJNI.setWhitenoiseFeed(true);
                return;
            }
            switch (action) {
                case 1:
                    // Toggles vsync and pushes the rebuilt config flags to the native side at
                    // once.
                    EmulatorSettings.vsync = !EmulatorSettings.vsync;
                    DraSticJNI.applyConfig(EmulatorSettings.buildConfigFlags());
                    return;
                case 2:
                    this.listener.quickSave();
                    return;
                case 3:
                    this.listener.quickLoad();
                    return;
                case 4:
                    this.listener.screenSwap();
                    return;
                case 5:
                    this.listener.halfScreenSwap();
                    return;
                case 6:
                    this.listener.toggleAutoFire();
                    return;
                case 7:
                    DraSticJNI.setWhitenoiseFeed(false);
                    return;
                case 8:
                    this.listener.toggleMenu();
                    return;
                case 9:
                    // Arms the auto-fire toggle: the next face or shoulder button pressed is
                    // flipped in autoFireMask by onTouch or setButtonPressed.
                    this.autoFireToggleArmed = true;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Gives face button index 0–3 a circular hit area in both layouts, plus bit 1 << index in
     * pressedMask and the stateMask it reports. The centre is taken width/2 right of left and
     * width/2 below top, then moved by the offset table. Only the width is used, so a non-square
     * rectangle still gets its centre width/2 below its top.
     */
    private void placeFaceButton(int index, int stateMask) {
        Rect2 primaryRect = this.primaryLayouts[index];
        float[] primaryOffset = PRIMARY_OFFSETS[index];
        // primaryHalfWidth is half the button width. The hit radius is half the width scaled by
        // buttonModifier. Example: width 90, modifier 1.2 and offset {0, -0.5} give centre (left +
        // 45, top + 45 - 22) and radius 54.
        int primaryHalfWidth = primaryRect.width / 2;
        int primaryRadius = (int) (primaryRect.width * 0.5f * EmulatorSettings.buttonModifier);
        int primaryShiftX = (int) (primaryHalfWidth * primaryOffset[0]);
        int primaryMiddleY = primaryRect.top + primaryHalfWidth;
        int primaryShiftY = (int) (primaryHalfWidth * primaryOffset[1]);
        this.primaryButtons[index].pressMask = 1 << index;
        this.primaryButtons[index].stateMask = stateMask;
        this.primaryButtons[index].area = new Circle(primaryRect.left + primaryHalfWidth + primaryShiftX, primaryMiddleY + primaryShiftY, primaryRadius);
        Rect2 secondaryRect = this.secondaryLayouts[index];
        float[] secondaryOffset = SECONDARY_OFFSETS[index];
        int secondaryHalfWidth = secondaryRect.width / 2;
        int secondaryRadius = (int) (secondaryRect.width * 0.5f * EmulatorSettings.buttonModifier);
        int secondaryShiftX = (int) (secondaryHalfWidth * secondaryOffset[0]);
        int secondaryMiddleY = secondaryRect.top + secondaryHalfWidth;
        int secondaryShiftY = (int) (secondaryHalfWidth * secondaryOffset[1]);
        this.secondaryButtons[index].pressMask = 1 << index;
        this.secondaryButtons[index].stateMask = stateMask;
        this.secondaryButtons[index].area = new Circle(secondaryRect.left + secondaryHalfWidth + secondaryShiftX, secondaryMiddleY + secondaryShiftY, secondaryRadius);
    }

    /**
     * Rectangular hit area that matches the drawn rectangle horizontally and extends one full
     * height above and below.
     */
    private void setButtonRect(int index, int stateMask) {
        setScaledButtonRect(index, stateMask, 1.0f);
    }

    /**
     * The hit rectangle keeps the drawn width but extends heightFactor × height above and below.
     * With heightFactor = 1 and height 40 it covers top - 40 to top + 80, three times the drawn
     * height. The menu button uses 0.1.
     */
    private void setScaledButtonRect(int index, int stateMask, float heightFactor) {
        this.primaryButtons[index].area = new RectArea(this.primaryLayouts[index].left, this.primaryLayouts[index].top - ((int) (this.primaryLayouts[index].height * heightFactor)), this.primaryLayouts[index].left + this.primaryLayouts[index].width, this.primaryLayouts[index].top + this.primaryLayouts[index].height + ((int) (this.primaryLayouts[index].height * heightFactor)));
        this.primaryButtons[index].pressMask = 1 << index;
        this.primaryButtons[index].stateMask = stateMask;
        this.secondaryButtons[index].area = new RectArea(this.secondaryLayouts[index].left, this.secondaryLayouts[index].top - ((int) (this.secondaryLayouts[index].height * heightFactor)), this.secondaryLayouts[index].left + this.secondaryLayouts[index].width, this.secondaryLayouts[index].top + this.secondaryLayouts[index].height + ((int) (this.secondaryLayouts[index].height * heightFactor)));
        this.secondaryButtons[index].pressMask = 1 << index;
        this.secondaryButtons[index].stateMask = stateMask;
    }

    /**
     * Rebuilds hit areas and visibility in both layouts from the current rectangles and settings;
     * loadSkin calls it after filling the layouts. d-pad ids 12–15 get pressMask bits 4096–32768
     * and stateMasks 1, 8, 2 and 4 for up, right, down and left.
     */
    private void layoutButtons(DisplayState displayState) {
        ButtonState[] primary = this.primaryButtons;
        ButtonState[] secondary = this.secondaryButtons;
        primary[12].pressMask = 4096;
        primary[13].pressMask = 8192;
        primary[14].pressMask = 16384;
        primary[15].pressMask = 32768;
        secondary[12].pressMask = 4096;
        secondary[13].pressMask = 8192;
        secondary[14].pressMask = 16384;
        secondary[15].pressMask = 32768;
        primary[12].stateMask = 1;
        primary[13].stateMask = 8;
        primary[14].stateMask = 2;
        primary[15].stateMask = 4;
        secondary[12].stateMask = 1;
        secondary[13].stateMask = 8;
        secondary[14].stateMask = 2;
        secondary[15].stateMask = 4;
        Rect2 primaryDpad = this.primaryLayouts[12];
        int centerX = primaryDpad.left + (primaryDpad.width / 2);
        int centerY = primaryDpad.top + (primaryDpad.height / 2);
        // third is one third of the d-pad width. The inner gap innerGap = third/2 leaves a dead
        // square at the centre, and the outer reach outerReach grows with dpadModifier. Example:
        // width 300 and modifier 1 give third = 100, radius = 150, outerReach = 150 and innerGap =
        // 50, so "up" spans centre y - 150 to centre y - 50.
        float third = primaryDpad.width / 3.0f;
        float scaledThird = EmulatorSettings.dpadModifier * third;
        // Example with modifier 1.5 and width 300: third 100, radius (300 + 50) / 2 = 175,
        // outerReach 50 + 150 = 200 and innerGap 50.
        int radius = (int) (((third * 3.0f) + ((EmulatorSettings.dpadModifier - 1.0f) * third)) * 0.5f);
        float halfThird = third * 0.5f;
        int outerReach = (int) (halfThird + scaledThird);
        int innerGap = (int) halfThird;
        if (EmulatorSettings.noDiagonals) {
            // With no diagonals each direction is a strip 1.1 × third wide, so strips do not
            // overlap. The other mode uses strips 2 × radius wide, with the centre and radius passed
            // to ClippedRectArea.
            int halfStrip = (int) (third * 0.55f);
            primary[12].area = new RectArea(centerX - halfStrip, centerY - outerReach, centerX + halfStrip, centerY - innerGap);
            primary[13].area = new RectArea(centerX + innerGap, centerY - halfStrip, centerX + outerReach, centerY + halfStrip);
            primary[14].area = new RectArea(centerX - halfStrip, centerY + innerGap, centerX + halfStrip, centerY + outerReach);
            primary[15].area = new RectArea(centerX - outerReach, centerY - halfStrip, centerX - innerGap, centerY + halfStrip);
        } else {
            // With width 300, the up and right rectangles both cover x from centre + 50 to + 150
            // and y from centre - 150 to - 50. A touch that both areas contain sets two bits,
            // which updateDpadDirection shows as a diagonal.
            primary[12].area = new ClippedRectArea(centerX - radius, centerY - outerReach, centerX + radius, centerY - innerGap, centerX, centerY, radius);
            primary[13].area = new ClippedRectArea(centerX + innerGap, centerY - radius, centerX + outerReach, centerY + radius, centerX, centerY, radius);
            primary[14].area = new ClippedRectArea(centerX - radius, centerY + innerGap, centerX + radius, centerY + outerReach, centerX, centerY, radius);
            primary[15].area = new ClippedRectArea(centerX - outerReach, centerY - radius, centerX - innerGap, centerY + radius, centerX, centerY, radius);
        }
        // centerCircle is built from the primary layout; onTouch uses it whichever layout is
        // active.
        this.centerCircle = new Circle(centerX, centerY, radius);
        Rect2 secondaryDpad = this.secondaryLayouts[12];
        int secondaryCenterX = secondaryDpad.left + (secondaryDpad.width / 2);
        int secondaryCenterY = (secondaryDpad.height / 2) + secondaryDpad.top;
        float secondaryThird = secondaryDpad.width / 3.0f;
        float secondaryScaledThird = EmulatorSettings.dpadModifier * secondaryThird;
        int secondaryRadius = (int) (((secondaryThird * 3.0f) + ((EmulatorSettings.dpadModifier - 1.0f) * secondaryThird)) * 0.5f);
        float secondaryHalfThird = secondaryThird * 0.5f;
        int secondaryOuterReach = (int) (secondaryScaledThird + secondaryHalfThird);
        int secondaryInnerGap = (int) secondaryHalfThird;
        if (EmulatorSettings.noDiagonals) {
            int secondaryHalfStrip = (int) (0.55f * secondaryThird);
            secondary[12].area = new RectArea(secondaryCenterX - secondaryHalfStrip, secondaryCenterY - secondaryOuterReach, secondaryCenterX + secondaryHalfStrip, secondaryCenterY - secondaryInnerGap);
            secondary[13].area = new RectArea(secondaryCenterX + secondaryInnerGap, secondaryCenterY - secondaryHalfStrip, secondaryCenterX + secondaryOuterReach, secondaryHalfStrip + secondaryCenterY);
            secondary[14].area = new RectArea(secondaryCenterX - secondaryHalfStrip, secondaryCenterY + secondaryInnerGap, secondaryCenterX + secondaryHalfStrip, secondaryCenterY + secondaryOuterReach);
            secondary[15].area = new RectArea(secondaryCenterX - secondaryOuterReach, secondaryCenterY - secondaryHalfStrip, secondaryCenterX - secondaryInnerGap, secondaryCenterY + secondaryHalfStrip);
        } else {
            secondary[12].area = new ClippedRectArea(secondaryCenterX - secondaryRadius, secondaryCenterY - secondaryOuterReach, secondaryCenterX + secondaryRadius, secondaryCenterY - secondaryInnerGap, secondaryCenterX, secondaryCenterY, secondaryRadius);
            secondary[13].area = new ClippedRectArea(secondaryCenterX + secondaryInnerGap, secondaryCenterY - secondaryRadius, secondaryCenterX + secondaryOuterReach, secondaryCenterY + secondaryRadius, secondaryCenterX, secondaryCenterY, secondaryRadius);
            secondary[14].area = new ClippedRectArea(secondaryCenterX - secondaryRadius, secondaryCenterY + secondaryInnerGap, secondaryCenterX + secondaryRadius, secondaryCenterY + secondaryOuterReach, secondaryCenterX, secondaryCenterY, secondaryRadius);
            secondary[15].area = new ClippedRectArea(secondaryCenterX - secondaryOuterReach, secondaryCenterY - secondaryRadius, secondaryCenterX - secondaryInnerGap, secondaryCenterY + secondaryRadius, secondaryCenterX, secondaryCenterY, secondaryRadius);
        }
        // Face buttons are 0 X (64), 1 Y (128), 2 B (32) and 3 A (16). R (4), L (5), Start (6) and
        // Select (7) use rectangles. The extra slots 8, 9 and 11 and the menu button 10 get
        // stateMask 0, so onTouch treats them as actions.
        placeFaceButton(0, 64);
        placeFaceButton(1, 128);
        placeFaceButton(2, 32);
        placeFaceButton(3, 16);
        setButtonRect(4, 512);
        setButtonRect(5, 256);
        setButtonRect(6, 1024);
        setButtonRect(7, 2048);
        setButtonRect(8, 0);
        setButtonRect(9, 0);
        setButtonRect(11, 0);
        setScaledButtonRect(10, 0, 0.1f);
        // With a mapped controller, buttons that have a key assigned are hidden.
        boolean hideMapped = EmulatorSettings.disableMapped && (ControllerUtil.hasGamepad() || EmulatorSettings.isControllerMapped());
        // keyMap is indexed by the same ids 0–15, and -1 means no key assigned, which keeps the
        // button shown. blocked is cleared here; the reset that follows in loadSkin reapplies it
        // through setMode.
        for (int i = 0; i < this.activeButtons.length; i++) {
            boolean shown = !hideMapped || EmulatorSettings.keyMap[i] == -1;
            secondary[i].visible = shown;
            primary[i].visible = shown;
            secondary[i].blocked = false;
            primary[i].blocked = false;
        }
        if (!EmulatorSettings.showMore) {
            secondary[6].visible = false;
            primary[6].visible = false;
            secondary[7].visible = false;
            primary[7].visible = false;
        }
        // Menu and extra visibility is overwritten here regardless of keyMap. menuButtonPos 4
        // hides the menu button, and an extra slot shows only when it has an action.
        primary[10].visible = EmulatorSettings.menuButtonPos != 4;
        secondary[10].visible = EmulatorSettings.menuButtonPos != 4;
        boolean slot0Assigned = EmulatorSettings.extraFuncs[0] != 0;
        secondary[8].visible = slot0Assigned;
        primary[8].visible = slot0Assigned;
        boolean slot1Assigned = EmulatorSettings.extraFuncs[1] != 0;
        secondary[9].visible = slot1Assigned;
        primary[9].visible = slot1Assigned;
        boolean slot2Assigned = EmulatorSettings.extraFuncs[2] != 0;
        secondary[11].visible = slot2Assigned;
        primary[11].visible = slot2Assigned;
        if (hideMapped) {
            if (EmulatorSettings.keyMap[20] != -1) {
                secondary[10].visible = false;
                primary[10].visible = false;
            }
            // With analog triggers on, L and R are hidden when a trigger axis or trigger buttons
            // are mapped.
            if (EmulatorSettings.analogTriggers && (EmulatorSettings.triggerAxis >= 0 || EmulatorSettings.triggerButtonsMapped)) {
                secondary[5].visible = false;
                primary[5].visible = false;
                secondary[4].visible = false;
                primary[4].visible = false;
            }
        }
        // The d-pad stays shown unless a controller covers all four directions, and only while
        // dpad is shown. The result also sets dpadVisible, which draw and onTouch read.
        if ((!hideMapped || EmulatorSettings.keyMap[12] == -1 || EmulatorSettings.keyMap[14] == -1 || EmulatorSettings.keyMap[15] == -1 || EmulatorSettings.keyMap[13] == -1) && displayState.dpad.shown) {
            this.dpadVisible = true;
            primary[12].visible = true;
            primary[14].visible = true;
            primary[15].visible = true;
            primary[13].visible = true;
            secondary[12].visible = true;
            secondary[14].visible = true;
            secondary[15].visible = true;
            secondary[13].visible = true;
        } else {
            this.dpadVisible = false;
            primary[12].visible = false;
            primary[14].visible = false;
            primary[15].visible = false;
            primary[13].visible = false;
            secondary[12].visible = false;
            secondary[14].visible = false;
            secondary[15].visible = false;
            secondary[13].visible = false;
        }
        // The DisplayState flags come last and can only hide. showA, showB, showX and showY map to
        // ids 3, 2, 0 and 1.
        if (!displayState.faceButtons.shown) {
            primary[1].visible = false;
            primary[0].visible = false;
            primary[2].visible = false;
            primary[3].visible = false;
            secondary[1].visible = false;
            secondary[0].visible = false;
            secondary[2].visible = false;
            secondary[3].visible = false;
        }
        if (!displayState.lButton.shown) {
            secondary[5].visible = false;
            primary[5].visible = false;
        }
        if (!displayState.rButton.shown) {
            secondary[4].visible = false;
            primary[4].visible = false;
        }
        if (!displayState.selectButton.shown) {
            secondary[7].visible = false;
            primary[7].visible = false;
        }
        if (!displayState.startButton.shown) {
            secondary[6].visible = false;
            primary[6].visible = false;
        }
        if (!displayState.extra1.shown) {
            secondary[8].visible = false;
            primary[8].visible = false;
        }
        if (!displayState.extra2.shown) {
            secondary[9].visible = false;
            primary[9].visible = false;
        }
        if (!displayState.extra3.shown) {
            secondary[11].visible = false;
            primary[11].visible = false;
        }
        if (!displayState.showA) {
            secondary[3].visible = false;
            primary[3].visible = false;
        }
        if (!displayState.showB) {
            secondary[2].visible = false;
            primary[2].visible = false;
        }
        if (!displayState.showX) {
            secondary[0].visible = false;
            primary[0].visible = false;
        }
        if (!displayState.showY) {
            secondary[1].visible = false;
            primary[1].visible = false;
        }
    }

    /**
     * Turns trigger axis values into the L and R bits with a 0.5 threshold: above 0.5 presses, 0.5
     * or below releases. Example: left 0.7 with L up sets 256, and a later 0.5 clears it. A
     * trigger held through setButtonPressed is skipped, and the listener hears only when
     * buttonState changed.
     */
    public void updateTriggersFromAxes(float left, float right) {
        int previousState = this.buttonState;
        if (!this.lTriggerHeld) {
            if ((BUTTON_MASKS[5] & previousState) != 0) {
                if (left <= 0.5f) {
                    this.buttonState = previousState & ~BUTTON_MASKS[5];
                }
            } else if (left > 0.5f) {
                this.buttonState = previousState | BUTTON_MASKS[5];
            }
        }
        if (!this.rTriggerHeld) {
            if ((BUTTON_MASKS[4] & this.buttonState) != 0) {
                if (right <= 0.5f) {
                    this.buttonState &= ~BUTTON_MASKS[4];
                }
            } else if (right > 0.5f) {
                this.buttonState |= BUTTON_MASKS[4];
            }
        }
        if (previousState != this.buttonState) {
            this.listener.onButtonsChanged(this.buttonState | this.touchFlags, this.touchPosition);
        }
    }

    /**
     * Replaces the auto-fire bits directly. Unlike the toggles in onTouch and setButtonPressed, it
     * does not call listener.setAutoFireMask.
     */
    public void setAutoFireMask(int mask) {
        this.autoFireMask = mask;
    }

    public void setButtonPressed(int id, boolean pressed) {
        // Ids 0–15 update pressedMask (1 << id) and buttonState (BUTTON_MASKS[id]) together. Ids
        // 16–28 are actions, and ids outside 0–28 are ignored.
        if (id < 0 || id >= 16) {
            if (id < 16 || id >= 29) {
                return;
            }
            if (pressed) {
                // Ids 16–20, 25 and 26 act at once and return without a report. Ids 21–24 press
                // two d-pad directions as a diagonal, and 28 holds the pointer; these fall through
                // to the report below.
                switch (id) {
                    case 16:
                        this.listener.screenSwap();
                        return;
                    case 17:
                        this.listener.fastForward(true);
                        return;
                    case 18:
                        this.listener.quickSave();
                        return;
                    case 19:
                        this.listener.quickLoad();
                        return;
                    case 20:
                        this.listener.openMenu();
                        return;
                    case 21:
                        // 36864 is bits 12 and 15, the pressed flags of up and left, so the drawn
                        // d-pad can show the diagonal. buttonState gets their reported masks 1 |
                        // 4.
                        this.pressedMask |= 36864;
                        this.buttonState |= BUTTON_MASKS[12] | BUTTON_MASKS[15];
                        break;
                    case 22:
                        this.pressedMask |= 12288;
                        this.buttonState |= BUTTON_MASKS[12] | BUTTON_MASKS[13];
                        break;
                    case 23:
                        this.pressedMask |= 49152;
                        this.buttonState |= BUTTON_MASKS[14] | BUTTON_MASKS[15];
                        break;
                    case 24:
                        this.pressedMask |= 24576;
                        this.buttonState |= BUTTON_MASKS[14] | BUTTON_MASKS[13];
                        break;
                    case 25:
                        this.listener.halfScreenSwap();
                        return;
                    case 26:
                        DraSticJNI.setWhitenoiseFeed(true);
                        return;
                    case 27:
                    default:
                        return;
                    case 28:
                        // Bit 31 of buttonState marks Pointer Down. idleTimer 180 keeps the mode-2
                        // cursor fully shown until updateStick counts it down.
                        this.buttonState |= Integer.MIN_VALUE;
                        this.idleTimer = 180;
                        break;
                }
                this.listener.onButtonsChanged(this.buttonState | this.touchFlags, this.touchPosition);
                return;
            }
            // On release, 17 stops fast forward, 26 stops the noise feed and 27 arms the auto-fire
            // toggle. Ids 21–24 and 28 clear their bits and report. -36865 is ~36864, and the
            // other negative constants are the complements of the diagonals above.
            switch (id) {
                case 17:
                    this.listener.fastForward(false);
                    return;
                case 18:
                case 19:
                case 20:
                default:
                    return;
                case 21:
                    this.pressedMask &= -36865;
                    this.buttonState &= ~(BUTTON_MASKS[15] | BUTTON_MASKS[12]);
                    break;
                case 22:
                    this.pressedMask &= -12289;
                    this.buttonState &= ~(BUTTON_MASKS[13] | BUTTON_MASKS[12]);
                    break;
                case 23:
                    this.pressedMask &= -49153;
                    this.buttonState &= ~(BUTTON_MASKS[15] | BUTTON_MASKS[14]);
                    break;
                case 24:
                    this.pressedMask &= -24577;
                    this.buttonState &= ~(BUTTON_MASKS[13] | BUTTON_MASKS[14]);
                    break;
                case 26:
                    DraSticJNI.setWhitenoiseFeed(false);
                    return;
                case 27:
                    this.autoFireToggleArmed = true;
                    return;
                case 28:
                    // Clearing bit 31 and the velocity stops the mode-2 cursor where it is.
                    this.buttonState &= Integer.MAX_VALUE;
                    this.stickVelX = 0.0f;
                    this.stickVelY = 0.0f;
                    break;
            }
            this.listener.onButtonsChanged(this.buttonState | this.touchFlags, this.touchPosition);
            return;
        }
        int previousState = this.buttonState;
        if (pressed) {
            this.pressedMask |= 1 << id;
            this.buttonState |= BUTTON_MASKS[id];
            // Only bits newly set by this press that fall within 1008 are toggled. Example: with
            // nothing held, pressing A (id 3) sets 16, so 16 flips in autoFireMask. Pressing Start
            // sets 1024, outside 1008, so nothing flips, but the armed flag is still used up.
            if (this.autoFireToggleArmed) {
                this.autoFireMask = this.autoFireMask ^ ((this.buttonState & ~previousState) & 1008);
                this.listener.setAutoFireMask(this.autoFireMask);
                this.autoFireToggleArmed = false;
            }
        } else {
            this.pressedMask &= ~(1 << id);
            this.buttonState &= ~BUTTON_MASKS[id];
        }
        // Marks a digital hold of L or R so the axis handler does not release it.
        if (id == 5) {
            this.lTriggerHeld = pressed;
        }
        if (id == 4) {
            this.rTriggerHeld = pressed;
        }
        this.listener.onButtonsChanged(this.buttonState | this.touchFlags, this.touchPosition);
    }

    /**
     * With true, opens the menu and clears bit 1024, the menu button's pressed image, without a
     * report. With false, frees the touch screen and the pending pointer and reports with point 0.
     */
    public void openMenuOrReleaseTouch(boolean openMenu) {
        if (openMenu) {
            this.listener.openMenu();
            this.pressedMask &= -1025;
            return;
        }
        this.touchArea.pointerId = -1;
        this.touchFlags &= Integer.MAX_VALUE;
        this.touchPosition = 0;
        this.pendingPointer = -1;
        this.listener.onButtonsChanged(this.buttonState | this.touchFlags, 0);
    }

    /**
     * Only the active set and the vertex offset change; pressedMask and touchFlags keep their
     * bits.
     */
    public synchronized void setSecondaryLayout(boolean secondary) {
        if (secondary) {
            this.vertexOffset = 78;
            this.activeButtons = this.secondaryButtons;
        } else {
            this.vertexOffset = 0;
            this.activeButtons = this.primaryButtons;
        }
    }

    /**
     * Modes 1 and 3 block ids 0–7 and 12–15 in both sets, leaving the extra slots and the menu
     * usable. Modes 2 and 3 free the touch screen's owner and clear bit 31, without a report and
     * without resetting touchPosition.
     */
    public synchronized void setMode(int newMode) {
        this.mode = newMode;
        boolean buttonsBlocked = this.mode == 1 || this.mode == 3;
        for (int id = 0; id < 16; id++) {
            if (id != 10 && id != 8 && id != 9 && id != 11) {
                this.primaryButtons[id].blocked = buttonsBlocked;
                this.secondaryButtons[id].blocked = buttonsBlocked;
            }
        }
        if (this.mode == 2 || this.mode == 3) {
            this.touchArea.pointerId = -1;
            this.touchFlags &= Integer.MAX_VALUE;
        }
    }

    /**
     * Advances the stick-driven touch once per call while analogTouch is set. Mode 2 moves a
     * cursor by its velocity and reports. Mode 0 drags a held touch from the centre and lifts it
     * after the stick centres or the point leaves touchRegion. Mode 1 does nothing here.
     */
    public void updateStick() {
        if (EmulatorSettings.analogTouch) {
            if (EmulatorSettings.analogStickMode == 2) {
                if (this.stickVelX == 0.0f && this.stickVelY == 0.0f) {
                    if (this.idleTimer > 0) {
                        this.idleTimer--;
                        return;
                    }
                    return;
                }
                // Orientations 5 and 6 turn the stick's axes a quarter. Example: orientation 5
                // with velocity (4, 0) adds 4 to stickY, and (0, 4) subtracts 4 from stickX.
                switch (this.orientation) {
                    case 5:
                        this.stickX -= this.stickVelY;
                        this.stickY += this.stickVelX;
                        break;
                    case 6:
                        this.stickX += this.stickVelY;
                        this.stickY -= this.stickVelX;
                        break;
                    default:
                        this.stickX += this.stickVelX;
                        this.stickY += this.stickVelY;
                        break;
                }
                // Clamps to 0–192 down and 0–255 across; for example, stickX 260 becomes 255.
                if (!(this.stickY < 0.0f)) {
                    if (this.stickY > 192.0f) {
                        this.stickY = 192.0f;
                    }
                } else {
                    this.stickY = 0.0f;
                }
                if (!(this.stickX < 0.0f)) {
                    if (this.stickX > 255.0f) {
                        this.stickX = 255.0f;
                    }
                } else {
                    this.stickX = 0.0f;
                }
                this.touchPosition = ((int) this.stickX << 16) | ((int) this.stickY);
                // Any move resets idleTimer to 180, so drawCursor shows the cursor at full alpha
                // until the timer drops under 60.
                this.idleTimer = 180;
                this.listener.onButtonsChanged(this.buttonState | this.touchFlags, this.touchPosition);
                return;
            }
            if (EmulatorSettings.analogStickMode == 0 && this.analogActive) {
                // After the stick centres, setAnalogInput sets idleTimer to 10. The tenth call
                // here then clears bit 31 and the point and ends the drag.
                if (this.idleTimer > 0) {
                    this.idleTimer--;
                    if (this.idleTimer <= 0) {
                        this.touchFlags &= Integer.MAX_VALUE;
                        this.touchPosition = 0;
                        this.analogActive = false;
                        this.listener.onButtonsChanged(this.buttonState | this.touchFlags, 0);
                        return;
                    }
                    return;
                }
                if (this.cooldown > 0) {
                    this.cooldown--;
                    return;
                }
                // Example: full right deflection gives velocity (1.0666667, 0), moving the point
                // about one unit per call from (128, 96).
                this.stickX += this.stickVelX;
                this.stickY += this.stickVelY;
                int x = (int) this.stickX;
                int y = (int) this.stickY;
                if (this.touchRegion.contains(x, y)) {
                    this.touchPosition = (x << 16) | y;
                    this.touchFlags |= Integer.MIN_VALUE;
                } else {
                    // Leaving touchRegion lifts the touch, recentres the point and waits 6 calls.
                    // If the velocity is unchanged, the next step presses again near the centre.
                    this.cooldown = 6;
                    this.stickX = 128.0f;
                    this.stickY = 96.0f;
                    this.touchFlags &= Integer.MAX_VALUE;
                }
                this.listener.onButtonsChanged(this.buttonState | this.touchFlags, this.touchPosition);
            }
        }
    }

    /**
     * Sets the touch screen as drawn, in screen pixels, after loadSkin has set the orientation.
     * Touches inside it become points on the 256 x 192 screen; orientations 5 and 6 draw it turned
     * a quarter, so its width holds the 192 side.
     */
    public void setTouchArea(int left, int top, int width, int height) {
        this.touchArea.area = new RectArea(left, top, left + width, top + height);
        this.originX = left;
        this.originY = top;
        boolean turned = this.orientation == 5 || this.orientation == 6;
        // Example: orientation 5 and a 384 × 512 area give scaleX 192 / 384 = 0.5, scaleY 256 /
        // 512 = 0.5, and inverse scales of 2 and 2.
        this.scaleX = (turned ? 192.0f : 256.0f) / width;
        this.scaleY = (turned ? 256.0f : 192.0f) / height;
        this.inverseScaleX = turned ? height / 256.0f : width / 256.0f;
        this.inverseScaleY = turned ? width / 192.0f : height / 192.0f;
    }

    /**
     * False while setTouchArea has not run.
     */
    public boolean hitsTouchArea(int x, int y) {
        return (this.touchArea == null || this.touchArea.area == null || !this.touchArea.area.contains(x, y)) ? false : true;
    }

    /**
     * Maps screen pixels to a packed touch-screen point, undoing the quarter turn for orientations
     * 5 and 6 and clamping to 0–256 by 0–192. Example: orientation 5 with a 384 × 512 area at (0,
     * 0) and pixel (96, 128) gives y 48 and x 256 - 64 = 192, so 192 << 16 | 48.
     */
    public int toTouchPosition(int x, int y) {
        int touchX;
        int touchY;
        if (this.orientation == 5) {
            touchY = (int) ((x - this.originX) * this.scaleX);
            touchX = 256 - ((int) ((y - this.originY) * this.scaleY));
        } else if (this.orientation == 6) {
            touchY = 192 - ((int) ((x - this.originX) * this.scaleX));
            touchX = (int) ((y - this.originY) * this.scaleY);
        } else {
            touchX = (int) ((x - this.originX) * this.scaleX);
            touchY = (int) ((y - this.originY) * this.scaleY);
        }
        if (touchX < 0) {
            touchX = 0;
        }
        if (touchY < 0) {
            touchY = 0;
        }
        if (touchX > 256) {
            touchX = 256;
        }
        if (touchY > 192) {
            touchY = 192;
        }
        return (touchX << 16) | touchY;
    }

    /**
     * positionOffset and texCoordOffset are the buffer offsets for uploadVertices, width × height
     * is the screen size and newOrientation the orientation. With keepLayout true, layouts and pad
     * textures are left as they are and only the cursor setup and reset run. Needs a current GL
     * context, since it generates textures and writes the bound array buffer.
     */
    public void loadSkin(Context context, int positionOffset, int texCoordOffset, int width, int height, DisplayState displayState, boolean keepLayout, int newOrientation) {
        if (context == null || displayState == null) {
            return;
        }
        this.context = context;
        this.orientation = newOrientation;
        // Layout rectangles, textures, vertices and hit areas are rebuilt only in this branch. The
        // cursor setup and reset below run on every call.
        if (!keepLayout) {
            float baseWidth = width;
            if (ControllerUtil.isTv(context)) {
                baseWidth *= 0.6f;
            }
            Rect2 faceButtons = displayState.faceButtons;
            Rect2 dpad = displayState.dpad;
            Rect2 lButton = displayState.lButton;
            Rect2 rButton = displayState.rButton;
            Rect2 startButton = displayState.startButton;
            Rect2 selectButton = displayState.selectButton;
            Rect2 extra1 = displayState.extra1;
            Rect2 extra2 = displayState.extra2;
            Rect2 extra3 = displayState.extra3;
            // Each face button is a square one third of the width of faceButtons, offset by half a
            // button from its top-left corner. Button 3 sits to the right, 2 below, 0 above and 1 to
            // the left.
            int faceSize = faceButtons.width / 3;
            int halfFace = (int) (faceSize * 0.5f);
            // The menu button's long side is 10% of the base width in the primary layout and 15%
            // in the secondary, and its short side is 0.42 of that. Example: base width 1920 gives
            // 192 × 80 primary and 288 × 120 secondary.
            int menuLength = (int) (0.1f * baseWidth);
            Rect2[] primary = this.primaryLayouts;
            primary[12].height = dpad.height;
            primary[12].width = dpad.width;
            primary[12].left = dpad.left;
            primary[12].top = dpad.top;
            primary[1].width = faceSize;
            primary[0].width = faceSize;
            primary[2].width = faceSize;
            primary[3].width = faceSize;
            primary[1].height = faceSize;
            primary[0].height = faceSize;
            primary[2].height = faceSize;
            primary[3].height = faceSize;
            primary[3].left = faceButtons.left + halfFace;
            // Example with faceButtons at (1643, 803) and width 486: size 162 and half 81. A lands
            // at (1724, 722), B at (1562, 884), X at (1562, 560) and Y at (1400, 722).
            primary[3].top = faceButtons.top - halfFace;
            primary[2].left = faceButtons.left - halfFace;
            primary[2].top = faceButtons.top + halfFace;
            primary[0].left = faceButtons.left - halfFace;
            primary[0].top = faceButtons.top - (halfFace + faceSize);
            primary[1].left = faceButtons.left - (halfFace + faceSize);
            primary[1].top = faceButtons.top - halfFace;
            primary[5].width = lButton.width;
            primary[5].height = lButton.height;
            primary[4].width = rButton.width;
            primary[4].height = rButton.height;
            primary[5].left = lButton.left;
            primary[5].top = lButton.top;
            primary[4].left = rButton.left;
            primary[4].top = rButton.top;
            primary[6].width = startButton.width;
            primary[6].height = startButton.height;
            primary[6].left = startButton.left;
            primary[6].top = startButton.top;
            primary[7].width = selectButton.width;
            primary[7].height = selectButton.height;
            primary[7].left = selectButton.left;
            primary[7].top = selectButton.top;
            Rect2 primaryMenuRect = primary[10];
            switch (EmulatorSettings.menuButtonPos) {
                case 1:
                    primaryMenuRect.width = menuLength;
                    primaryMenuRect.height = (int) (menuLength * 0.42d);
                    primaryMenuRect.top = 1;
                    primaryMenuRect.left = (width - menuLength) / 2;
                    break;
                case 2:
                    primaryMenuRect.width = (int) (menuLength * 0.42d);
                    primaryMenuRect.height = menuLength;
                    primaryMenuRect.top = (height - menuLength) / 2;
                    primaryMenuRect.left = 1;
                    break;
                case 3:
                    primaryMenuRect.width = (int) (menuLength * 0.42d);
                    primaryMenuRect.height = menuLength;
                    primaryMenuRect.top = (height - menuLength) / 2;
                    primaryMenuRect.left = width - primaryMenuRect.width - 1;
                    break;
                default:
                    primaryMenuRect.width = menuLength;
                    primaryMenuRect.height = (int) (menuLength * 0.42d);
                    // The default puts the menu bar centred along the bottom, with its top at
                    // height - height of bar + 1.
                    primaryMenuRect.top = height - primaryMenuRect.height + 1;
                    primaryMenuRect.left = (width - menuLength) / 2;
                    break;
            }
            primary[8].width = extra1.width;
            primary[8].height = extra1.height;
            primary[8].left = extra1.left;
            primary[8].top = extra1.top;
            primary[9].width = extra2.width;
            primary[9].height = extra2.height;
            primary[9].left = extra2.left;
            primary[9].top = extra2.top;
            primary[11].width = extra3.width;
            primary[11].height = extra3.height;
            primary[11].left = extra3.left;
            primary[11].top = extra3.top;
            int secondaryFaceSize = faceButtons.width / 3;
            int secondaryHalfFace = (int) (secondaryFaceSize * 0.5f);
            int secondaryMenuLength = (int) (baseWidth * 0.15f);
            Rect2[] secondary = this.secondaryLayouts;
            secondary[12].height = dpad.height;
            secondary[12].width = dpad.width;
            secondary[12].left = dpad.left;
            secondary[12].top = dpad.top;
            secondary[1].width = secondaryFaceSize;
            secondary[0].width = secondaryFaceSize;
            secondary[2].width = secondaryFaceSize;
            secondary[3].width = secondaryFaceSize;
            secondary[1].height = secondaryFaceSize;
            secondary[0].height = secondaryFaceSize;
            secondary[2].height = secondaryFaceSize;
            secondary[3].height = secondaryFaceSize;
            secondary[3].left = faceButtons.left + secondaryHalfFace;
            secondary[3].top = faceButtons.top - secondaryHalfFace;
            secondary[2].left = faceButtons.left - secondaryHalfFace;
            secondary[2].top = faceButtons.top + secondaryHalfFace;
            secondary[0].left = faceButtons.left - secondaryHalfFace;
            secondary[0].top = faceButtons.top - (secondaryHalfFace + secondaryFaceSize);
            secondary[1].left = faceButtons.left - (secondaryHalfFace + secondaryFaceSize);
            secondary[1].top = faceButtons.top - secondaryHalfFace;
            secondary[5].height = lButton.height;
            secondary[5].width = lButton.width;
            secondary[4].height = rButton.height;
            secondary[4].width = rButton.width;
            secondary[5].left = lButton.left;
            secondary[5].top = lButton.top;
            secondary[4].left = rButton.left;
            secondary[4].top = rButton.top;
            secondary[6].width = startButton.width;
            secondary[6].height = startButton.height;
            secondary[6].left = startButton.left;
            secondary[6].top = startButton.top;
            secondary[7].width = selectButton.width;
            secondary[7].height = selectButton.height;
            secondary[7].left = selectButton.left;
            secondary[7].top = selectButton.top;
            Rect2 secondaryMenuRect = secondary[10];
            switch (EmulatorSettings.menuButtonPos) {
                case 1:
                    secondaryMenuRect.width = secondaryMenuLength;
                    secondaryMenuRect.height = (int) (secondaryMenuLength * 0.42d);
                    secondaryMenuRect.left = (width - secondaryMenuLength) / 2;
                    secondaryMenuRect.top = 1;
                    break;
                case 2:
                    secondaryMenuRect.width = (int) (secondaryMenuLength * 0.42d);
                    secondaryMenuRect.height = secondaryMenuLength;
                    secondaryMenuRect.left = 1;
                    // In the secondary layout, side positions end at 40% of the screen height.
                    // Example: height 1080 and length 288 give top 432 - 288 = 144.
                    secondaryMenuRect.top = ((int) (height * 0.4d)) - secondaryMenuLength;
                    break;
                case 3:
                    secondaryMenuRect.width = (int) (secondaryMenuLength * 0.42d);
                    secondaryMenuRect.height = secondaryMenuLength;
                    secondaryMenuRect.left = width - secondaryMenuRect.width - 1;
                    secondaryMenuRect.top = ((int) (height * 0.4d)) - secondaryMenuLength;
                    break;
                default:
                    secondaryMenuRect.width = secondaryMenuLength;
                    secondaryMenuRect.height = (int) (secondaryMenuLength * 0.42d);
                    secondaryMenuRect.left = (width - secondaryMenuLength) / 2;
                    secondaryMenuRect.top = height - secondaryMenuRect.height + 1;
                    break;
            }
            secondary[8].width = extra1.width;
            secondary[8].height = extra1.height;
            secondary[8].left = extra1.left;
            secondary[8].top = extra1.top;
            secondary[9].width = extra2.width;
            secondary[9].height = extra2.height;
            secondary[9].left = extra2.left;
            secondary[9].top = extra2.top;
            secondary[11].width = extra3.width;
            secondary[11].height = extra3.height;
            secondary[11].left = extra3.left;
            secondary[11].top = extra3.top;
            // New texture names are generated on every full load. Skin images or built-in
            // resources are then uploaded into them.
            GLES20.glGenTextures(PADBUTTON_RES.length, this.padTextures, 0);
            GLES20.glGenTextures(DPAD_RES.length, this.dpadTextures, 0);
            boolean loaded = false;
            if (EmulatorSettings.virtualPadSkinFolder != null) {
                ZipInputStream zipInputStream = null;
                try {
                    // The archive name is virtualPadSkinFolder plus .zip, matching the names
                    // listSkinNames returns.
                    VirtualPath skinPath = GamePaths.getSystemPath().child("virtual_controller" + File.separator + EmulatorSettings.virtualPadSkinFolder + ".zip");
                    if (skinPath.exists(this.context)) {
                        zipInputStream = new ZipInputStream(skinPath.openInput(this.context));
                        while (true) {
                            ZipEntry entry = zipInputStream.getNextEntry();
                            if (entry == null) {
                                break;
                            }
                            Matcher matcher = SKIN_NAME_PATTERN.matcher(entry.getName());
                            // Example: with low-res textures on, padbuttons_1_low.png fills
                            // padTextures[1]. dpad_9.png is skipped because the d-pad has indices
                            // 0–8 only.
                            if (matcher.find()) {
                                String prefix = matcher.group(1);
                                String digit = matcher.group(2);
                                String suffix = matcher.group(3);
                                // Keeps only entries whose "_low" suffix matches useLowResTextures.
                                if (prefix != null && digit != null && suffix != null
                                        && (!EmulatorSettings.useLowResTextures || suffix.equalsIgnoreCase("_low"))
                                        && (EmulatorSettings.useLowResTextures || suffix.length() == 0)) {
                                    int index;
                                    try {
                                        index = Integer.parseInt(digit);
                                    } catch (NumberFormatException e) {
                                        continue;
                                    }
                                    int texture;
                                    if (prefix.equalsIgnoreCase("dpad") && index < DPAD_RES.length) {
                                        texture = this.dpadTextures[index];
                                    } else {
                                        if (!prefix.equalsIgnoreCase("padbuttons") || index >= PADBUTTON_RES.length) {
                                            continue;
                                        }
                                        texture = this.padTextures[index];
                                    }
                                    // Reads the current entry from the zip stream, which
                                    // getNextEntry has positioned at that entry's data.
                                    ControllerUtil.loadTextureFromStream(zipInputStream, false, texture);
                                }
                            }
                        }
                        ControllerUtil.log("VirtualController:: loaded skin " + EmulatorSettings.virtualPadSkinFolder);
                        zipInputStream.close();
                        // loaded becomes true once the whole archive is read. The built-in images
                        // therefore load only when no skin is set, the file is absent or reading
                        // throws.
                        loaded = true;
                    }
                } catch (Exception e) {
                    // On failure the stream is closed quietly, and the built-in images then
                    // overwrite every texture, including any the skin already loaded.
                    loaded = false;
                    try {
                        if (zipInputStream != null) {
                            zipInputStream.close();
                        }
                    } catch (Exception e2) {
                    }
                }
            }
            // Fall back to the built-in images when no skin could be loaded.
            if (!loaded) {
                if (!EmulatorSettings.useLowResTextures) {
                    for (int i = 0; i < DPAD_RES.length; i++) {
                        ControllerUtil.loadTextureResource(context, DPAD_RES[i], this.dpadTextures[i]);
                    }
                    for (int i = 0; i < PADBUTTON_RES.length; i++) {
                        ControllerUtil.loadTextureResource(context, PADBUTTON_RES[i], this.padTextures[i]);
                    }
                } else {
                    for (int i = 0; i < DPAD_RES.length; i++) {
                        ControllerUtil.loadTextureResource(context, DPAD_LOW_RES[i], this.dpadTextures[i]);
                    }
                    for (int i = 0; i < PADBUTTON_RES.length; i++) {
                        ControllerUtil.loadTextureResource(context, PADBUTTON_LOW_RES[i], this.padTextures[i]);
                    }
                }
            }
            // Vertices and hit areas both come from the rectangles just filled, so they are built
            // only after all rectangles are set.
            uploadVertices(positionOffset, texCoordOffset, width, height);
            layoutButtons(displayState);
        }
        // touchRegion, with centre (128, 96) and size 64, bounds the mode-0 drag in updateStick.
        this.touchRegion = new Circle(128, 96, 64);
        this.cursorSize = 0;
        if (EmulatorSettings.analogStickMode == 2) {
            GLES20.glGenTextures(2, this.stickTextures, 0);
            ControllerUtil.loadTextureResource(context, R.raw.cursor_0, this.stickTextures[0]);
            ControllerUtil.loadTextureResource(context, R.raw.cursor_1, this.stickTextures[1]);
            this.cursorSize = (int) ((width > height ? height : width) * 0.04f);
        }
        // reset releases everything and reports, so each load starts with no buttons held.
        reset();
    }

    /**
     * Applies one touch event to the active buttons and then, if allowed, to the touch screen, and
     * reports once if anything changed. Returns true only when a press or move newly pressed a
     * button. setTouchArea and loadSkin must have run, since the touch area and hit areas are read
     * without null checks.
     */
    public boolean onTouch(TouchEvent touchEvent) {
        int previousPressed = this.pressedMask;
        int previousFlags = this.touchFlags;
        boolean report = true;
        // Touches on the visible d-pad centre are not passed to the touch screen.
        boolean onDpadCenter = !EmulatorSettings.touchThrough && this.mode == 0 && this.dpadVisible && this.centerCircle.contains(touchEvent.x, touchEvent.y);
        int action = touchEvent.action;
        boolean forceReport;
        boolean skipTouch;
        boolean pressed;
        if (action == 0) {
            pressed = false;
            // Every visible, unblocked button whose area holds the point is pressed, so
            // overlapping areas press together.
            for (ButtonState button : this.activeButtons) {
                if (button.visible && !button.blocked && button.area.contains(touchEvent.x, touchEvent.y)) {
                    button.pointerId = touchEvent.pointerId;
                    int pressMask = button.pressMask;
                    this.pressedMask |= pressMask;
                    int stateMask = button.stateMask;
                    this.touchFlags |= stateMask;
                    if (stateMask == 0) {
                        if (pressMask == 256) {
                            triggerButtonAction(0, true);
                        } else if (pressMask == 512) {
                            triggerButtonAction(1, true);
                        } else if (pressMask == 2048) {
                            triggerButtonAction(2, true);
                        }
                    }
                    pressed = true;
                }
            }
            forceReport = false;
            skipTouch = false;
        } else if (action == 1) {
            skipTouch = false;
            pressed = false;
            for (ButtonState button : this.activeButtons) {
                if (button.visible && !button.blocked) {
                    if (button.area.contains(touchEvent.x, touchEvent.y)) {
                        int pointerId = touchEvent.pointerId;
                        // A pointer that already holds this button or owns the touch screen does
                        // not press again. Without passthrough, skipTouch keeps this move off the
                        // touch screen.
                        if (button.pointerId != pointerId && this.touchArea.pointerId != pointerId) {
                            button.pointerId = pointerId;
                            int pressMask = button.pressMask;
                            this.pressedMask |= pressMask;
                            int stateMask = button.stateMask;
                            this.touchFlags |= stateMask;
                            if (stateMask == 0) {
                                if (pressMask == 256) {
                                    triggerButtonAction(0, true);
                                } else if (pressMask == 512) {
                                    triggerButtonAction(1, true);
                                } else if (pressMask == 2048) {
                                    triggerButtonAction(2, true);
                                }
                            }
                            pressed = true;
                        } else {
                            skipTouch = !EmulatorSettings.touchThrough;
                        }
                    } else if (button.pointerId == touchEvent.pointerId) {
                        button.pointerId = -1;
                        this.pressedMask &= ~button.pressMask;
                        this.touchFlags &= ~button.stateMask;
                    }
                }
            }
            forceReport = false;
        } else if (action == 2) {
            // A lift releases buttons this pointer held and any button whose area holds the lift
            // point. Menu and extra buttons act on release and return at once, so the report and
            // d-pad image update below are skipped for that event.
            for (ButtonState button : this.activeButtons) {
                if (button.visible && !button.blocked && (button.pointerId == touchEvent.pointerId || button.area.contains(touchEvent.x, touchEvent.y))) {
                    button.pointerId = -1;
                    int pressMask = button.pressMask;
                    this.pressedMask &= ~pressMask;
                    int stateMask = button.stateMask;
                    this.touchFlags &= ~stateMask;
                    if (stateMask == 0) {
                        if (pressMask == 1024) {
                            openMenuOrReleaseTouch(true);
                            return false;
                        }
                        if (pressMask == 256) {
                            triggerButtonAction(0, false);
                            return false;
                        }
                        if (pressMask == 512) {
                            triggerButtonAction(1, false);
                            return false;
                        }
                        if (pressMask == 2048) {
                            triggerButtonAction(2, false);
                            return false;
                        }
                    }
                }
            }
            forceReport = false;
            skipTouch = false;
            pressed = false;
        } else if (action == 3) {
            // A cancel runs the release action of every held menu or extra button. A held menu
            // button opens the menu and returns before the state below is cleared.
            for (ButtonState button : this.activeButtons) {
                if (button.visible && !button.blocked && button.pointerId != -1) {
                    button.pointerId = -1;
                    if (button.stateMask == 0) {
                        int pressMask = button.pressMask;
                        if (pressMask == 1024) {
                            openMenuOrReleaseTouch(true);
                            return false;
                        }
                        if (pressMask == 256) {
                            triggerButtonAction(0, false);
                        } else if (pressMask == 512) {
                            triggerButtonAction(1, false);
                        } else if (pressMask == 2048) {
                            triggerButtonAction(2, false);
                        }
                    }
                }
            }
            // Cancel clears all touch and button state and forces a report through forceReport.
            this.pressedMask = 0;
            this.touchFlags = 0;
            this.touchPosition = 0;
            this.touchArea.pointerId = -1;
            this.pendingPointer = -1;
            forceReport = true;
            skipTouch = false;
            pressed = false;
        } else {
            forceReport = false;
            skipTouch = false;
            pressed = false;
        }
        int pressedNow = this.pressedMask;
        // 61695 covers bits 0–7 and 12–15, so only face, shoulder, start, select and d-pad changes
        // count. Extra and menu bits 8–11 never cause a report here.
        if ((previousPressed & 61695) != (pressedNow & 61695)) {
            if ((previousPressed & 61440) != (pressedNow & 61440)) {
                updateDpadDirection();
            }
            if (this.autoFireToggleArmed) {
                // Toggles auto-fire for stateMask bits within 1008 that this event newly set, as
                // setButtonPressed does.
                this.autoFireMask = (this.touchFlags & ~previousFlags & 1008) ^ this.autoFireMask;
                this.listener.setAutoFireMask(this.autoFireMask);
                this.autoFireToggleArmed = false;
            }
        } else {
            // With no change counted, report stays true only for a cancel.
            report = forceReport;
        }
        int currentMode = this.mode;
        // The touch screen is updated only outside modes 2 and 3, off the d-pad centre, when no
        // held button kept the move off it, and when this event changed no button unless
        // touchThrough is on. The non-short-circuit | makes updateTouch run even when report is
        // already true.
        if (currentMode != 2 && currentMode != 3 && (!report || EmulatorSettings.touchThrough) && !onDpadCenter && !skipTouch ? report | updateTouch(touchEvent) : report) {
            this.listener.onButtonsChanged(this.buttonState | this.touchFlags, this.touchPosition);
        }
        return pressed;
    }

    /**
     * Draws the active layout's visible, unblocked buttons with the pressed or released atlas,
     * then the d-pad. The method binds only textures, so the caller must already have the vertex
     * buffer, program and attributes set up.
     */
    public void draw(int firstVertex, long frame) {
        // firstVertex is the first vertex of the overlay quads in the bound buffer; the active
        // layout adds vertexOffset.
        int vertex = firstVertex + this.vertexOffset;
        // Each quad is six vertices drawn as GL_TRIANGLES.
        GLES20.glEnable(GLES20.GL_BLEND);
        // Ids 0–11 use quads 0–11. Hidden or blocked buttons are skipped, but vertex still
        // advances so the later quads stay aligned.
        for (int id = 0; id < 12; id++) {
            ButtonState button = this.activeButtons[id];
            int textureIndex = 0;
            if (button.visible && !button.blocked) {
                if ((this.pressedMask & (1 << id)) != 0) {
                    textureIndex = 1;
                }
                // Auto-fire buttons blink with the frame counter.
                if (this.autoFireMask != 0 && (button.stateMask & this.autoFireMask) != 0 && ((2 << EmulatorSettings.autoFireSpeed) & frame) == 0) {
                    textureIndex = 0;
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.padTextures[textureIndex]);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertex, 6);
            }
            vertex += 6;
        }
        // The d-pad quad follows the twelve button quads and shows the image for dpadDirection.
        // Modes 1 and 3 hide it.
        if (this.dpadVisible && this.mode != 1 && this.mode != 3) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.dpadTextures[this.dpadDirection]);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertex, 6);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Draws the analog cursor in mode 2 while idleTimer runs or Pointer Down is held, and returns
     * whether it drew. firstVertex is the first vertex, alphaLocation the alpha uniform and
     * width × height the viewport restored afterwards.
     */
    public boolean drawCursor(int firstVertex, int alphaLocation, int width, int height) {
        if (EmulatorSettings.analogStickMode != 2) {
            return false;
        }
        // Pointer Down picks the second cursor texture.
        boolean pointerDown = (this.buttonState & Integer.MIN_VALUE) != 0;
        if (this.idleTimer > 0 || pointerDown) {
            int texture = this.stickTextures[0];
            if (pointerDown) {
                texture = this.stickTextures[1];
            }
            float alpha = 1.0f;
            // Alpha fades over the last 60 idle calls: idleTimer 30 gives 1 - 30/60 = 0.5, and 0
            // gives 0.
            if (this.idleTimer < 60) {
                alpha = 1.0f - ((60 - this.idleTimer) / 60.0f);
            }
            int left = 0;
            int top = 0;
            switch (this.orientation) {
                case 5:
                    // Turns the touch-screen point back into pixels, the reverse of
                    // toTouchPosition. Example: with no turn, inverseScaleX 2 and stickX 128 put
                    // the cursor 256 px right of originX.
                    left = this.originX + ((int) (this.stickY * this.inverseScaleY));
                    top = this.originY + ((int) ((256.0f - this.stickX) * this.inverseScaleX));
                    break;
                case 6:
                    left = this.originX + ((int) ((192.0f - this.stickY) * this.inverseScaleY));
                    top = this.originY + ((int) (this.stickX * this.inverseScaleX));
                    break;
                default:
                    left = this.originX + ((int) (this.stickX * this.inverseScaleX));
                    top = this.originY + ((int) (this.stickY * this.inverseScaleY));
                    break;
            }
            GLES20.glUniform1f(alphaLocation, alpha);
            // GL viewports count y from the bottom, hence height - top.
            GLES20.glViewport(left, height - top, this.cursorSize, this.cursorSize);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Draws the six vertices at firstVertex into the cursor-sized viewport, then restores
            // the full viewport.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertex, 6);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glViewport(0, 0, width, height);
            return true;
        }
        return false;
    }

    /**
     * Clears all input state and pointers, then reapplies the touch mode. openMenuOrReleaseTouch(false)
     * releases the touch screen and reports to the listener.
     */
    public void reset() {
        this.buttonState = 0;
        this.touchFlags = 0;
        this.pressedMask = 0;
        this.dpadDirection = 0;
        this.pendingPointer = -1;
        for (int i = 0; i < 16; i++) {
            this.primaryButtons[i].pointerId = -1;
            this.secondaryButtons[i].pointerId = -1;
        }
        this.touchArea.pointerId = -1;
        this.autoFireMask = 0;
        this.touchPosition = 0;
        // setMode needs the context stored by loadSkin. It blocks buttons again after
        // layoutButtons cleared blocked.
        setMode(EmulatorSettings.getTouchMode(this.context));
        openMenuOrReleaseTouch(false);
        this.lTriggerHeld = false;
        this.rTriggerHeld = false;
        this.stickX = 128.0f;
        this.stickY = 96.0f;
        this.stickVelX = 0.0f;
        this.stickVelY = 0.0f;
        this.analogActive = false;
        this.idleTimer = 0;
        this.cooldown = 0;
        this.autoFireToggleArmed = false;
    }

    /**
     * Applies stick deflection according to analogStickMode. Mode 2 sets the cursor velocity, mode
     * 0 starts or ends a drag that updateStick moves, and mode 1 places the touch point directly.
     * Values within ±analogDeadzone count as 0. Modes 0 and 1 report once at the end.
     */
    public void setAnalogInput(float x, float y) {
        if (x >= (-EmulatorSettings.analogDeadzone) && x <= EmulatorSettings.analogDeadzone) {
            x = 0.0f;
        }
        if (y >= (-EmulatorSettings.analogDeadzone) && y <= EmulatorSettings.analogDeadzone) {
            y = 0.0f;
        }
        if (EmulatorSettings.analogStickMode == 2) {
            // Example: x = 1 moves the cursor 4.266667 units per updateStick call. No report is
            // sent here; updateStick sends it.
            x *= 4.266667f;
            y *= 4.266667f;
            this.stickVelX = x;
            this.stickVelY = y;
            return;
        } else if (EmulatorSettings.analogStickMode == 0) {
            if (x == 0.0f && y == 0.0f) {
                if (this.analogActive) {
                    // Centring starts the 10-call release only once. While idleTimer runs, further
                    // centred input changes nothing.
                    if (this.idleTimer == 0) {
                        this.idleTimer = 10;
                        this.stickVelX = 0.0f;
                        this.stickVelY = 0.0f;
                        this.stickX = 128.0f;
                        this.stickY = 96.0f;
                    }
                }
            } else {
                if (!this.analogActive) {
                    this.stickX = 128.0f;
                    this.stickY = 96.0f;
                    this.analogActive = true;
                    this.touchFlags |= Integer.MIN_VALUE;
                    // 8388704 is 128 << 16 | 96, the touch-screen centre.
                    this.touchPosition = 8388704;
                }
                // Example: full deflection x = 1 gives 1.0666667 units per updateStick call.
                this.stickVelX = x * 1.0666667f;
                this.stickVelY = y * 1.0666667f;
            }
        } else if (EmulatorSettings.analogStickMode == 1) {
            this.tapPending = false;
            if (x == 0.0f && y == 0.0f) {
                if (this.touchPosition != 0) {
                    // Release the touch shortly after the stick returns to centre. The release is
                    // marked pending before the thread starts, so input that comes first cancels it.
                    this.tapPending = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                            }
                            if (VirtualController.this.tapPending) {
                                VirtualController.this.touchFlags &= Integer.MAX_VALUE;
                                VirtualController.this.touchPosition = 0;
                                VirtualController.this.listener.onButtonsChanged(VirtualController.this.buttonState | VirtualController.this.touchFlags, VirtualController.this.touchPosition);
                            }
                        }
                    }).start();
                }
            } else {
                this.touchFlags |= Integer.MIN_VALUE;
                // Direct mapping: the point is (128 + 64 x, 96 + 64 y). For example, x = 1 and
                // y = -0.5 give (192, 64).
                this.touchPosition = (((int) ((x * 64.0f) + 128.0f)) << 16) | ((int) ((y * 64.0f) + 96.0f));
            }
        }
        this.listener.onButtonsChanged(this.buttonState | this.touchFlags, this.touchPosition);
    }
}
