/*
 * Draws the emulator's picture on an external display through an OpenGL ES 2.0 GLSurfaceView whose
 * inner renderer owns one texture and one 192-byte array buffer. onSurfaceCreated allocates both,
 * onSurfaceChanged builds a LayoutStore for the surface size, and onDrawFrame hands the texture
 * and buffer contents to native code in DraSticJNI each frame. Layout changes only set a dirty
 * flag; the placed quad is rebuilt on the next frame, on the GL thread. The buffer holds, in
 * order, a layout-placed quad at byte 0, a full-screen quad at 48, and two texture-coordinate sets
 * from 96.
 */
package com.aldetro.drastic;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.aldetro.drastic.ui.ControllerUtil;

import store.LayoutStore;

import app.device.EmulatorSettings;
import app.device.ScreenLayoutState;
import app.device.UvRect;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

public class DraSticExtGlView extends GLSurfaceView {

    private Context context;
    private GlRenderer renderer;

    private float fps;
    private float texUpdateTime;


    public DraSticExtGlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        initGl();
    }

    /**
     * Asks for a 16-bit RGB 5-6-5 surface with no alpha, depth or stencil bits, and redraws
     * continuously while keeping the screen awake.
     */
    private void initGl() {
        int majorVersion = 2;
        int alpha = 0;
        int depth = 0;
        int stencil = 0;

        setEGLContextClientVersion(majorVersion);
        setEGLConfigChooser(5, 6, 5, alpha, depth, stencil);

        renderer = new GlRenderer();
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        setKeepScreenOn(true);
    }

    public float getFps() {
        return this.fps;
    }

    /**
     * Only reset to zero by resume within this class; fps is only ever read here.
     */
    public float getTexUpdateTime() {
        return this.texUpdateTime;
    }

    @Override
    public void onPause() {
        super.onPause();

        renderer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        renderer.resume();
    }

    public void setScreenLayout(int layout) {
        renderer.setLayout(layout);
    }

    /**
     * GLSurfaceView calls onSurfaceCreated, then onSurfaceChanged, then onDrawFrame, and
     * updateVertices needs the buffer from the first and renderTarget from the second.
     */
    private final class GlRenderer implements Renderer {
        private int textureId;
        private int vertexBufferId;
        private LayoutStore renderTarget;
        private boolean dirty;
        private int contentWidth;
        private int contentHeight;

        private void checkGlError(String op) {
            // glGetError returns one recorded error per call, so it is polled until it returns 0
            // (no error).
            for (int error = glGetError(); error != 0; error = glGetError()) {
                Log.e("DraStic", op + ": glError " + error);
            }
        }

        private void uploadTexCoords(boolean flipVertical) {
            // normal set followed by a vertically flipped set
            float[] uvCoords = new float[] {
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,

                0.0f, 0.0f,
                1.0f, 1.0f,
                1.0f, 0.0f,

                0.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f,

                0.0f, 1.0f,
                1.0f, 0.0f,
                1.0f, 1.0f,
            };

            // 24 floats make 96 bytes, written at offset 96 so they fill bytes 96 to 192, the end
            // of the buffer.
            int size = uvCoords.length * 4;
            FloatBuffer uvBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()).asFloatBuffer();
            uvBuffer.put(uvCoords);
            ((Buffer) uvBuffer).flip();
            glBufferSubData(GL_ARRAY_BUFFER, size, size, uvBuffer);
        }

        /**
         * Does not bind a buffer itself; it writes into the array buffer bound in
         * onSurfaceCreated.
         */
        private final void updateVertices()
        {
            float[] vertices = new float[12];
            int size = vertices.length * 4;
            FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()).asFloatBuffer();

            // Display type 2 selects mode 4 on the layout store, any other value mode 3.
            if (EmulatorSettings.extDisplayType == 2)
                renderTarget.setMode(4);
            else
                renderTarget.setMode(3);

            UvRect rect = renderTarget.getScreenRect();
            ScreenLayoutState layoutState = renderTarget.getSettings();
            // The border setting is a percentage that shrinks the quad toward the centre, e.g. 10
            // gives 0.9, so an edge at 1.0 moves to 0.9.
            float border = 1.0f - EmulatorSettings.extDisplayBorder / 100.0f;

            // Two triangles, (x0,y1),(x0,y0),(x1,y0) and (x0,y1),(x1,y0),(x1,y1), same corner
            // order as the texture coordinates.
            vertices[0] = rect.x0 * border;
            vertices[1] = rect.y1 * border;
            vertices[2] = rect.x0 * border;
            vertices[3] = rect.y0 * border;
            vertices[4] = rect.x1 * border;
            vertices[5] = rect.y0 * border;
            vertices[6] = rect.x0 * border;
            vertices[7] = rect.y1 * border;
            vertices[8] = rect.x1 * border;
            vertices[9] = rect.y0 * border;
            vertices[10] = rect.x1 * border;
            vertices[11] = rect.y1 * border;

            // Truncated to int, e.g. a width of 256 with border 0.9 gives 230.
            contentWidth = (int) (layoutState.topScreen.width * border);
            contentHeight = (int) (layoutState.topScreen.height * border);

            vertexBuffer.put(vertices);
            ((Buffer) vertexBuffer).flip();
            // Overwrites only the first 48 bytes, leaving the full-screen quad and texture
            // coordinates untouched.
            glBufferSubData(GL_ARRAY_BUFFER, 0, size, vertexBuffer);
        }

        public void pause() {
        }

        public void resume() {
            texUpdateTime = 0.0f;
        }

        public void setLayout(int layout) {
            // Any layout value other than 3 or 4 is ignored and leaves the current quad in place.
            if (layout == 3 || layout == 4)
                dirty = true;
        }

        @Override
        public void onDrawFrame(GL10 gl10) {
            if (dirty) {
                updateVertices();
                dirty = false;
            }

            glClear(GL_COLOR_BUFFER_BIT);

            // Keeps only the lowest bit, so the screen index is 0 or 1, e.g. 3 gives 1.
            int screen = EmulatorSettings.extDisplayScreen & 1;

            // Six is the number of vertices in each quad stored in the buffer.
            DraSticJNI.extfxRender(textureId, screen, 0, 6, contentWidth, contentHeight);

            glBindTexture(GL_TEXTURE_2D, 0);
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            glViewport(0, 0, width, height);
            glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            checkGlError("init (" + width + "x" + height + ")");

            // Rebuilt on every size change so the layout geometry matches the new surface, and
            // dirty forces the quad to be recomputed on the next frame.
            renderTarget = new LayoutStore(context, width, height, true);
            dirty = true;

            int size = 48;
            float[] vertices = new float[] {
                -1.0f, 1.0f,
                -1.0f, -1.0f,
                1.0f, -1.0f,

                -1.0f, 1.0f,
                1.0f, -1.0f,
                1.0f, 1.0f,
            };

            FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.put(vertices);
            ((Buffer) vertexBuffer).flip();
            // The fixed full-screen quad goes at bytes 48 to 96, between the layout quad and the
            // texture coordinates.
            glBufferSubData(GL_ARRAY_BUFFER, size, size, vertexBuffer);

            // Texture size doubles from 256x192 to 512x384 when the high-resolution 3D setting is
            // on, matching the sizes used in onSurfaceCreated.
            int texWidth = EmulatorSettings.gameHires3D ? 512 : 256;
            int texHeight = EmulatorSettings.gameHires3D ? 384 : 192;
            DraSticJNI.extfxSetup(texWidth, texHeight, 0, 0, width, height);
            ControllerUtil.log("Video:: External display 'onSurfaceChanged' " + width + "x" + height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            int texWidth = EmulatorSettings.gameHires3D ? 512 : 256;
            int texHeight = EmulatorSettings.gameHires3D ? 384 : 192;
            // 2 * 48 is 96, the byte offset at which uploadTexCoords places the texture
            // coordinates.
            DraSticJNI.extfxLoad(EmulatorSettings.getShaderPath(), 0,  2 * 48);

            glActiveTexture(GL_TEXTURE0);

            int textureIds[] = new int[1];
            glGenTextures(1, textureIds, 0);
            textureId = textureIds[0];

            glBindTexture(GL_TEXTURE_2D, textureId);

            int internalFormat;
            int format;
            int type;

            // The 16-bit setting chooses RGB 5-6-5 texels instead of 8-bit RGBA.
            if (!EmulatorSettings.gameGlUse16Bit) {
                internalFormat = GL_RGBA;
                format = GL_RGBA;
                type = GL_UNSIGNED_BYTE;
            } else {
                internalFormat = GL_RGB;
                format = GL_RGB;
                type = GL_UNSIGNED_SHORT_5_6_5;
            }

            // Passing null allocates storage for the texture without uploading any pixels.
            glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, texWidth, texHeight, 0, format, type, null);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

            int buffers[] = new int[1];
            glGenBuffers(1, buffers, 0);
            vertexBufferId = buffers[0];
            glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId);
            // 4 * 48 is 192 bytes, room for two 12-float quads and 24 texture-coordinate floats;
            // it must exist before any glBufferSubData call writes into it.
            glBufferData(GL_ARRAY_BUFFER, 4 * 48, null, GL_STATIC_DRAW);

            uploadTexCoords(false);
            glEnable(GL_BLEND);
            glBindTexture(GL_TEXTURE_2D, 0);

            // Marks the quad dirty so the first frame computes it.
            setLayout(4);
            ControllerUtil.log("Video:: External display 'onSurfaceCreated'");
        }
    }
}
