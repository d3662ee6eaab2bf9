package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A survey tree node holding its own entities, areas and child surveys. The deep counts and
 * collections recurse through subsurveys, so the tree must be acyclic; a survey reachable from
 * itself would never return.
 */
public class Survey extends DialogAction {

    public SurveyUnit surveyInfo = null;

    public ArrayList<SurveyEntity> entities = new ArrayList<>();

    public ArrayList<Survey> subsurveys = new ArrayList<>();
    public ArrayList<SurveyPlan> areas = new ArrayList<>();

    /**
     * Same as the full constructor with show set to true.
     */
    public Survey(SurveyUnit surveyInfo, ArrayList entityList, ArrayList surveyList, ArrayList planList) {
        this(surveyInfo, entityList, surveyList, planList, true);
    }

    /**
     * Null lists keep the empty lists from the field initializers. Non-null lists are stored as
     * given, not copied, so caller and survey share them.
     */
    public Survey(SurveyUnit survey, ArrayList list, ArrayList array1, ArrayList array2, boolean push1) {
        this();
        this.surveyInfo = survey;
        if (list != null) {
            entities = list;
        }
        if (array1 != null) {
            subsurveys = array1;
        }
        if (array2 != null) {
            areas = array2;
        }
        show = push1;
    }

    /**
     * Shallow: this shares surveyInfo and all three list objects with other, so changes to a list
     * show in both.
     */
    public Survey(Survey other) {
        this(other.surveyInfo, other.entities, other.subsurveys, other.areas, other.show);
    }

    public Survey() {
        super(1, true);
    }

    /**
     * The returned list is new, but its elements are the same objects.
     */
    public ArrayList copyEntities() {
        return new ArrayList(entities);
    }

    /**
     * Returns the live list; changes to it change this survey.
     */
    public ArrayList<SurveyEntity> getEntities() {
        return entities;
    }

    public ArrayList copySubsurveys() {
        return new ArrayList(subsurveys);
    }

    public ArrayList<Survey> getSubsurveys() {
        return subsurveys;
    }

    public ArrayList copyAreas() {
        return new ArrayList(areas);
    }

    public ArrayList<SurveyPlan> getAreas() {
        return areas;
    }

    public SurveyUnit getSurveyInfo() {
        return surveyInfo;
    }

    public void setEntities(ArrayList list) {
        // Null becomes a fresh empty list, so these setters never leave a list null.
        entities = list != null ? list : new ArrayList();
    }

    public void setSubsurveys(ArrayList list) {
        subsurveys = list != null ? list : new ArrayList();
    }

    public void setAreas(ArrayList list) {
        areas = list != null ? list : new ArrayList();
    }

    public void setSurveyInfo(SurveyUnit surveyInfo) {
        this.surveyInfo = surveyInfo;
    }
    // ---list sizes

    public int countAreas() {
        // Own areas plus the areas of every subsurvey at any depth. A null list counts as zero.
        int size = 0;
        ArrayList list = areas;
        if (list != null) {
            size += list.size();
        }
        list = subsurveys;
        if (list != null) {
            int count = list.size();
            for (int i = 0; i < count; i++) {
                // The cast requires subsurveys to hold only Survey objects.
                int entitiesSize = ((Survey) list.get(i)).countAreas();
                size += entitiesSize;
            }
        }
        return size;
    }

    public int countEntities() {
        int size = 0;
        ArrayList list = entities;
        if (list != null) {
            size += list.size();
        }
        list = subsurveys;
        if (list != null) {
            int count = list.size();
            for (int i = 0; i < count; i++) {
                int entitiesSize = ((Survey) list.get(i)).countEntities();
                size += entitiesSize;
            }
        }
        return size;
    }

    /**
     * Counts all descendant surveys. Example: A has B and C, and B has D. The result is 2 + (1 +
     * 0) + 0 = 3.
     */
    public int countSubsurveysDeep() {
        int size = 0;
        // add subsurveys of this survey
        ArrayList subsurveyList = subsurveys;
        if (subsurveyList != null) {
            size += subsurveyList.size();
        }
        // add subsurveys of each subsurvey
        if (subsurveyList != null) {
            int count = subsurveyList.size();
            for (int i = 0; i < count; i++) {
                int subsurveysSize = ((Survey) subsurveyList.get(i)).countSubsurveysDeep();
                size += subsurveysSize;
            }
        }
        return size;
    }

    public int countOwnEntities() {
        int size = 0;
        // add entities of this survey
        ArrayList entitiesList = entities;
        if (entitiesList != null) {
            size += entitiesList.size();
        }
        return size;
    }

    public int countOwnAreas() {
        int size = 0;
        // add areas of this survey
        ArrayList areasList = areas;
        if (areasList != null) {
            size += areasList.size();
        }
        return size;
    }

    public int countSubsurveys() {
        int size = 0;
        // add subsurveys of this survey
        ArrayList subsurveyList = subsurveys;
        if (subsurveyList != null) {
            size += subsurveyList.size();
        }
        return size;
    }

    public int countOwnPoints() {
        // Sums the point counts of this survey's entities only; subsurveys are not visited.
        int size = 0;
        // add points of entities of this survey
        ArrayList entitiesList = entities;
        if (entitiesList != null) {
            int count = entitiesList.size();
            for (int j = 0; j < count; j++) {
                SurveyEntity entity = (SurveyEntity) entitiesList.get(j);
                int pointsSize = entity.getPointCount();
                size += pointsSize;
            }
        }
        return size;
    }

    public int countOwnShapes() {
        int size = 0;
        // add shapes of the entities of this survey
        ArrayList entitiesList = entities;
        if (entitiesList != null) {
            int count2 = entitiesList.size();
            for (int j = 0; j < count2; j++) {
                SurveyEntity entity = (SurveyEntity) entitiesList.get(j);
                int shapesSize = entity.getShapeCount();
                size += shapesSize;
            }
        }
        return size;
    }

    public int countShapes() {
        // Sums the shape counts of own entities, then adds each subsurvey's countShapes at any depth.
        int size = 0;
        ArrayList entitiesList = entities;
        if (entitiesList != null) {
            int count = entitiesList.size();
            for (int j = 0; j < count; j++) {
                SurveyEntity entity = (SurveyEntity) entitiesList.get(j);
                int shapesSize = entity.getShapeCount();
                size += shapesSize;
            }
        }
        ArrayList subsurveysList = subsurveys;
        if (subsurveysList != null) {
            int count2 = subsurveysList.size();
            for (int i = 0; i < count2; i++) {
                int shapeCount = ((Survey) subsurveysList.get(i)).countShapes();
                size += shapeCount;
            }
        }
        return size;
    }

    public int countPoints() {
        // Sums the point counts of own entities, then adds each subsurvey's countPoints at any depth.
        int size = 0;
        // add points of entities of this survey
        ArrayList entitiesList = entities;
        if (entitiesList != null) {
            int count = entitiesList.size();
            for (int j = 0; j < count; j++) {
                SurveyEntity entity = (SurveyEntity) entitiesList.get(j);
                int pointsSize = entity.getPointCount();
                size += pointsSize;
            }
        }
        // add points of the subsurveys
        ArrayList subsurveyList = subsurveys;
        if (subsurveyList != null) {
            int count2 = subsurveyList.size();
            for (int i = 0; i < count2; i++) {
                int subsurveyPointsSize = ((Survey) subsurveyList.get(i)).countPoints();
                size += subsurveyPointsSize;
            }
        }
        return size;
    }

    public ArrayList collectAllAreas() {
        // return linear list of areas from the survey
        // and all subsurveys
        ArrayList list = new ArrayList();
        // Pre-order: own areas first, then each subsurvey's areas in list order. Unlike
        // countAreas, this needs areas and subsurveys to be non-null.
        list.addAll(areas);
        Iterator iterator = subsurveys.iterator();
        while (iterator.hasNext()) {
            ArrayList areas2 = ((Survey) iterator.next()).collectAllAreas();
            list.addAll(areas2);
        }
        return list;
    }

    public ArrayList collectAllEntities() {
        // return linear list of entities from the survey
        // and all subsurveys
        ArrayList list = new ArrayList();
        list.addAll(entities);
        Iterator iterator = subsurveys.iterator();
        while (iterator.hasNext()) {
            ArrayList entities2 = ((Survey) iterator.next()).collectAllEntities();
            list.addAll(entities2);
        }
        return list;
    }

    public ArrayList collectAllPoints() {
        // returns list of all points from all shapes
        ArrayList list = new ArrayList();
        // Points are taken shape by shape over the whole tree, so their order follows
        // collectAllShapes.
        ArrayList shapes = collectAllShapes();
        Iterator iterator2 = shapes.iterator();
        while (iterator2.hasNext()) {
            PointGroupItem shape = (PointGroupItem) iterator2.next();
            list.addAll(shape.getPoints());
        }
        return list;
    }

    public ArrayList collectAllShapes() {
        // return linear list of shapes from the survey
        // and all subsurveys
        ArrayList shapesList = new ArrayList();
        // Entities of the whole tree, in the same pre-order that collectAllEntities gives.
        ArrayList entities = collectAllEntities();
        // collect the shapes of each entity
        Iterator iterator2 = entities.iterator();
        while (iterator2.hasNext()) {
            SurveyEntity entity = (SurveyEntity) iterator2.next();
            shapesList.addAll(entity.getShapes());
        }
        return shapesList;
    }

    public ArrayList collectOwnShapes() {
        // shapes of the entities of this survey only
        ArrayList shapesList = new ArrayList();
        Iterator iterator = entities.iterator();
        while (iterator.hasNext()) {
            SurveyEntity entity = (SurveyEntity) iterator.next();
            shapesList.addAll(entity.getShapes());
        }
        return shapesList;
    }

    public ArrayList collectAllSubsurveys() {
        // return linear list of subsurveys from the survey
        // and all subsurveys
        ArrayList list = new ArrayList();
        list.addAll(subsurveys);
        Iterator iterator = subsurveys.iterator();
        while (iterator.hasNext()) {
            ArrayList subsurveys2 = ((Survey) iterator.next()).collectAllSubsurveys();
            list.addAll(subsurveys2);
        }
        return list;
    }

    public void collectSubsurveyRows(ArrayList list, String path) {
        // add a row for each subsurvey with its path through the tree
        Iterator iterator = subsurveys.iterator();
        while (iterator.hasNext()) {
            Survey subsurvey = (Survey) iterator.next();
            // The id is passed twice. Rows for direct children get the path given here; their own
            // children get this path plus the child's label and a backslash. Example: path "" and a
            // child labelled "N" give a row with path "", and that child's children get rows with
            // path "N\".
            TreeEdge edge = new TreeEdge(
                    subsurvey.getSurveyInfo().getId(),
                    subsurvey.getSurveyInfo().getId(),
                    subsurvey.getSurveyInfo().getLabel(),
                    path);
            list.add(edge);
            // add the rows of deeper subsurveys
            subsurvey.collectSubsurveyRows(list, path + subsurvey.getSurveyInfo().getLabel() + "\\");
        }
    }

    public void collectSubsurveyLinks(ArrayList list) {
        // add a link from each subsurvey to this survey,
        // then the links of all deeper subsurveys
        Iterator iterator = subsurveys.iterator();
        while (iterator.hasNext()) {
            Survey subsurvey = (Survey) iterator.next();
            // Each node is tagged with the id of its direct parent survey, not the root.
            SubsurveyNode subsurveyNode = new SubsurveyNode(subsurvey, getSurveyInfo().getId());
            list.add(subsurveyNode);
            // add links from all subsurveys
            subsurvey.collectSubsurveyLinks(list);
        }
    }

    public void collectEntityRows(ArrayList list, String path) {
        // add a row for each entity of this survey and all subsurveys;
        // path is added to each entity row
        int entitiesCount = entities.size();
        for (int i = 0; i < entitiesCount; i++) {
            SurveyEntity entity = (SurveyEntity) entities.get(i);
            // Entity rows carry the id of the survey that directly owns the entity.
            TreeEdge edge = new TreeEdge(
                    getSurveyInfo().getId(),
                    entity.getEntity().getId(),
                    entity.getEntity().getLabel(),
                    path);
            list.add(edge);
        }

        ArrayList list3 = subsurveys;
        int subsurveysCount = list3.size();
        for (int j = 0; j < subsurveysCount; j++) {
            Survey subsurvey = (Survey) list3.get(j);
            // search the entities of all subsurveys
            subsurvey.collectEntityRows(list, path + subsurvey.getSurveyInfo().getLabel() + "\\");
        }
    }

    public void collectAreaRows(ArrayList list, String path) {
        // add a row for each area of this survey
        Iterator iterator = areas.iterator();
        while (iterator.hasNext()) {
            SurveyPlan area = (SurveyPlan) iterator.next();
            TreeEdge areaEdge = new TreeEdge(
                    getSurveyInfo().getId(),
                    area.getArea().getId(),
                    area.getArea().getLabel(),
                    path);
            list.add(areaEdge);
        }

        Iterator iterator2 = subsurveys.iterator();
        while (iterator2.hasNext()) {
            Survey subsurvey = (Survey) iterator2.next();
            // add areas from all subsurveys searching deeper
            subsurvey.collectAreaRows(list, path + subsurvey.getSurveyInfo().getLabel() + "\\");
        }
    }

    public void collectShapeRows(ArrayList list, String path) {
        // add a row for each shape
        // of the entities in this survey and all subsurveys
        Iterator iteator = entities.iterator();
        while (iteator.hasNext()) {
            SurveyEntity entity = (SurveyEntity) iteator.next();
            Iterator iterator2 = entity.getShapes().iterator();
            while (iterator2.hasNext()) {
                PointGroupItem shape = (PointGroupItem) iterator2.next();
                TreeEdge shapeEdge;
                // The shape path adds the owning entity's label and a backslash to the survey
                // path.
                shapeEdge = new TreeEdge(
                        getSurveyInfo().getId(),
                        shape.getShape().getId(),
                        shape.getShape().getLabel(),
                        path + entity.getEntity().getLabel() + "\\");
                list.add(shapeEdge);
            }
        }

        Iterator iterator3 = subsurveys.iterator();
        while (iterator3.hasNext()) {
            Survey subsurvey = (Survey) iterator3.next();
            // add shapes from all entities and subsurveys
            subsurvey.collectShapeRows(list, path + subsurvey.getSurveyInfo().getLabel() + "\\");
        }
    }

    public void collectPointRows(ArrayList list, String path) {
        Iterator iterator = entities.iterator();
        while (iterator.hasNext()) {
            SurveyEntity entity = (SurveyEntity) iterator.next();
            Iterator iterator2 = entity.getShapes().iterator();
            while (iterator2.hasNext()) {
                PointGroupItem shape = (PointGroupItem) iterator2.next();
                Iterator iterator3 = shape.getPoints().iterator();
                while (iterator3.hasNext()) {
                    ShapePoint point = (ShapePoint) iterator3.next();
                    TreeEdge pointEdge;
                    // Unlike the other row builders, the first argument here is the entity's id,
                    // not the survey's.
                    pointEdge = new TreeEdge(
                            entity.getEntity().getId(),
                            point.getPoint().getId(),
                            point.getPoint().getLabel(),
                            path + entity.getEntity().getLabel() + "\\" + shape.getShape().getLabel() + "\\");
                    list.add(pointEdge);
                }
            }
        }

        Iterator iterator2 = subsurveys.iterator();
        while (iterator2.hasNext()) {
            Survey subsurvey = (Survey) iterator2.next();
            // add points of entities and subsurveys
            subsurvey.collectPointRows(list, path + subsurvey.getSurveyInfo().getLabel() + "\\");
        }
    }

    /**
     * Marks each subsurvey as shown when it, or any survey below it, holds a candidate, and
     * returns the flag of this survey.
     */
    public boolean updateSubsurveyFlags() {
        boolean shown = isShow();
        for (Survey subsurvey : subsurveys) {
            shown |= subsurvey.updateSubsurveyFlags();
        }
        setShow(shown);
        return shown;
    }

    public boolean isEmpty() {
        // Looks at own content only. A survey whose only content is empty subsurveys is not empty.
        boolean isEmpty = (countSubsurveys() == 0) && (countOwnEntities() == 0) && (countOwnAreas() == 0);
        return isEmpty;
    }

    /**
     * surveyInfo is copied through the SurveyUnit copy constructor. The lists are new, but the
     * entities, areas and subsurvey objects are shared, so changing a subsurvey changes both
     * copies.
     */
    public Survey copy() {
        SurveyUnit surveyInfo = this.surveyInfo;
        if (surveyInfo != null) {
            surveyInfo = new SurveyUnit(surveyInfo);
        }
        return new Survey(
                surveyInfo,
                copyEntities(),
                copySubsurveys(),
                copyAreas(),
                show);
    }

    public void normalizeIds() {
        // entities, shapes, points and areas that occur more than once
        // in the tree (same id) are made to share the data object
        // of their first occurrence
        int alen = countEntities();
        ArrayList elist = collectAllEntities();
        // for each entity with index1 & id1 in elist
        for (int index1 = 0; index1 < alen; index1++) {
            SurveyEntity aentity = (SurveyEntity) elist.get(index1);
            long aid = aentity.getEntity().getId();
            // look for entities with the same id along the rest of the list
            for (int index2 = index1; index2 < alen; index2++) {
                // if dupe
                if (((SurveyEntity) elist.get(index2)).getEntity().getId() == aid) {
                    // give the dupe the data of aentity
                    ((SurveyEntity) elist.get(index2)).setEntity(aentity.getEntity());
                }
            }
        }
        // same for shapes
        alen = countShapes();
        ArrayList slist = collectAllShapes();
        for (int index1 = 0; index1 < alen; index1++) {
            PointGroupItem ashape = (PointGroupItem) slist.get(index1);
            long aid = ashape.getShape().getId();
            for (int index2 = index1; index2 < alen; index2++) {
                // if dupe
                if (((PointGroupItem) slist.get(index2)).getShape().getId() == aid) {
                    // give the dupe the data of ashape
                    ((PointGroupItem) slist.get(index2)).setShape(ashape.getShape());
                }
            }
        }
        // same for shapepoints
        alen = countPoints();
        ArrayList plist = collectAllPoints();
        for (int index1 = 0; index1 < alen; index1++) {
            ShapePoint apoint = (ShapePoint) plist.get(index1);
            long aid = apoint.getPoint().getId();
            for (int index2 = index1; index2 < alen; index2++) {
                // if dupe
                if (((ShapePoint) plist.get(index2)).getPoint().getId() == aid) {
                    // give the dupe the data of apoint
                    ((ShapePoint) plist.get(index2)).setPoint(apoint.getPoint());
                }
            }
        }
        // same for areas
        alen = countAreas();
        ArrayList alist = collectAllAreas();
        for (int index1 = 0; index1 < alen; index1++) {
            SurveyPlan aarea = (SurveyPlan) alist.get(index1);
            long aid = aarea.getArea().getId();
            for (int index2 = index1; index2 < alen; index2++) {
                // if dupe
                if (((SurveyPlan) alist.get(index2)).getArea().getId() == aid) {
                    // give the dupe the data of aarea
                    ((SurveyPlan) alist.get(index2)).setArea(aarea.getArea());
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Survey(Parcel source) {
        // Reads must follow the order of writeToParcel: the superclass fields, then surveyInfo,
        // entities, subsurveys and areas.
        super(source);
        this.surveyInfo = (SurveyUnit) source.readParcelable(SurveyUnit.class.getClassLoader());
        // A list that was written as null comes back null here, not empty.
        this.entities = source.createTypedArrayList(SurveyEntity.CREATOR);
        // Subsurveys are rebuilt recursively through the same CREATOR.
        this.subsurveys = source.createTypedArrayList(Survey.CREATOR);
        this.areas = source.createTypedArrayList(SurveyPlan.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel target, int flags) {
        super.writeToParcel(target, flags);
        target.writeParcelable(surveyInfo, flags);
        target.writeTypedList(entities);
        target.writeTypedList(subsurveys);
        target.writeTypedList(areas);
    }

    public static final Parcelable.Creator<Survey> CREATOR = new Parcelable.Creator<Survey>() {
        @Override
        public Survey createFromParcel(Parcel source) {
            return new Survey(source);
        }

        @Override
        public Survey[] newArray(int size) {
            return new Survey[size];
        }
    };

    @Override
    public String toString() {
        // String.valueOf gives "null" when surveyInfo is null.
        String surveyName = String.valueOf(surveyInfo);
        // Each count shows the whole tree with this survey's own share in parentheses. Example: "
        // entities:[7(2)]" means 7 in the tree, 2 owned here. Subsurveys shows only direct
        // children.
        return surveyName
                + " subsurveys:" + "[" + countSubsurveys() + "]"
                + " entities:" + "[" + this.countEntities() + "(" + countOwnEntities() + ")]"
                + " shapes:" + "[" + countShapes() + "(" + countOwnShapes() + ")]"
                + " points:" + "[" + countPoints() + "(" + countOwnPoints() + ")]"
                + " areas:" + "[" + countAreas() + "(" + countOwnAreas() + ")]"
                + " show:" + "[" + show + "]"
                ;
    }

    public int sumAreaA() {
        // Sums the measpoint counts of own areas and every subsurvey at any depth. int addition wraps silently on
        // overflow.
        int asum = 0;
        if (areas != null) {
            Iterator iterator = areas.iterator();
            while (iterator.hasNext()) {
                SurveyPlan area = (SurveyPlan) iterator.next();
                asum += area.getMeasPointCount();
            }
        }
        if (subsurveys != null) {
            // getSubsurveys returns the same list that was just null-checked.
            Iterator iterator = getSubsurveys().iterator();
            while (iterator.hasNext()) {
                Survey subsurvey = (Survey) iterator.next();
                asum += subsurvey.sumAreaA();
            }
        }
        return asum;
    }

    public int sumAreaB() {
        int bsum = 0;
        if (areas != null) {
            Iterator iterator = areas.iterator();
            while (iterator.hasNext()) {
                SurveyPlan area = (SurveyPlan) iterator.next();
                bsum += area.getRefPointCount();
            }
        }
        if (subsurveys != null) {
            Iterator iterator = getSubsurveys().iterator();
            while (iterator.hasNext()) {
                Survey subsurvey = (Survey) iterator.next();
                bsum += subsurvey.sumAreaB();
            }
        }
        return bsum;
    }

    public int sumAreaY() {
        int ysum = 0;
        // add Y from public areas list
        if (areas != null) {
            Iterator iterator = areas.iterator();
            while (iterator.hasNext()) {
                SurveyPlan area = (SurveyPlan) iterator.next();
                // add Y of own areas
                ysum += area.getFaceCount();
            }
        }
        if (subsurveys != null) {
            Iterator iterator = getSubsurveys().iterator();
            // add y of each subsurvey
            while (iterator.hasNext()) {
                Survey subsurvey = (Survey) iterator.next();
                ysum += subsurvey.sumAreaY();
            }
        }
        return ysum;
    }

    public int sumAreaZ() {
        int zsum = 0;
        // add Z from public areas list
        if (areas != null) {
            Iterator iterator = areas.iterator();
            while (iterator.hasNext()) {
                SurveyPlan area = (SurveyPlan) iterator.next();
                // add Z of own areas
                zsum += area.getContourCount();
            }
        }
        if (subsurveys != null) {
            Iterator iterator = getSubsurveys().iterator();
            // add z of each subsurvey
            while (iterator.hasNext()) {
                Survey subsurvey = (Survey) iterator.next();
                zsum += subsurvey.sumAreaZ();
            }
        }
        return zsum;
    }
}
