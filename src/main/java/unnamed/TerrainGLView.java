/*
 * Turns settings, sensor matrices and touch gestures into calls on the one TopographerRenderer
 * made in the constructor, each followed by requestRender. New area data goes through queueEvent
 * to reach the renderer on the rendering thread. The last pointer position drives one-finger
 * dragging, and the spacing and zoom saved when a second finger lands drive pinch zoom. With
 * auto-rotate on, the matrix from updateRotation supplies the rotation instead of drags.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * OpenGL ES 2.0 view of the areas' terrain, drawn by TopographerRenderer: one finger turns
 * (sideways) and tilts (up and down) the model, two fingers zoom. With auto-rotate on, the device's
 * rotation matrix turns it instead.
 */
public class TerrainGLView extends GLSurfaceView {

    private final TopographerRenderer renderer;
    private float lastX;
    private float lastY;
    private float startSpacing;
    private float startZoom;
    private boolean autoRotate = false;

    public TerrainGLView(Context context, ArrayList areas, int units) {
        super(context);
        // Must come before setRenderer so GLSurfaceView creates an OpenGL ES 2.0 context for the
        // renderer's shaders.
        setEGLContextClientVersion(2);
        renderer = new TopographerRenderer(areas, units);
        setRenderer(renderer);
    }

    public TopographerRenderer getRenderer() {
        return renderer;
    }

    public void setData(ArrayList areas, int units) {
        queueEvent(() -> renderer.setData(areas, units));
        requestRender();
    }

    public void setShowTerrain(boolean show) {
        renderer.setDrawPrimary(show);
        requestRender();
    }

    public void setShowFaces(boolean show) {
        renderer.setDrawSecondary(show);
        requestRender();
    }

    public void setShowContours(boolean show) {
        renderer.setDrawTertiary(show);
        requestRender();
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
        renderer.setUseCustomMatrix(autoRotate);
        requestRender();
    }

    /**
     * The sensor's rotation matrix (3x3 or 4x4, row-major as SensorManager gives it) becomes the
     * model rotation, transposed to OpenGL's column-major order.
     */
    public void updateRotation(float[] rotationMatrix) {
        if (!autoRotate || rotationMatrix == null) return;
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        // A 9-element array is read with stride 3 and anything else with stride 4; only the 3x3
        // rotation part is copied, so translation stays at identity.
        int size = rotationMatrix.length == 9 ? 3 : 4;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                matrix[row * 4 + col] = rotationMatrix[col * size + row];
            }
        }
        renderer.setCustomMatrix(matrix);
        requestRender();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                startSpacing = spacing(event);
                startZoom = renderer.zoom;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    if (startSpacing > 0) {
                        // Zoom follows the change in finger spacing, e.g. zoom 1 at 200 px apart
                        // becomes 1.5 at 300 px, then is clamped from 0.25 to four times maxZoom;
                        // the startSpacing check skips coincident fingers.
                        float zoom = startZoom * spacing(event) / startSpacing;
                        renderer.setZoom(Math.max(0.25f, Math.min(renderer.maxZoom * 4, zoom)));
                    }
                } else if (!autoRotate) {
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    // A drag across the whole width adds 180 degrees of tilt, and one down the
                    // whole height adds 90 degrees of rotation angle, kept within -90 to 0;
                    // Math.max avoids dividing by a zero size before layout.
                    renderer.setTilt(renderer.tilt + dx * 180.0f / Math.max(getWidth(), 1), null);
                    renderer.setRotationAngle(Math.max(-90.0f, Math.min(0.0f, renderer.getRotationAngle() + dy * 90.0f / Math.max(getHeight(), 1))));
                }
                lastX = event.getX();
                lastY = event.getY();
                requestRender();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Continues the drag from the finger that stays down (index 1 when pointer 0
                // lifted), so the next move does not jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
