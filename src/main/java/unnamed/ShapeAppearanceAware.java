/*
 * Implemented by objects that accept a replacement ShapeAppearanceModel through one setter.
 */
package unnamed;

public interface ShapeAppearanceAware {
    void setShapeAppearanceModel(ShapeAppearanceModel model);
}
