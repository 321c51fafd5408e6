/*
 * Shows a stream of I420 frames with OpenGL ES 2.0 and draws only when asked. The setters store
 * the latest planes, rotation and scale, then call requestRender. On the render thread,
 * onDrawFrame copies the planes into three luminance textures under the same lock, builds one
 * matrix from frame size, view size, rotation and scale, and draws a quad whose fragment shader
 * turns the samples into RGB.
 */
package com.drasano.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Preview view: draws the latest I420 frame with OpenGL ES 2.0, fitted into the view with its
 * aspect ratio kept, turned by the set rotation and enlarged by the set scale around the centre.
 * Where there is no frame the view is black.
 */
public class JfGLSurfaceView extends GLSurfaceView {

    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMatrix * aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    // BT.601 video range YUV to RGB
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sY;\n" +
            "uniform sampler2D sU;\n" +
            "uniform sampler2D sV;\n" +
            "void main() {\n" +
            "    float y = 1.164 * (texture2D(sY, vTexCoord).r - 0.0625);\n" +
            "    float u = texture2D(sU, vTexCoord).r - 0.5;\n" +
            "    float v = texture2D(sV, vTexCoord).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
            "}\n";

    /**
     * Corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right), so four
     * vertices make one square; the model matrix stretches it to frame size.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    // Texture row 0 is the top row of the frame
    private static final float[] TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    /**
     * Guards the size fields and the three plane arrays together, so the render thread never
     * uploads one frame's planes with another frame's size.
     */
    private final Object frameLock = new Object();
    private int frameWidth, frameHeight;
    private byte[] yData, uData, vData;
    private volatile int rotateDegree = 0;
    private volatile float scale = 1.0f;
    /**
     * While this is set, new frames are still stored but not drawn, so resume() shows the most
     * recent one.
     */
    private volatile boolean isPause = false;

    public JfGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The ES version has to be set before setRenderer, and setRenderMode only after it; in
        // RENDERMODE_WHEN_DIRTY nothing is drawn without requestRender.
        setEGLContextClientVersion(2);
        setRenderer(new YuvRenderer());
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Keeps the frame (the arrays are not copied) and draws it unless paused.
     */
    public void setYUVData(int width, int height, byte[] y, byte[] u, byte[] v) {
        // Callers must not write into the arrays after handing them over, because the render
        // thread reads them later.
        synchronized (frameLock) {
            frameWidth = width;
            frameHeight = height;
            yData = y;
            uData = u;
            vData = v;
        }
        if (!isPause) {
            requestRender();
        }
    }

    /**
     * Clockwise rotation of the frame in degrees (0, 90, 180, 270).
     */
    public void setRotate(int degree) {
        rotateDegree = degree;
        requestRender();
    }

    public void setScale(float scale) {
        this.scale = scale;
        requestRender();
    }

    /**
     * Drops the current frame so the view shows black.
     */
    public void setBlackBackground() {
        // onDrawFrame checks only yData, so from here on it clears to black and returns; the size
        // fields are kept.
        synchronized (frameLock) {
            yData = null;
            uData = null;
            vData = null;
        }
        requestRender();
    }

    /**
     * Stops drawing and releases the GL surface until resume().
     */
    public void pause() {
        // The flag makes repeated pause() or resume() calls do nothing, so GLSurfaceView's onPause
        // and onResume stay paired.
        if (!isPause) {
            isPause = true;
            onPause();
        }
    }

    public void resume() {
        if (isPause) {
            isPause = false;
            onResume();
            requestRender();
        }
    }

    private class YuvRenderer implements GLSurfaceView.Renderer {
        private int program;
        private int positionHandle, texCoordHandle, matrixHandle;
        /**
         * Texture names for the Y, U and V planes; index i is also the texture unit that sampler i
         * reads.
         */
        private final int[] textures = new int[3];
        private final float[] projection = new float[16];
        private final float[] model = new float[16];
        private final float[] mvp = new float[16];
        private int viewWidth, viewHeight;
        private FloatBuffer vertexBuffer = floatBuffer(VERTICES);
        private FloatBuffer texCoordBuffer = floatBuffer(TEX_COORDS);

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Runs each time a new GL context is made, so the program and textures are built again
            // here.
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);
            positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
            texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
            matrixHandle = GLES20.glGetUniformLocation(program, "uMatrix");

            GLES20.glGenTextures(3, textures, 0);
            for (int texture : textures) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                // OpenGL ES 2.0 needs CLAMP_TO_EDGE and non-mipmap filters to sample textures
                // whose sides are not powers of two, such as 640x480 frames.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
            // The plane rows have no padding; with the default alignment of 4, an odd chroma row,
            // e.g. 319 bytes for a 638-wide frame, would be read skewed.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            viewWidth = width;
            viewHeight = height;
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Clearing comes first, so the early return below leaves a black view.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            int width, height;
            synchronized (frameLock) {
                if (yData == null || frameWidth <= 0 || frameHeight <= 0) {
                    return;
                }
                width = frameWidth;
                height = frameHeight;
                // Uploaded inside the lock so that setYUVData cannot swap the arrays during the
                // copy; the chroma planes are half size in each direction.
                upload(0, yData, width, height);
                upload(1, uData, width / 2, height / 2);
                upload(2, vData, width / 2, height / 2);
            }

            // Frame pixels -> rotated -> fitted and scaled -> view pixels
            int degree = rotateDegree;
            // Example: a 640x480 frame turned 90 degrees in a 1080x1920 view counts as 480x640;
            // fit = min(2.25, 3) = 2.25, so it is drawn 1080x1440, centred.
            boolean isSideways = degree % 180 != 0;
            float shownWidth = isSideways ? height : width;
            float shownHeight = isSideways ? width : height;
            float fit = Math.min(viewWidth / shownWidth, viewHeight / shownHeight);
            Matrix.orthoM(projection, 0, -viewWidth / 2f, viewWidth / 2f, -viewHeight / 2f, viewHeight / 2f, -1f, 1f);
            Matrix.setIdentityM(model, 0);
            Matrix.scaleM(model, 0, fit * scale, fit * scale, 1f);
            // rotateM turns counter-clockwise for a positive angle, hence the minus. Each call
            // multiplies on the right, so a vertex is scaled to frame pixels first, then rotated,
            // then fitted and scaled.
            Matrix.rotateM(model, 0, -degree, 0f, 0f, 1f);
            Matrix.scaleM(model, 0, width / 2f, height / 2f, 1f);
            Matrix.multiplyMM(mvp, 0, projection, 0, model, 0);

            GLES20.glUseProgram(program);
            GLES20.glUniformMatrix4fv(matrixHandle, 1, false, mvp, 0);
            String[] samplers = {"sY", "sU", "sV"};
            for (int i = 0; i < 3; i++) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
            }
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(texCoordHandle);
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(positionHandle);
            GLES20.glDisableVertexAttribArray(texCoordHandle);
        }

        private void upload(int index, byte[] data, int width, int height) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[index]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
        }

        private int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }

        /**
         * Four bytes per float; position(0) after put rewinds the buffer so GL reads from the
         * first value.
         */
        private FloatBuffer floatBuffer(float[] values) {
            FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            buffer.put(values).position(0);
            return buffer;
        }
    }
}
