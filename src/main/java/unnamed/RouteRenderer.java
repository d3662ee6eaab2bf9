package unnamed;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Draws the edges of SurveyPlan faces as GL_LINES, in local metres, in one flat colour.
 */
public class RouteRenderer {
    public final FloatBuffer vertexBuffer;
    public final int program;
    public final String vertexShaderCode =
            "uniform mat4 uMVPMatrix;" +
                    "attribute vec4 vPosition;" +
                    "void main() {" +
                    "  gl_Position = uMVPMatrix * vPosition;" +
                    "}";
    public final String fragmentShaderCode =
            "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "void main() {" +
                    "  gl_FragColor = vColor;" +
                    "}";
    public int positionHandle;
    public int colorHandle;
    public int mvpHandle;
    /**
     * Static, so every instance shares it and each buildVertices call replaces it. A renderer
     * keeps its own copy only in vertexBuffer.
     */
    public static float vertices[] = new float[0];

    public int vertexCount = vertices.length / 3;
    public final int stride = 3 * 4; // 3 floats per vertex
    public int mode;
    /**
     * RGBA, opaque blue.
     */
    public float color[] = {0.0f, 0.0f, 1.0f, 1.0f};

    /**
     * Runs GL calls, so it needs the thread with the current GL context.
     */
    public RouteRenderer(ArrayList<SurveyPlan> faces, int mode) {
        this.mode = mode;
        buildVertices(faces);
        // initialize vertex byte buffer for shape coordinates
        vertexCount = vertices.length / 3;
        // Direct buffer in native byte order, which is what GL reads.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4); // 4 bytes per float
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        // put leaves the position at the end, and GL reads from the current position.
        vertexBuffer.position(0);

        // prepare shaders and OpenGL program
        int vertexShader = TopographerRenderer.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = TopographerRenderer.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        program = GLES20.glCreateProgram();             // create empty OpenGL Program
        GLES20.glAttachShader(program, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(program, fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(program);                  // create OpenGL program executable
    }

    /**
     * Attribute and uniform locations are looked up again on every draw. vertexCount vertices make
     * vertexCount/2 segments.
     */
    public void draw(float[] mvpMatrix) {
        // Add program to OpenGL environment
        GLES20.glUseProgram(program);

        // get handle to vertex shader's vPosition member
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");

        // Enable a handle to the triangle vertices
        GLES20.glEnableVertexAttribArray(positionHandle);

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(positionHandle, 3,
                GLES20.GL_FLOAT, false,
                stride, vertexBuffer);

        // get handle to fragment shader's vColor member
        colorHandle = GLES20.glGetUniformLocation(program, "vColor");

        // Set color for drawing the shape
        GLES20.glUniform4fv(colorHandle, 1, color, 0);

        // get handle to shape's transformation matrix
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");

        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);

        // Draw the shape
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertexCount);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(positionHandle);

    }


    // Each face contributes three line segments (its edges), projected to local metres
    public final void buildVertices(ArrayList<SurveyPlan> faces) {

        // Counts line segments, three per face. getFaceCount must match what getFaces returns, or
        // the array is sized wrong.
        int nFaces = 0;
        for (SurveyPlan route : faces) {
            nFaces += route.getFaceCount() * 3;
        }

        // Six floats per segment, two xyz endpoints. For example, 2 faces give 6 segments and 36
        // floats.
        vertices = new float[nFaces * 2 * 3];

        // Starts at -1 because each segment is pre-incremented.
        int i = -1;

        for (int indexE = 0; indexE < faces.size(); indexE++) {
            for (Face f : (ArrayList<Face>) faces.get(indexE).getFaces()) {
                i++;
                // About 111320 m per degree of longitude at the equator, scaled by cos(latitude).
                // At 60°, one degree is about 55660 m.
                vertices[i * 6 + 0] = (float) (f.getLongitude1() * 111320.0 * Math.cos(Math.toRadians(f.getLatitude1())));
                // About 110574 m per degree of latitude.
                vertices[i * 6 + 1] = (float) (f.getLatitude1() * 110574.0);
                vertices[i * 6 + 2] = (float) (f.getHeight1());

                vertices[i * 6 + 3] = (float) (f.getLongitude2() * 111320.0 * Math.cos(Math.toRadians(f.getLatitude2())));
                vertices[i * 6 + 4] = (float) (f.getLatitude2() * 110574.0);
                vertices[i * 6 + 5] = (float) (f.getHeight2());
                i++;

                vertices[i * 6 + 0] = (float) (f.getLongitude2() * 111320.0 * Math.cos(Math.toRadians(f.getLatitude2())));
                vertices[i * 6 + 1] = (float) (f.getLatitude2() * 110574.0);
                vertices[i * 6 + 2] = (float) (f.getHeight2());

                vertices[i * 6 + 3] = (float) (f.getLongitude3() * 111320.0 * Math.cos(Math.toRadians(f.getLatitude3())));
                vertices[i * 6 + 4] = (float) (f.getLatitude3() * 110574.0);
                vertices[i * 6 + 5] = (float) (f.getHeight3());
                i++;

                vertices[i * 6 + 0] = (float) (f.getLongitude3() * 111320.0 * Math.cos(Math.toRadians(f.getLatitude3())));
                vertices[i * 6 + 1] = (float) (f.getLatitude3() * 110574.0);
                vertices[i * 6 + 2] = (float) (f.getHeight3());

                vertices[i * 6 + 3] = (float) (f.getLongitude1() * 111320.0 * Math.cos(Math.toRadians(f.getLatitude1())));
                vertices[i * 6 + 4] = (float) (f.getLatitude1() * 110574.0);
                vertices[i * 6 + 5] = (float) (f.getHeight1());
            }
        }
    }

    /**
     * Rebuilds the shared vertex array and stores the mode.
     */
    public void update(ArrayList<SurveyPlan> faces, int mode) {
        this.mode = mode;
        buildVertices(faces);
    }
}
