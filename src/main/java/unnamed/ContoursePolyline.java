/*
 * Bundles a map Polyline with the survey, area and contour it was drawn for, plus its line colour,
 * so code holding the polyline can reach its source data. Every field is set once in the
 * constructor, and only lineColor is final.
 */
package unnamed;

import com.google.android.gms.maps.model.Polyline;

public class ContoursePolyline {
    public Polyline polyline;
    public SurveyUnit survey;
    public ArItem area;
    public Contour contour;
    public final int lineColor;

    public ContoursePolyline(Polyline mPolyline, SurveyUnit survey, ArItem area, Contour contour, int mLineColor) {
        this.polyline = mPolyline;
        this.survey = survey;
        this.area = area;
        this.contour = contour;
        this.lineColor = mLineColor;
    }

    /**
     * Returns the contour's height, or 0.0 when no contour is attached, so a missing contour reads
     * as height zero.
     */
    public double getContourValue() {
        double value = 0.0;
        if (contour != null) value = contour.getHeight();
        return value;
    }

    /**
     * Unlike getContourValue, this dereferences polyline, survey, area and contour directly, so
     * each must be non-null when it is called.
     */
    @Override
    public String toString() {
        return "ContoursePolyline{" +
                "polyline=" + polyline.getId() +
                ", survey=" + survey.getLabel() +
                ", area=" + area.getLabel() +
                ", contour=" + contour.getHeight() +
                ", linecolor=" + lineColor +
                '}';
    }

    public ArItem getArea() {
        return area;
    }

    public int getLineColor() {
        return lineColor;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public SurveyUnit getSurvey() {
        return survey;
    }

}
