/*
 * Turns the faces of all survey plans into one flat float array of triangles. The TerrainLayer
 * base draws them as GL_TRIANGLES in a fixed RGBA colour. Each face adds nine floats: three
 * corners of x, y and height.
 */
package unnamed;

import android.opengl.GLES20;

import java.util.ArrayList;

/**
 * The terrain surface: every face of every area as a filled triangle, wound counter-clockwise as
 * the renderer's face culling needs.
 */
public class PrimaryLayer extends TerrainLayer {

    public PrimaryLayer(ArrayList dataList, int units) {
        super(dataList, units, GLES20.GL_TRIANGLES, new float[]{0.55f, 0.71f, 0.35f, 1.0f});
    }

    @Override
    public float[] buildVertices(ArrayList dataList) {
        ArrayList<Face> faces = new ArrayList<>();
        for (Object plan : dataList) {
            for (Object face : ((SurveyPlan) plan).getFaces()) faces.add((Face) face);
        }
        float[] vertices = new float[faces.size() * 9];
        int i = 0;
        for (Face f : faces) {
            float x1 = x(f.getLatitude1(), f.getLongitude1()), y1 = y(f.getLatitude1());
            float x2 = x(f.getLatitude2(), f.getLongitude2()), y2 = y(f.getLatitude2());
            float x3 = x(f.getLatitude3(), f.getLongitude3()), y3 = y(f.getLatitude3());
            // This is the sign of the 2D cross product of the two edges leaving the first corner.
            // For corners (0,0), (1,0), (0,1) it is 1, so the order is kept. A negative sign swaps
            // the second and third corners, and a degenerate face with sign 0 keeps its order.
            boolean counterClockwise = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1) >= 0;
            float[] first = {x1, y1, (float) f.getHeight1()};
            float[] second = {x2, y2, (float) f.getHeight2()};
            float[] third = {x3, y3, (float) f.getHeight3()};
            for (float[] corner : counterClockwise ? new float[][]{first, second, third} : new float[][]{first, third, second}) {
                vertices[i++] = corner[0];
                vertices[i++] = corner[1];
                vertices[i++] = corner[2];
            }
        }
        return vertices;
    }
}
