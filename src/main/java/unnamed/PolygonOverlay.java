package unnamed;

import com.google.android.gms.maps.model.Polygon;

/**
 * A polygon drawn on the survey map with the survey, entity and shape (point group) it shows and
 * the shape's index, so a tapped polygon leads back to its records.
 */
public class PolygonOverlay {

    private Polygon mapObject;
    private final SurveyUnit survey;
    private final SurveyEntity record;
    private final PointGroupItem parent;
    private final int index;

    public PolygonOverlay(Polygon mapObject, SurveyUnit survey, SurveyEntity record, PointGroupItem parent, int index) {
        this.mapObject = mapObject;
        this.survey = survey;
        this.record = record;
        this.parent = parent;
        this.index = index;
    }

    public Polygon getMapObject() {
        return mapObject;
    }

    public Polygon getPolygon() {
        return mapObject;
    }

    public void setPolygon(Polygon mapObject) {
        this.mapObject = mapObject;
    }

    /** The map object's id, which the selection keeps. */
    public String getKey() {
        return mapObject.getId();
    }

    public SurveyUnit getSurvey() {
        return survey;
    }

    public SurveyEntity getRecord() {
        return record;
    }

    public PointGroupItem getParent() {
        return parent;
    }

    public int getIndex() {
        return index;
    }
}
