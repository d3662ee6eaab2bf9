package unnamed;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Common part of the 3D terrain layers: the areas (SurveyPlan) projected to local metres from one
 * origin (x east, y north, z height), one colour, and the extent that centres and scales
 * the scene into the renderer's unit cube. Each layer builds its vertices and draws them with its
 * own primitive.
 */
public abstract class TerrainLayer {
    public static final String vertexShaderCode =
            "uniform mat4 uMVPMatrix;" +
                    "attribute vec4 vPosition;" +
                    "void main() {" +
                    "  gl_Position = uMVPMatrix * vPosition;" +
                    "}";
    public static final String fragmentShaderCode =
            "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "void main() {" +
                    "  gl_FragColor = vColor;" +
                    "}";
    public final int program;
    public FloatBuffer vertexBuffer;
    public int vertexCount;
    public final float[] color;
    public final int primitive;
    public int units;
    public float centerX;
    public float centerY;
    public float centerZ;
    public float scale = 1.0f;

    public TerrainLayer(ArrayList dataList, int units, int primitive, float[] color) {
        this.primitive = primitive;
        this.color = color;
        int vertexShader = TopographerRenderer.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = TopographerRenderer.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        setData(dataList, units);
    }

    /**
     * Every vertex is placed in metres from this one origin of the areas (the middle of their
     * faces), with the origin's latitude in the cosine: the same ground for every layer, true
     * right angles, and small numbers that floats hold to the millimetre.
     */
    public double originLatitude;
    public double originLongitude;

    public float x(double latitude, double longitude) {
        return (float) ((longitude - originLongitude) * 111320.0 * Math.cos(Math.toRadians(originLatitude)));
    }

    public float y(double latitude) {
        return (float) ((latitude - originLatitude) * 110574.0);
    }

    public void setOrigin(ArrayList dataList) {
        double minLat = Double.POSITIVE_INFINITY, maxLat = Double.NEGATIVE_INFINITY;
        double minLon = Double.POSITIVE_INFINITY, maxLon = Double.NEGATIVE_INFINITY;
        for (Object plan : dataList) {
            for (Object item : ((SurveyPlan) plan).getFaces()) {
                Face f = (Face) item;
                for (double lat : new double[]{f.getLatitude1(), f.getLatitude2(), f.getLatitude3()}) {
                    minLat = Math.min(minLat, lat);
                    maxLat = Math.max(maxLat, lat);
                }
                for (double lon : new double[]{f.getLongitude1(), f.getLongitude2(), f.getLongitude3()}) {
                    minLon = Math.min(minLon, lon);
                    maxLon = Math.max(maxLon, lon);
                }
            }
        }
        originLatitude = minLat > maxLat ? 0.0 : (minLat + maxLat) / 2.0;
        originLongitude = minLon > maxLon ? 0.0 : (minLon + maxLon) / 2.0;
    }

    public void setData(ArrayList dataList, int units) {
        this.units = units;
        setOrigin(dataList == null ? new ArrayList() : dataList);
        float[] vertices = buildVertices(dataList == null ? new ArrayList() : dataList);
        vertexCount = vertices.length / 3;
        computeExtent(dataList == null ? new ArrayList() : dataList);
        ByteBuffer bb = ByteBuffer.allocateDirect(Math.max(vertices.length, 1) * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = bb.asFloatBuffer();
        buffer.put(vertices);
        buffer.position(0);
        vertexBuffer = buffer;
    }

    /**
     * The extent of every face corner of every area: its middle becomes the centre, and its
     * largest side maps to 2 units, so the scene fits the renderer's view.
     */
    public void computeExtent(ArrayList dataList) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        for (Object plan : dataList) {
            for (Object item : ((SurveyPlan) plan).getFaces()) {
                Face f = (Face) item;
                double[][] corners = {{f.getLatitude1(), f.getLongitude1(), f.getHeight1()},
                        {f.getLatitude2(), f.getLongitude2(), f.getHeight2()},
                        {f.getLatitude3(), f.getLongitude3(), f.getHeight3()}};
                for (double[] c : corners) {
                    float px = x(c[0], c[1]), py = y(c[0]), pz = (float) c[2];
                    minX = Math.min(minX, px); maxX = Math.max(maxX, px);
                    minY = Math.min(minY, py); maxY = Math.max(maxY, py);
                    minZ = Math.min(minZ, pz); maxZ = Math.max(maxZ, pz);
                }
            }
        }
        if (minX > maxX) {
            centerX = centerY = centerZ = 0.0f;
            scale = 1.0f;
            return;
        }
        centerX = (minX + maxX) / 2.0f;
        centerY = (minY + maxY) / 2.0f;
        centerZ = (minZ + maxZ) / 2.0f;
        float extent = Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
        scale = extent > 0.0f ? 2.0f / extent : 1.0f;
    }

    public abstract float[] buildVertices(ArrayList dataList);

    public void draw(float[] mvpMatrix) {
        if (vertexCount == 0) return;
        GLES20.glUseProgram(program);
        int positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "vColor"), 1, color, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glDrawArrays(primitive, 0, vertexCount);
        GLES20.glDisableVertexAttribArray(positionHandle);
    }
}
