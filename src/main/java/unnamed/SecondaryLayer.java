/*
 * Turns each face of every SurveyPlan in the list into its three edges for GL_LINES drawing. Each
 * edge is two vertices of projected x, projected y and raw height, so a face yields 18 floats.
 */
package unnamed;

import android.opengl.GLES20;

import java.util.ArrayList;

/**
 * The edges of the faces as lines (as RouteRenderer builds them).
 */
public class SecondaryLayer extends TerrainLayer {

    public SecondaryLayer(ArrayList dataList, int units) {
        // The fixed four-float array goes to TerrainLayer together with the GL_LINES mode.
        super(dataList, units, GLES20.GL_LINES, new float[]{0.0f, 0.0f, 1.0f, 1.0f});
    }

    @Override
    public float[] buildVertices(ArrayList dataList) {
        ArrayList<Float> out = new ArrayList<>();
        for (Object plan : dataList) {
            for (Object face : ((SurveyPlan) plan).getFaces()) {
                Face f = (Face) face;
                double[][] c = {{f.getLatitude1(), f.getLongitude1(), f.getHeight1()},
                        {f.getLatitude2(), f.getLongitude2(), f.getHeight2()},
                        {f.getLatitude3(), f.getLongitude3(), f.getHeight3()}};
                for (int k = 0; k < 3; k++) {
                    // Pairs corner k with corner (k+1)%3, giving edges 1-2, 2-3 and 3-1, so each
                    // triangle closes.
                    for (double[] p : new double[][]{c[k], c[(k + 1) % 3]}) {
                        // x takes latitude and longitude, y only latitude, and the height is
                        // stored as it is.
                        out.add(x(p[0], p[1]));
                        out.add(y(p[0]));
                        out.add((float) p[2]);
                    }
                }
            }
        }
        // Unboxes the Float list into the primitive array returned to the layer.
        float[] vertices = new float[out.size()];
        for (int i = 0; i < vertices.length; i++) vertices[i] = out.get(i);
        return vertices;
    }
}
