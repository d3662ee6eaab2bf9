package unnamed;

import android.opengl.GLES20;

import java.util.ArrayList;

/**
 * The contour lines of the areas: consecutive contour points at the contour's height, as lines.
 */
public class TertiaryLayer extends TerrainLayer {

    public TertiaryLayer(ArrayList dataList, int units) {
        super(dataList, units, GLES20.GL_LINES, new float[]{0.8f, 0.2f, 0.1f, 1.0f});
    }

    @Override
    public float[] buildVertices(ArrayList dataList) {
        ArrayList<Float> out = new ArrayList<>();
        for (Object plan : dataList) {
            for (Object item : ((SurveyPlan) plan).getContours()) {
                Contour2 contour = (Contour2) item;
                // Contour heights are in the area's length unit, the faces' heights in metres.
                float z = (float) MapUtils.convertToMeters(contour.getContour().getHeight(), ((SurveyPlan) plan).getArea().getPrefMonth());
                ArrayList<ContourPoint> points = contour.getPoints();
                for (int i = 0; i + 1 < points.size(); i++) {
                    for (ContourPoint point : new ContourPoint[]{points.get(i), points.get(i + 1)}) {
                        LocationPoint p = point.getLinepoint();
                        // A contour point's X is its longitude and Y its latitude.
                        out.add(x(p.getY(), p.getX()));
                        out.add(y(p.getY()));
                        out.add(z);
                    }
                }
            }
        }
        float[] vertices = new float[out.size()];
        for (int i = 0; i < vertices.length; i++) vertices[i] = out.get(i);
        return vertices;
    }
}
