package unnamed;

/**
 * A subsurvey of a survey tree together with the id of the survey it hangs from.
 */
public class SubsurveyNode {

    public Survey survey;
    public long parentId;

    public SubsurveyNode(Survey survey, long parentId) {
        this.survey = survey;
        this.parentId = parentId;
    }

    public Survey getSurvey() {
        return survey;
    }

    public long getParentId() {
        return parentId;
    }
}
