/*
 * Draws a corner as a circular arc whose radius is scaled by interpolation.
 */
package unnamed;

public class RoundedCornerTreatment extends CornerTreatment {
    public float size = -1.0f;

    @Override
    public void addCornerPath(ShapePath shapePath, float angle, float interpolation, float radius) {
        // The path starts at (0, radius*interpolation), the left point of the circle that touches
        // both axes. Starting there means the arc from 180 degrees begins exactly where the path
        // does.
        shapePath.reset(0.0f, radius * interpolation, 180.0f, 180.0f - angle);
        float diameter = radius * 2.0f * interpolation;
        shapePath.addArc(0.0f, 0.0f, diameter, diameter, 180.0f, angle);
    }
}
