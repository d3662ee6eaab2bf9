/*
 * Draws three data layers with OpenGL ES 2.0 on the GLSurfaceView render thread. onSurfaceCreated
 * sets the clear colour, face culling and line width and builds the layers from the stored data;
 * onSurfaceChanged records the view size and aspect ratio. Each onDrawFrame rebuilds the
 * projection, model and view matrices from zoom, tilt, rotation and center, multiplies them into
 * mvpMatrix and hands it to each enabled layer. The layers are null until onSurfaceCreated, so
 * drawing relies on that callback order.
 */
package unnamed;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.util.TypedValue;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TopographerRenderer implements GLSurfaceView.Renderer {
    public ArrayList dataList;
    public PrimaryLayer primaryLayer;
    public SecondaryLayer secondaryLayer;
    public TertiaryLayer tertiaryLayer;
    public boolean useCustomMatrix;
    public final float maxZoom;
    public float aspectRatio;
    public final float[] modelViewMatrix;
    public final float[] mvpMatrix;
    public final float[] projectionMatrix;
    public int viewWidth;
    public int viewHeight;
    public final float[] lookAtMatrix;
    public final float[] baseMatrix;
    public final float[] modelMatrix;
    /**
     * Used only when useCustomMatrix is true, as the right-hand factor after baseMatrix.
     */
    public float[] customMatrix;
    public int dataCount;
    /**
     * These view parameters are volatile so setter calls from other threads are seen when
     * onDrawFrame reads them.
     */
    public volatile float rotationAngle;
    public volatile float zoom;
    /**
     * Pan offset in the same units as viewWidth and viewHeight; onDrawFrame reads two elements.
     */
    public volatile float[] center;
    public volatile float tilt;
    public boolean drawPrimary;
    public boolean drawSecondary;
    public boolean drawTertiary;
    public FrameListener frameListener;
    public final float[] scratchVec3;
    public final float[] scratchVec2;

    public interface FrameListener {
        void onFrame();
    }

    /**
     * Only stores the data, because the layers are created in onSurfaceCreated.
     */
    public TopographerRenderer(ArrayList dataList, int dataCount) {
        super();
        useCustomMatrix = false;
        maxZoom = 2.0f;
        modelViewMatrix = new float[16];
        mvpMatrix = new float[16];
        projectionMatrix = new float[16];
        lookAtMatrix = new float[16];
        baseMatrix = new float[16];
        modelMatrix = new float[16];
        customMatrix = new float[16];
        rotationAngle = 0.0f;
        zoom = 1.0f;
        center = new float[]{0.0f, 0.0f};
        tilt = 0.0f;
        drawPrimary = true;
        drawSecondary = true;
        drawTertiary = true;
        scratchVec3 = new float[]{0.0f, 0.0f, 0.0f};
        scratchVec2 = new float[]{0.0f, 0.0f};
        this.dataList = dataList;
        this.dataCount = dataCount;
    }

    /**
     * Creates, sources and compiles a shader of the given GLES20 type and returns its handle; the
     * caller queries the compile status.
     */
    public static int compileShader(int type, String shaderSrc) {
        int glCreateShader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(glCreateShader, shaderSrc);
        GLES20.glCompileShader(glCreateShader);
        return glCreateShader;
    }

    /**
     * The null checks let this run before onSurfaceCreated; in that case only the fields change,
     * and the layers pick up the data when they are built.
     */
    public void setData(ArrayList dataList, int dataCount) {
        this.dataList = dataList;
        this.dataCount = dataCount;
        if (this.primaryLayer != null) {
            primaryLayer.setData(this.dataList, this.dataCount);
        }
        if (this.secondaryLayer != null) {
            secondaryLayer.setData(this.dataList, this.dataCount);
        }
        if (this.tertiaryLayer != null) {
            tertiaryLayer.setData(this.dataList, this.dataCount);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Math.acos(1.0f / 3.0f);
        // asin(0.5) is pi/6, so tan gives about 0.577, a 60 degree vertical field of view at near
        // distance 1 when zoom is 1; zoom 2 halves it to about 0.289.
        double asin = Math.asin(0.5);
        // Half-height of the near plane, shrinking as the zoom grows
        float n = (float) Math.tan(asin) * 1.0f / zoom;
        // Near 1 and far 3 bracket the z 0 plane that the eye at z 2 looks at.
        Matrix.frustumM(projectionMatrix, 0, -n * aspectRatio, n * aspectRatio, -n * 1, 1 * n, 1, 3);
        // 16384 is GL_COLOR_BUFFER_BIT, so only the colour buffer is cleared each frame.
        GLES20.glClear(16384);
        Matrix.setIdentityM(modelMatrix, 0);
        if (useCustomMatrix) {
            Matrix.multiplyMM(modelMatrix, 0, baseMatrix, 0, customMatrix, 0);
        } else {
            // rotateM post-multiplies, so the axis rotation acts first and the z tilt second; with
            // tilt 90 the axis is (0, -1, 0), which the tilt carries onto screen x, so
            // rotationAngle always pitches about the horizontal screen axis.
            Matrix.rotateM(modelMatrix, 0, tilt, 0.0f, 0.0f, 1);
            Matrix.rotateM(modelMatrix, 0, rotationAngle, (float) Math.cos(Math.toRadians(tilt)), -(float) Math.sin(Math.toRadians(tilt)), 0.0f);
        }
        // In post-multiplied order the translation acts first, moving the primary layer's centre
        // to the origin before scaling; all three layers share this framing.
        Matrix.scaleM(modelMatrix, 0, primaryLayer.scale, primaryLayer.scale, primaryLayer.scale);
        Matrix.translateM(modelMatrix, 0, -primaryLayer.centerX, -primaryLayer.centerY, -primaryLayer.centerZ);
        // Eye and target share x and y, so panning shifts the view without turning it; a center[0]
        // of viewWidth/2 moves the eye by 2·n·aspectRatio, which is half the visible width at z 0.
        Matrix.setLookAtM(lookAtMatrix, 0, 2 * center[0] * n * aspectRatio / viewWidth * 2, 2 * center[1] * n / viewHeight * 2, 2, 2 * center[0] * n * aspectRatio / viewWidth * 2, 2 * center[1] * n / viewHeight * 2, 0.0f, 0.0f, 1.0f, 0.0f);
        Matrix.multiplyMM(modelViewMatrix, 0, lookAtMatrix, 0, modelMatrix, 0);
        // Projection times view times model, so model transforms apply to vertices first.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
        if (this.drawPrimary) {
            primaryLayer.draw(mvpMatrix);
        }
        if (drawSecondary) {
            secondaryLayer.draw(mvpMatrix);
        }
        if (drawTertiary) {
            tertiaryLayer.draw(mvpMatrix);
        }
        // Copied to a local so a clearFrameListener between the check and the call cannot lead to
        // a call on null.
        FrameListener listener = frameListener;
        if (listener != null) {
            listener.onFrame();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        viewWidth = width;
        viewHeight = height;
        // The casts avoid integer division; a zero height gives Infinity, or NaN when the width is
        // also zero.
        aspectRatio = (float) width / (float) height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int color;
        if (Build.VERSION.SDK_INT >= 23) {
            // Context.getColor exists from API 23; older releases use the Resources method.
            color = MyApplication.getAppContext().getColor(R.color.main_background);
        } else {
            color = MyApplication.getAppContext().getResources().getColor(R.color.main_background);
        }
        // Unpacks the ARGB int into red bits 16-23, green 8-15, blue 0-7 and alpha 24-31, each
        // divided by 255, so an alpha byte of 0x80 gives about 0.502.
        GLES20.glClearColor(((color >> 16) & 0xFF) / 255.0f, ((color >> 8) & 0xFF) / 255.0f, (color & 0xFF) / 255.0f, ((color >>> 24) & 0xFF) / 255.0f);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        // One density-independent pixel converted to device pixels, for example 3.0 at density 3.
        GLES20.glLineWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, MyApplication.getAppContext().getResources().getDisplayMetrics()));
        // No code in this class changes baseMatrix after this, so custom mode uses customMatrix as
        // it is.
        Matrix.setIdentityM(baseMatrix, 0);
        // Layers are rebuilt whenever the surface is created, using the latest data stored by
        // setData.
        primaryLayer = new PrimaryLayer(dataList, dataCount);
        secondaryLayer = new SecondaryLayer(dataList, dataCount);
        tertiaryLayer = new TertiaryLayer(dataList, dataCount);
    }

    public void setUseCustomMatrix(boolean useCustomMatrix) {
        this.useCustomMatrix = useCustomMatrix;
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    /**
     * Keeps the caller's array, so the caller's later edits show in the next frame.
     */
    public void setCustomMatrix(float[] matrix) {
        customMatrix = matrix;
    }

    public void clearFrameListener() {
        frameListener = null;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * Keeps the caller's array, which needs at least two elements.
     */
    public void setCenter(float[] center) {
        this.center = center;
    }

    public void setTilt(float tilt, float[] scales) {
        this.tilt = tilt;
    }

    public void setDrawSecondary(boolean draw) {
        drawSecondary = draw;
    }

    public void setDrawTertiary(boolean draw) {
        drawTertiary = draw;
    }

    public void setDrawPrimary(boolean draw) {
        drawPrimary = draw;
    }

    public void setRotationAngle(float rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    /**
     * Zoom divides the near-plane half-height, so zero breaks the frustum; 2 halves the visible
     * width and height.
     */
    public void setZoom(float zoom) {
        this.zoom = zoom;
    }
}
