package unnamed;

import com.google.android.gms.maps.model.Polyline;

/**
 * A polyline drawn on the survey map with the survey, entity and shape (point group) it shows and
 * the shape's index, so a tapped polyline leads back to its records.
 */
public class PolylineOverlay {

    private Polyline mapObject;
    private final SurveyUnit survey;
    private final SurveyEntity record;
    private final PointGroupItem parent;
    private final int index;

    public PolylineOverlay(Polyline mapObject, SurveyUnit survey, SurveyEntity record, PointGroupItem parent, int index) {
        this.mapObject = mapObject;
        this.survey = survey;
        this.record = record;
        this.parent = parent;
        this.index = index;
    }

    public Polyline getMapObject() {
        return mapObject;
    }

    public Polyline getPolyline() {
        return mapObject;
    }

    public void setPolyline(Polyline mapObject) {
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
