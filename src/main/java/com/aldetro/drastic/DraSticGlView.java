/*
 * Ties the pad, the core and GL together across two threads. The UI thread feeds touches, mouse,
 * keys and sticks into VirtualController, whose PlayInput callbacks send one button word plus the
 * touch point to DraSticJNI.setInput. The GL thread's GlRenderer copies the core's two screens
 * into textures every frame, then draws the background, the screens and the pad from one shared
 * vertex buffer. Layout changes only set renderer.dirty; the next frame rebuilds the quads,
 * textures, hit areas and touch area, and only then does padReady let input through. initialize
 * supplies the activity, the layout and the swap state that layout and openMenu read, and release
 * queues the GL cleanup onto the render thread.
 */
package com.aldetro.drastic;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.device.DisplayState;
import app.device.EmulatorSettings;
import app.device.Rect2;
import app.device.ScreenLayoutState;
import app.device.ShaderProgram;
import app.overlay.InputListener;
import app.overlay.TouchEvent;
import app.overlay.VirtualController;

import store.LayoutStore;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

/**
 * The play screen's view: draws the layout's background, the two screens from the core's buffers
 * and the on-screen pad, and passes touches, keys and sticks through the pad to the core.
 * Everything the pad reports goes to the core as one word of buttons plus the packed touch point
 * (DraSticJNI.setInput).
 */
public class DraSticGlView extends GLSurfaceView {

    /**
     * Bit of the button word that holds fast forward; the pad bits are 0-11 and the touch bit 31.
     */
    public static final int FAST_FORWARD_BIT = 1 << 16;

    /** Quick save and quick load use slot 8 (slot 9 is the autosave). */
    private static final int QUICK_SLOT = 8;

    /**
     * The core's screen size in pixels. Textures and pixel arrays are made this size and are
     * updated whole on every frame.
     */
    private static final int SCREEN_W = 256;
    private static final int SCREEN_H = 192;

    // The array buffer holds positions, then texture coordinates, each as pairs of floats:
    // vertices 0-11 the two screen quads, 12-167 the pad quads VirtualController writes
    // (1248 bytes), 168-173 the full quad the cursor and the background are drawn with.
    private static final int PAD_FIRST_VERTEX = 12;
    private static final int CURSOR_FIRST_VERTEX = 168;
    private static final int VERTEX_COUNT = 174;
    /**
     * Texture coordinates start after all the positions: 174 vertices × 2 floats × 4 bytes = 1392
     * bytes, so the buffer is 2784 bytes in all (UV_OFFSET * 2).
     */
    private static final int UV_OFFSET = VERTEX_COUNT * 8;

    /**
     * Positions are already in device coordinates, so the vertex shader passes them through
     * unchanged.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTextureCoord = aTextureCoord;\n"
            + "}\n";

    // The core's pixels are ARGB ints, which GL reads as BGRA bytes.
    private static final String SCREEN_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = vec4(texture2D(sTexture, vTextureCoord).bgr, 1.0);\n"
            + "}\n";

    /**
     * Scales the texture's alpha by uAlpha, so the pad can be drawn see-through with blending.
     */
    private static final String PAD_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform float uAlpha;\n"
            + "void main() {\n"
            + "  vec4 color = texture2D(sTexture, vTextureCoord);\n"
            + "  gl_FragColor = vec4(color.rgb, color.a * uAlpha);\n"
            + "}\n";

    private DraSticEmuActivity activity;
    private boolean isTv;
    private final VirtualController controller;
    private final PlayInput input;
    final GlRenderer renderer;

    /**
     * Written from the UI thread and read by layout on the GL thread, hence volatile.
     */
    private volatile int screenLayout;
    private volatile boolean swapped;
    /** The half screen swap: the screens trade places until pressed again, without being stored. */
    private volatile boolean halfSwapped;
    /** Set once the pad has its layout, hit areas and touch area; touches wait for it. */
    private volatile boolean padReady;
    /**
     * True only when a mouse button press began inside the touch area; only then do moves and the
     * release reach the core.
     */
    private boolean pointerDown;

    public DraSticGlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The listener must exist before the pad, which reports through it.
        input = new PlayInput();
        controller = new VirtualController(input);

        setEGLContextClientVersion(2);
        // Asks for RGB565 with no alpha, depth or stencil buffer; blending the pad still works
        // because it uses the texture's alpha.
        setEGLConfigChooser(5, 6, 5, 0, 0, 0);

        renderer = new GlRenderer();
        setRenderer(renderer);
        // Continuous rendering drives the frame counter, the stick polling and the auto-fire
        // timing in onDrawFrame.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        setKeepScreenOn(true);
    }

    public void initialize(DraSticEmuActivity activity, boolean isTv) {
        this.activity = activity;
        this.isTv = isTv;
        screenLayout = EmulatorSettings.getScreenLayout(activity.getApplicationContext());
        swapped = EmulatorSettings.isScreenSwapped(activity.getApplicationContext());
    }

    public void setScreenLayout(int layout) {
        screenLayout = layout;
        // Only flags the renderer; the rebuild happens at the next frame on the GL thread, where
        // GL calls are allowed.
        renderer.dirty = true;
    }

    /** Lays the screens and the pad out again, e.g. after a state was loaded. */
    public void refresh() {
        renderer.dirty = true;
    }

    /** Frees the GL objects; the view is not drawn again. */
    public void release() {
        // Cleared first, so touches stop before the GL objects go.
        padReady = false;
        // GL objects can be deleted only on the GL thread, so the deletion is queued there.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.releaseGl();
            }
        });
    }

    /** Lets go of every held button and the touch screen, so nothing stays held in the core. */
    public void prepareForPause() {
        pointerDown = false;
        // Before the first layout the pad has no hit areas, so there is nothing to reset.
        if (padReady) {
            controller.reset();
        }
    }

    public void setButtonState(int button, boolean pressed) {
        controller.setButtonPressed(button, pressed);
    }

    public void setAnalogTouch(float x, float y) {
        controller.setAnalogInput(x, y);
    }

    public void setAnalogTriggers(float left, float right) {
        controller.updateTriggersFromAxes(left, right);
    }

    /**
     * Every pointer of the event goes to the pad as a TouchEvent: 0 down, 1 move, 2 up,
     * 3 cancel.
     */
    public boolean handleTouch(MotionEvent event) {
        // Touches that arrive before the first layout are consumed and dropped, since the pad has
        // no areas to hit yet.
        if (!padReady) {
            return true;
        }
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                // Only the pointer that changed is sent, found by the action index. Down and
                // pointer down map to 0; up and pointer up map to 2.
                boolean down = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;
                controller.onTouch(new TouchEvent(down ? 0 : 2, event.getPointerId(index),
                        (int) event.getX(index), (int) event.getY(index)));
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // A move event carries every pointer still down, so each one goes to the pad as a
                // move.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    controller.onTouch(new TouchEvent(1, event.getPointerId(i), (int) event.getX(i), (int) event.getY(i)));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                controller.onTouch(new TouchEvent(3, event.getPointerId(0), (int) event.getX(), (int) event.getY()));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A mouse: a button press on the touch screen touches it, hovering with the button held
     * drags, and the release lets go.
     */
    public void handlePointer(int x, int y, int action) {
        if (!padReady) {
            return;
        }
        if (action == MotionEvent.ACTION_BUTTON_PRESS) {
            // The press counts only inside the touch area. A press elsewhere leaves pointerDown
            // false, so later moves and the release are ignored.
            pointerDown = controller.hitsTouchArea(x, y);
        } else if (action == MotionEvent.ACTION_BUTTON_RELEASE) {
            if (!pointerDown) {
                return;
            }
            pointerDown = false;
            // The release clears bit 31 but keeps any other held buttons.
            input.sendPointer(false, 0);
            return;
        }
        // Reached by the press itself and by every other action, such as hover moves. While the
        // button is held, each one sends the point as packed by toTouchPosition.
        if (pointerDown) {
            input.sendPointer(true, controller.toTouchPosition(x, y));
        }
    }

    /**
     * The pad's callbacks: buttons and touch go to the core, the menu to the activity.
     */
    private class PlayInput implements InputListener {
        /**
         * The last word and touch point from the pad are kept so that auto-fire and fast forward
         * can send them again on any frame.
         */
        private volatile int buttons;
        private volatile int touch;
        private volatile boolean fastForward;
        private volatile boolean autoFire;
        private volatile int autoFireMask;

        @Override
        public void onButtonsChanged(int buttons, int touch) {
            this.buttons = buttons;
            this.touch = touch;
            send(0);
        }

        /** Auto-fire lets the masked buttons go on alternate frame spans while they are held. */
        void send(long frame) {
            int word = buttons;
            // With autoFireSpeed 2, the mask is 2 << 2 = 8, and frame & 8 is 0 on frames 0-7,
            // 16-23 and so on, so the masked buttons are let go for 8 frames and held for 8.
            // send(0) from a callback always falls in a let-go span.
            if (autoFire && ((2 << EmulatorSettings.autoFireSpeed) & frame) == 0) {
                word &= ~autoFireMask;
            }
            if (fastForward) {
                // Fast forward rides in the button word at bit 16, clear of the pad bits and the
                // touch bit.
                word |= FAST_FORWARD_BIT;
            }
            DraSticJNI.setInput(word, touch);
        }

        void sendPointer(boolean down, int position) {
            // Bit 31 (Integer.MIN_VALUE) marks the touch screen as pressed, and masking with
            // MAX_VALUE clears it. Fast forward and auto-fire are not applied to this word.
            DraSticJNI.setInput(down ? (buttons | Integer.MIN_VALUE) : (buttons & Integer.MAX_VALUE),
                    down ? position : 0);
        }

        @Override
        public void quickSave() {
            DraSticJNI.saveState(QUICK_SLOT, true);
        }

        @Override
        public void quickLoad() {
            DraSticJNI.loadState(QUICK_SLOT);
        }

        @Override
        public void screenSwap() {
            // The full swap is saved in settings, and initialize reads it back on the next play
            // screen.
            swapped = !swapped;
            EmulatorSettings.saveScreenSwap(getContext().getApplicationContext(), swapped);
            renderer.dirty = true;
        }

        @Override
        public void halfScreenSwap() {
            halfSwapped = !halfSwapped;
            renderer.dirty = true;
        }

        @Override
        public void toggleAutoFire() {
            autoFire = !autoFire;
            // Off hands the pad a zero mask; on hands it the stored mask again. The word is then
            // sent again at once.
            controller.setAutoFireMask(autoFire ? autoFireMask : 0);
            send(0);
        }

        @Override
        public void toggleMenu() {
            openMenu();
        }

        /** With fastForwardToggle, each press switches it; otherwise it lasts while held. */
        @Override
        public void fastForward(boolean enabled) {
            if (EmulatorSettings.fastForwardToggle) {
                if (!enabled) {
                    return;
                }
                // With the toggle setting, only presses count: press, release, press turns fast
                // forward on and then off.
                fastForward = !fastForward;
            } else {
                fastForward = enabled;
            }
            send(0);
        }

        @Override
        public void openMenu() {
            // Copied to a final local for the runnable; before initialize sets an activity, the
            // request is dropped.
            final DraSticEmuActivity target = activity;
            if (target != null) {
                // post runs the call on the UI thread, since callbacks may arrive from the GL
                // thread, where updateStick runs.
                post(new Runnable() {
                    @Override
                    public void run() {
                        target.openGameMenu();
                    }
                });
            }
        }

        @Override
        public void setAutoFireMask(int mask) {
            autoFireMask = mask;
            autoFire = mask != 0;
        }
    }

    final class GlRenderer implements Renderer {
        /**
         * Set from the UI thread and read on the GL thread.
         */
        volatile boolean dirty;
        private ShaderProgram screenProgram;
        private ShaderProgram padProgram;
        private int padAlphaLoc;
        private final int[] screenTextures = new int[2];
        private final int[] backgroundTexture = new int[1];
        private final int[] buffers = new int[1];
        /**
         * The core writes both screens into these arrays each frame, and they are reused instead
         * of being allocated per frame.
         */
        private final int[] topPixels = new int[SCREEN_W * SCREEN_H];
        private final int[] bottomPixels = new int[SCREEN_W * SCREEN_H];
        /**
         * Direct and in native order because GL reads it from outside the Java heap. The one
         * buffer serves both screens in turn.
         */
        private final IntBuffer pixelBuffer = ByteBuffer.allocateDirect(SCREEN_W * SCREEN_H * 4)
                .order(ByteOrder.nativeOrder()).asIntBuffer();
        private int width;
        private int height;
        private boolean topShown;
        private boolean bottomShown;
        private boolean backgroundShown;
        /**
         * Counts frames from 1 upward; it feeds the auto-fire timing and the pad's drawing.
         */
        private long frame;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            screenProgram = new ShaderProgram(VERTEX_SHADER, SCREEN_SHADER);
            padProgram = new ShaderProgram(VERTEX_SHADER, PAD_SHADER);
            padAlphaLoc = padProgram.getUniformLocation("uAlpha");

            // Each texture is allocated once at full size with no pixels, so drawScreen only has
            // to upload with glTexSubImage2D.
            glGenTextures(2, screenTextures, 0);
            for (int texture : screenTextures) {
                glBindTexture(GL_TEXTURE_2D, texture);
                glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, SCREEN_W, SCREEN_H, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
                // gameBlend is read only here, when the surface is created.
                setTextureParameters(EmulatorSettings.gameBlend ? GL_LINEAR : GL_NEAREST);
            }

            glGenTextures(1, backgroundTexture, 0);
            glGenBuffers(1, buffers, 0);
            glBindBuffer(GL_ARRAY_BUFFER, buffers[0]);
            // Room for every position and every texture coordinate; the contents come later from
            // layout and the pad.
            glBufferData(GL_ARRAY_BUFFER, UV_OFFSET * 2, null, GL_STATIC_DRAW);
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
            glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            this.width = width;
            this.height = height;
            glViewport(0, 0, width, height);
            // layout needs the surface size, so the first layout happens here rather than in
            // onSurfaceCreated.
            layout();
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (dirty) {
                // The rebuild runs on the GL thread before anything is drawn, so this frame
                // already uses the new buffer contents.
                layout();
            }
            frame++;
            controller.updateStick();
            if (input.autoFire) {
                // Auto-fire needs a send on every frame, so the masked buttons flip between spans
                // even when no input changes.
                input.send(frame);
            }

            glClear(GL_COLOR_BUFFER_BIT);
            glBindBuffer(GL_ARRAY_BUFFER, buffers[0]);

            if (backgroundShown) {
                // The background uses the pad shader and the full-view quad at vertex 168.
                padProgram.draw(0, UV_OFFSET);
                glBindTexture(GL_TEXTURE_2D, backgroundTexture[0]);
                glDrawArrays(GL_TRIANGLES, CURSOR_FIRST_VERTEX, 6);
            }
            // Fetched on every frame, even when a screen is hidden.
            DraSticJNI.getScreenBuffers(topPixels, bottomPixels);
            screenProgram.draw(0, UV_OFFSET);
            if (topShown) {
                drawScreen(screenTextures[0], topPixels, 0);
            }
            if (bottomShown) {
                // The bottom screen's quad starts at vertex 6, right after the top screen's quad.
                drawScreen(screenTextures[1], bottomPixels, 6);
            }

            padProgram.draw(0, UV_OFFSET);
            glUniform1f(padAlphaLoc, EmulatorSettings.controllerAlpha);
            controller.draw(PAD_FIRST_VERTEX, frame);
            controller.drawCursor(CURSOR_FIRST_VERTEX, padAlphaLoc, width, height);
        }

        /** For the bound texture; clamped edges let a texture of any size draw in GLES 2. */
        private void setTextureParameters(int filter) {
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, filter);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, filter);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        }

        /**
         * clear and flip reset position and limit, so each upload starts at 0 and sends exactly
         * 256 × 192 ints.
         */
        private void drawScreen(int texture, int[] pixels, int firstVertex) {
            ((Buffer) pixelBuffer).clear();
            pixelBuffer.put(pixels);
            ((Buffer) pixelBuffer).flip();
            glBindTexture(GL_TEXTURE_2D, texture);
            glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, SCREEN_W, SCREEN_H, GL_RGBA, GL_UNSIGNED_BYTE, pixelBuffer);
            glDrawArrays(GL_TRIANGLES, firstVertex, 6);
        }

        /**
         * Places the screens from the stored layout (or its default) and builds the pad on it:
         * textures, quads, hit areas, and the drawn bottom screen as the touch area.
         */
        private void layout() {
            // Cleared first, so a dirty flag set during the rebuild causes another rebuild next
            // frame.
            dirty = false;
            if (width == 0 || height == 0) {
                // With no size yet there is nothing to lay out; onSurfaceChanged calls layout
                // again once the size is known.
                return;
            }
            Context context = getContext().getApplicationContext();
            int layoutType = screenLayout;
            LayoutStore store = new LayoutStore(context, width, height, isTv);
            store.load(layoutType, true);
            ScreenLayoutState screens = store.getSettings();
            DisplayState controls = store.getLayoutData();

            // The layout's background image, stretched over the whole view.
            Bitmap background = store.getBackground();
            backgroundShown = background != null;
            if (backgroundShown) {
                glBindTexture(GL_TEXTURE_2D, backgroundTexture[0]);
                GLUtils.texImage2D(GL_TEXTURE_2D, 0, background, 0);
                setTextureParameters(GL_LINEAR);
                // Recycled once uploaded, since GL holds its own copy of the texture.
                background.recycle();
            }

            // Swapped, the top screen takes the second place and the bottom one the first. With
            // one place, only the screen given the first place is shown.
            boolean swap = swapped ^ halfSwapped;
            // Either swap alone swaps the screens and both together cancel out: a stored swap plus
            // a pressed half swap shows the normal order.
            Rect2 topRect = swap ? screens.bottomScreen : screens.topScreen;
            Rect2 bottomRect = swap ? screens.topScreen : screens.bottomScreen;
            // With twoScreens false and swap true, only the bottom screen is drawn, in the top
            // screen's place.
            topShown = !swap || screens.twoScreens;
            bottomShown = swap || screens.twoScreens;

            // 12 vertices × 2 floats × 4 bytes = 96 bytes for the two screen quads.
            FloatBuffer positions = ByteBuffer.allocateDirect(PAD_FIRST_VERTEX * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
            FloatBuffer uvs = ByteBuffer.allocateDirect(PAD_FIRST_VERTEX * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
            positions.put(quad(topRect));
            positions.put(quad(bottomRect));
            // Both screens use the same texture coordinates, so a turned layout turns both.
            float[] screenUv = screenUv(layoutType);
            uvs.put(screenUv);
            uvs.put(screenUv);
            ((Buffer) positions).flip();
            ((Buffer) uvs).flip();

            glBindBuffer(GL_ARRAY_BUFFER, buffers[0]);
            glBufferSubData(GL_ARRAY_BUFFER, 0, PAD_FIRST_VERTEX * 8, positions);
            glBufferSubData(GL_ARRAY_BUFFER, UV_OFFSET, PAD_FIRST_VERTEX * 8, uvs);

            FloatBuffer cursor = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // A full-view quad in the same TL, BL, BR, TL, BR, TR order as quad: 6 vertices × 8
            // bytes = 48 bytes.
            cursor.put(new float[] {-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, -1.0f, 1.0f, 1.0f});
            ((Buffer) cursor).flip();
            glBufferSubData(GL_ARRAY_BUFFER, CURSOR_FIRST_VERTEX * 8, 48, cursor);
            ((Buffer) cursor).clear();
            // The cursor and background quad always use the unturned coordinates of layout 0.
            cursor.put(screenUv(0));
            ((Buffer) cursor).flip();
            glBufferSubData(GL_ARRAY_BUFFER, UV_OFFSET + CURSOR_FIRST_VERTEX * 8, 48, cursor);

            // The pad writes its positions and texture coordinates at these byte offsets, in the
            // 1248 bytes set aside for each.
            controller.loadSkin(context, PAD_FIRST_VERTEX * 8, UV_OFFSET + PAD_FIRST_VERTEX * 8, width, height,
                    controls, false, layoutType);
            if (bottomShown) {
                // The touch area is the place where the bottom screen is drawn after any swap, so
                // touches land where the core's bottom screen shows.
                controller.setTouchArea(bottomRect.left, bottomRect.top, bottomRect.width, bottomRect.height);
            } else {
                // No bottom screen shown: an area no touch reaches.
                controller.setTouchArea(-1, -1, 0, 0);
            }
            // Set last, so input reaches the pad only once all of its areas are in place.
            padReady = true;
        }

        /** Rect2 holds left, top, width and height in pixels; the quad goes TL, BL, BR, TL, BR, TR. */
        private float[] quad(Rect2 rect) {
            // For a view 1000 wide, a rect at left 250 and 500 wide gives x0 -0.5 and x1 0.5. y is
            // flipped because pixels grow downward while device y grows upward.
            float x0 = (rect.left * 2.0f / width) - 1.0f;
            float x1 = ((rect.left + rect.width) * 2.0f / width) - 1.0f;
            float y0 = 1.0f - (rect.top * 2.0f / height);
            float y1 = 1.0f - ((rect.top + rect.height) * 2.0f / height);
            return new float[] {x0, y0, x0, y1, x1, y1, x0, y0, x1, y1, x1, y0};
        }

        /** Layouts 5 and 6 show the screens turned a quarter left and right. */
        private float[] screenUv(int layoutType) {
            switch (layoutType) {
                case 5:
                    // In layout 5, the quad's top-left vertex samples texture (1,0), the texture's
                    // top-right corner.
                    return new float[] {1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1};
                case 6:
                    return new float[] {0, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0};
                default:
                    // The default maps the top-left vertex to (0,0) and the bottom-right one to
                    // (1,1).
                    return new float[] {0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0};
            }
        }

        void releaseGl() {
            // Called from release through queueEvent, so it runs on the GL thread.
            glDeleteTextures(2, screenTextures, 0);
            glDeleteTextures(1, backgroundTexture, 0);
            glDeleteBuffers(1, buffers, 0);
        }
    }
}
