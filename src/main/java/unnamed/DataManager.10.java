package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Database manager for this system. Implements Asynchronous functions for database operations.
 *
 */
public class DataManager {

    public boolean closed = false;
    public boolean busy = false;
    public final JobQueue lock = new JobQueue();

    public final Context context;
    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so listeners can be added or removed
     * while a notification is running without a ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();

    // Threading Classes
    public class SubsurveysOfSurveyTask extends AsyncTask<SurveyUnit, Void, SurveyUnit> {
        public ArrayList subsurveys = new ArrayList<>();
        public long surveyId;
        public String tag;

        public SubsurveysOfSurveyTask(long surveyId, String tag) {
            this.surveyId = surveyId;
            this.tag = tag;
        }

        @Override
        public SurveyUnit doInBackground(SurveyUnit... params) {
            // Exactly one argument must be passed to execute. An empty call fails on params[0].
            SurveyUnit survey = params[0];
            if (survey == null) {
                Log.e("MobileTopographerGIS", "DataManager getSubsurveys_AT doInBackground(): {" + tag + "} Cannot get the subsurveys of a null survey. ABORTED!");
                return null;
            }

            subsurveys = DatabaseQueries.loadSubsurveysOfSurvey(getDatabase(DataManager.this), survey.getId());

            return survey;
        }

        @Override
        public void onPostExecute(SurveyUnit survey) {
            super.onPostExecute(survey);
            // On abort, survey is null and subsurveys is still the empty list it started as.
            notifyChildrenLoaded(DataManager.this, surveyId, survey, 1, subsurveys, tag);
        }
    }

    public class EntitiesOfSurveyTask extends AsyncTask<SurveyUnit, Void, SurveyUnit> {
        public String tag;
        public long surveyId;

        public Survey entities = null;

        public EntitiesOfSurveyTask(long surveyId, String tag) {
            this.surveyId = surveyId;
            this.tag = tag;
        }

        @Override
        public SurveyUnit doInBackground(SurveyUnit... params) {
            SurveyUnit survey = params[0];
            if (survey == null) {
                Log.e("MobileTopographerGIS", "DataManager getEntitiesOfSurvey_AT doInBackground(): {" + tag + "} Cannot get the Entities of a null survey. ABORTED!");
                return null;
            }

            // The wrapper is built before loading, so it exists even when the load returns
            // nothing. On abort entities stays null.
            entities = new Survey(survey, new ArrayList<>(), null, null, false);

            ArrayList items = DatabaseQueries.loadEntitiesOfSurveyDetailed(getDatabase(DataManager.this), survey.getId());
            entities.setEntities(items);

            return survey;
        }

        @Override
        public void onPostExecute(SurveyUnit subpartsWithId) {
            super.onPostExecute(subpartsWithId);
            // On abort both the survey and entities reach the listeners as null.
            notifyEntitiesLoaded(DataManager.this, surveyId, subpartsWithId, entities, tag);
        }
    }

    public class PointsOfShapeTask extends AsyncTask<Shape, Void, Shape> {
        public String tag;
        public long shapeId;

        public PointGroupItem points = null;

        public PointsOfShapeTask(long shapeId, String tag) {
            this.shapeId = shapeId;
            this.tag = tag;
        }

        @Override
        public Shape doInBackground(Shape... params) {
            Shape shape = params[0];
            if (shape == null) {
                Log.e("MobileTopographerGIS", "DataManager getPointsOfShape_AT doInBackground(): {" + tag + "} Cannot get the points of a null shape. ABORTED!");
                return null;
            }

            // The -1 values and false are passed as they stand. On abort points stays null.
            points = new PointGroupItem(shape, new ArrayList<>(), -1, -1, false);

            ArrayList items = DatabaseQueries.loadPointsOfShape(getDatabase(DataManager.this), shape.getId());
            points.setPoints(items);

            return shape;
        }

        @Override
        public void onPostExecute(Shape shapeWithId) {
            super.onPostExecute(shapeWithId);
            notifyPointsLoaded(DataManager.this, shapeId, shapeWithId, points, tag);
        }
    }

    public class CreateFaceTask extends AsyncTask<Face, Void, Face> {
        public String faceLabel;
        public long parentId;
        public ArItem parent;
        public AreaFaceLink face;
        public Context context;

        public CreateFaceTask(long parentId, Context context, ArItem parent, AreaFaceLink face, String faceLabel) {
            this.parentId = parentId;
            this.context = context;
            this.parent = parent;
            this.face = face;
            // The link is tied to its area here, on the caller's thread, so the precheck in
            // doInBackground already sees the area.
            face.setArea(parent);

            this.faceLabel = faceLabel;
        }

        @Override
        public Face doInBackground(Face... params) {
            Face facerec = params[0];
            face.setFace(facerec);

            // Do all prechecks
            if (!DatabaseQueries.createFacePreCheck(getDatabase(DataManager.this), face)) {
                // Precheck was not passed, so we cannot proceed. Abort the operation...
                Log.e("MobileTopographerGIS", "DataManager createFace_AT doInBackground(): {" + faceLabel + "} Face didn't pass preCheck. Creation ABORTED!");
                return null;
            }

            // If precheck is ok, begin transaction
            getDatabase(DataManager.this).beginTransaction();

            // Create the real face record and start filling it with data
            facerec.setId(DatabaseQueries.insertFaceRecord(getDatabase(DataManager.this), facerec));

            // Check that the face was inserted successfully
            if (facerec.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createFace_AT doInBackground(): {" + faceLabel + "} Error creating new face record!");

                // endTransaction without setTransactionSuccessful rolls back, so nothing written
                // since beginTransaction is kept.
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // Create the area face link that will tie it to the area
            face.setId(DatabaseQueries.insertAreaFaceLink(getDatabase(DataManager.this), face));

            // Check that the link was inserted successfully
            if (face.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createFace_AT doInBackground(): {" + faceLabel + "} Error adding new face to area!");

                // This rollback also removes the face record inserted above. facerec still carries
                // that id, but null is returned, so callers never see it.
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // If we reach this point, everything went OK
            getDatabase(DataManager.this).setTransactionSuccessful();

            getDatabase(DataManager.this).endTransaction();

            return facerec;
        }


        @Override
        public void onPostExecute(Face created) {
            super.onPostExecute(created);
            // created is null whenever the precheck or an insert failed. The link object is passed
            // either way.
            notifyFaceCreated(DataManager.this, parentId, created, face, faceLabel);
        }
    }

    public class CreateContourTask extends AsyncTask<Contour, Void, Contour> {
        public String contourLabel;
        public long parentId;
        public ArItem parent;
        public AreaContourLink contour;
        public Context context;

        public CreateContourTask(long parentId, Context context, ArItem parent, AreaContourLink contour, String contourLabel) {
            this.parentId = parentId;
            this.context = context;
            this.parent = parent;
            this.contour = contour;
            contour.setArea(parent);

            this.contourLabel = contourLabel;
        }

        @Override
        public Contour doInBackground(Contour... params) {
            Contour contourrec = params[0];
            contour.setContour(contourrec);

            // Do all prechecks
            if (!DatabaseQueries.createContourPreCheck2(getDatabase(DataManager.this), contour)) {
                // Precheck was not passed, so we cannot proceed. Abort the operation...
                Log.e("MobileTopographerGIS", "DataManager createContour_AT doInBackground(): {" + contourLabel + "} Contour didn't pass preCheck. Creation ABORTED!");
                return null;
            }

            // If precheck is ok, begin transaction
            getDatabase(DataManager.this).beginTransaction();

            // Create the real contour record and start filling it with data
            contourrec.setId(DatabaseQueries.insertContourRecord(getDatabase(DataManager.this), contourrec));

            // Check that the contour was inserted successfully
            if (contourrec.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createContour_AT doInBackground(): {" + contourLabel + "} Error creating new contour record!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // Create the area contour link that will tie it to the area
            contour.setId(DatabaseQueries.insertAreaContourLink(getDatabase(DataManager.this), contour));

            // Check that the link was inserted successfully
            if (contour.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createFace_AT doInBackground(): {" + contourLabel + "} Error adding new contour to area!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // If we reach this point, everything went OK
            getDatabase(DataManager.this).setTransactionSuccessful();

            getDatabase(DataManager.this).endTransaction();

            return contourrec;
        }

        @Override
        public void onPostExecute(Contour created) {
            super.onPostExecute(created);
            notifyContourCreated(DataManager.this, parentId, created, contour, contourLabel);
        }
    }

    public class CreateLinepointTask extends AsyncTask<LocationPoint, Void, LocationPoint> {
        public String linepointLabel;
        public long parentId;
        public Contour contour;
        public PositionedRecord linepoints;

        public CreateLinepointTask(long parentId, Contour contour, PositionedRecord linepoints, String linepointLabel) {
            this.parentId = parentId;
            this.contour = contour;
            this.linepoints = linepoints;
            // The link must point at its contour before doInBackground runs, because the precheck
            // and the position shift both rely on it.
            linepoints.setContour(contour);

            this.linepointLabel = linepointLabel;
        }

        @Override
        public LocationPoint doInBackground(LocationPoint... params) {
            LocationPoint linepointrec = params[0];
            linepoints.setLinepoint(linepointrec);

            // Retrieve the list of the linepoints of the contour so prechecks can be done
            ArrayList linepointrecList = new ArrayList();
            // This reads the contour through linepoints, which the constructor set to the same
            // contour that the shift below uses.
            DatabaseQueries.loadContourLinepoints(getDatabase(DataManager.this), linepointrecList, (Contour) linepoints.getContour());

            // Do all prechecks
            if (!DatabaseQueries.createLinepointPreCheck2(getDatabase(DataManager.this), linepointrecList, linepoints)) {
                // Precheck was not passed, so we cannot proceed. Abort the operation...
                Log.e("MobileTopographerGIS", "DataManager createLinepoint_AT doInBackground(): {" + linepointLabel + "} Linepoint didn't pass preCheck. Creation ABORTED!");
                return null;
            }

            // If precheck is ok, begin transaction
            getDatabase(DataManager.this).beginTransaction();

            // Create the real point record and start filling it with data
            linepointrec.setId(DatabaseQueries.insertLinepointRecord(getDatabase(DataManager.this), linepointrec));

            // Check that the point was inserted successfully
            if (linepointrec.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createLinepoint_AT doInBackground(): {" + linepointLabel + "} Error creating new linepoint record!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // If the created position value for the new record causes an INSERT, then prepare the DB for that insertion
            if (linepoints.getPosition() < linepointrecList.size()) {
                // Shift the necessary items
                if (!DatabaseQueries.shiftContourLinepointPositions(getDatabase(DataManager.this), contour, linepoints.getPosition(), linepointrecList.size() - 1, 1)) {
                    Log.e("MobileTopographerGIS", "DataManager createLinepoint_AT doInBackground(): {" + linepointLabel + "} Error shifting points into contour from: " + linepoints.getPosition() + " to: " + (linepointrecList.size() - 1) + " with: +1");

                    getDatabase(DataManager.this).endTransaction();
                    return null;
                }
            }

            // Create contour linepoint link that will tie it to proper position in contour
            linepoints.setId(DatabaseQueries.insertContourLinepointLink(getDatabase(DataManager.this), linepoints));

            // Check that the linepoint was inserted successfully
            if (linepoints.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createLinepoint_AT doInBackground(): {" + linepointLabel + "} Error adding new linepoint to contour!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // If we reach this point, everything went OK
            getDatabase(DataManager.this).setTransactionSuccessful();

            getDatabase(DataManager.this).endTransaction();

            return linepointrec;
        }

        @Override
        public void onPostExecute(LocationPoint crPoint) {
            super.onPostExecute(crPoint);
            notifyLinepointCreated(DataManager.this, parentId, crPoint, linepoints, linepointLabel);
        }
    }

    public class CreateRouteTask extends AsyncTask<Route, Void, Route> {
        public String routeLabel;
        public long routeId;
        public Context context;

        public CreateRouteTask(long routeId, Context context, String routeLabel) {
            this.routeId = routeId;
            this.context = context;

            this.routeLabel = routeLabel;
        }

        @Override
        public Route doInBackground(Route... params) {
            Route routerec = params[0];
            // Only a null record is rejected here. There is no separate precheck for routes.
            if (routerec == null) {
                Log.e("MobileTopographerGIS", "DataManager createRoute_AT doInBackground(): {" + routeLabel + "} Route didn't pass preCheck. Creation ABORTED!");
                return null;
            }

            // Start the transaction area
            getDatabase(DataManager.this).beginTransaction();

            // Create a list to hold any old file names to be deleted later
            ArrayList oldFileList = new ArrayList();

            // Create the real route record and start filling it with data
            routerec.setId(DatabaseQueries.insertRouteRecord(getDatabase(DataManager.this), routerec));

            // Check that the route was inserted successfully
            if (routerec.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createRoute_AT doInBackground(): {" + routeLabel + "} Error creating new route record!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // Store the icon of the route
            if (!DatabaseQueries.storeIconOfRoute2(context, getDatabase(DataManager.this), oldFileList, routerec)) {
                // If the icon failed to store, abort the operation
                Log.e("MobileTopographerGIS", "DataManager createRoute_AT doInBackground(): {" + routeLabel + "} Error storing the icon file of the new route!");

                // Need to delete any files that are selected
                DatabaseQueries.applyFileOperations(oldFileList);

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // If we reach this point, everything went OK
            getDatabase(DataManager.this).setTransactionSuccessful();

            getDatabase(DataManager.this).endTransaction();
            // On success oldFileList is not applied.
            return routerec;
        }


        @Override
        public void onPostExecute(Route crRoute) {
            super.onPostExecute(crRoute);
            notifyRouteCreated(DataManager.this, routeId, crRoute, routeLabel);
        }
    }

    public class CreateLegTask extends AsyncTask<Leg, Void, Leg> {
        public String legLabel;
        public long parentId;
        public Route route;
        public RouteLegLink legs;
        public Context context;

        public CreateLegTask(long parentId, Context context, Route route, RouteLegLink legs, String legLabel) {
            this.parentId = parentId;
            this.context = context;
            this.route = route;
            this.legs = legs;
            legs.setRoute(route);

            this.legLabel = legLabel;
        }

        @Override
        public Leg doInBackground(Leg... params) {
            Leg legrec = params[0];
            legs.setLeg(legrec);

            // Retrieve the list of the legs of the route so prechecks can be done
            ArrayList legrecList = new ArrayList();
            // The legs are loaded before the precheck so that the precheck and the position shift
            // below both see the current leg count.
            DatabaseQueries.loadRouteLegs(getDatabase(DataManager.this), legrecList, (Route) legs.getRoute());

            // Do all prechecks
            if (!DatabaseQueries.createLegPreCheck2(getDatabase(DataManager.this), legs, legrecList)) {
                // Precheck didn't pass, so we can't proceed. Abort the operation
                Log.e("MobileTopographerGIS", "DataManager createLeg_AT doInBackground(): {" + legLabel + "} Leg didn't pass preCheck. Creation ABORTED!");
                return null;
            }

            // If precheck is ok, begin transaction
            getDatabase(DataManager.this).beginTransaction();

            // Create the real leg record and start filling it with data
            legrec.setId(DatabaseQueries.insertLegRecord(getDatabase(DataManager.this), legrec));

            // Check that the leg was inserted successfully
            if (legrec.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createLeg_AT doInBackground(): {" + legLabel + "} Error creating new leg record!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // IF the calculated position value for the legs.position causes an INSERT instead of an ADD, then prepare the DB for that insertion
            if (legs.getPosition() < legrecList.size()) {
                // Shift the necessary items
                if (!DatabaseQueries.shiftRouteLegPositions(getDatabase(DataManager.this), route, legs.getPosition(), legrecList.size() - 1, 1)) {
                    Log.e("MobileTopographerGIS", "DataManager createLeg_AT doInBackground(): {" + legLabel + "} Error shifting legs into route from: " + legs.getPosition() + " to: " + (legrecList.size() - 1) + " with: +1");

                    getDatabase(DataManager.this).endTransaction();
                    return null;
                }
            }

            // Create route leg link that will tie it to proper position in route
            legs.setId(DatabaseQueries.insertRouteLegLink(getDatabase(DataManager.this), legs));

            // Check that the link was inserted successfully
            if (legs.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createLeg_AT doInBackground(): {" + legLabel + "} Error adding new leg to route!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // Everything went OK, commit the transaction
            getDatabase(DataManager.this).setTransactionSuccessful();

            getDatabase(DataManager.this).endTransaction();

            return legrec;
        }

        @Override
        public void onPostExecute(Leg issue) {
            super.onPostExecute(issue);
            notifyLegCreated(DataManager.this, parentId, issue, legs, legLabel);
        }
    }

    public class CreateLmeaspointTask extends AsyncTask<Reading, Void, Reading> {
        public String lmeaspointLabel;
        public long parentId;
        public Leg leg;
        public Bounds lmeaspoints;
        public Context context;

        public CreateLmeaspointTask(long parentId, Context context, Leg leg, Bounds lmeaspoints, String lmeaspointLabel) {
            this.parentId = parentId;
            this.context = context;
            this.leg = leg;
            this.lmeaspoints = lmeaspoints;
            lmeaspoints.setLeg(leg);

            this.lmeaspointLabel = lmeaspointLabel;
        }

        @Override
        public Reading doInBackground(Reading... params) {
            Reading lmeaspointrec = params[0];
            lmeaspoints.setLmeaspoint(lmeaspointrec);

            // Do all prechecks
            if (!DatabaseQueries.createLmeasPointPreCheck(getDatabase(DataManager.this), lmeaspoints)) {
                // Precheck was not passed, so we cannot proceed. Abort the operation...
                Log.e("MobileTopographerGIS", "DataManager createLmeaspoint_AT doInBackground(): {" + lmeaspointLabel + "} Lmeaspoint didn't pass preCheck. Creation ABORTED!");
                return null;
            }

            // If precheck is ok, begin transaction
            getDatabase(DataManager.this).beginTransaction();

            // Create the real point record and start filling it with data
            lmeaspointrec.setId(DatabaseQueries.insertLmeasPointRecord(getDatabase(DataManager.this), lmeaspointrec));

            // Check that the point was inserted successfully
            if (lmeaspointrec.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createLmeaspoint_AT doInBackground(): {" + lmeaspointLabel + "} Error creating new lmeaspoint record!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // Create leg lmeaspoint link that will tie it to the leg
            lmeaspoints.setId(DatabaseQueries.insertLegMeasLink(getDatabase(DataManager.this), lmeaspoints));

            // Check that the lmeaspoint was inserted successfully
            if (lmeaspoints.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createLmeaspoint_AT doInBackground(): {" + lmeaspointLabel + "} Error adding new lmeaspoint to leg!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // If we reach this point, everything went OK
            getDatabase(DataManager.this).setTransactionSuccessful();

            getDatabase(DataManager.this).endTransaction();

            return lmeaspointrec;
        }

        @Override
        public void onPostExecute(Reading liRecord) {
            super.onPostExecute(liRecord);
            notifyLmeaspointCreated(DataManager.this, parentId, liRecord, lmeaspoints, lmeaspointLabel);
        }
    }

    public class LoadSurveysTask extends AsyncTask<Void, Void, Void> {
        public long parentId;
        public ArrayList list;
        public String label;

        public LoadSurveysTask(long parentId, ArrayList list, String label) {
            this.parentId = parentId;
            this.list = list;
            this.label = label;
        }

        @Override
        public Void doInBackground(Void... params) {
            // With a null projection the column indices below follow the table's own column order.
            // Rows come newest-modified first.
            Cursor cursorTemp = getDatabase(DataManager.this).query(
                    "surveys",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "modified desc");

            // On an empty result moveToFirst fails and isAfterLast is true, so the loop adds
            // nothing.
            cursorTemp.moveToFirst();
            while (!cursorTemp.isAfterLast()) {
                // Null strings become empty strings. Columns 1 and 2 are also trimmed, while
                // column 5 is not.
                SurveyUnit temp = new SurveyUnit(
                        cursorTemp.getLong(0),
                        cursorTemp.getString(1) != null ? cursorTemp.getString(1).trim() : "",
                        cursorTemp.getString(2) != null ? cursorTemp.getString(2).trim() : "",
                        cursorTemp.getLong(3),
                        cursorTemp.getLong(4),
                        cursorTemp.getString(5) != null ? cursorTemp.getString(5) : "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                );
                // Rows are appended to the caller's list without clearing it first. That list
                // should not be read on another thread until notifySurveysLoaded runs.
                list.add(temp);

                cursorTemp.moveToNext();
            }

            cursorTemp.close();

            return null;
        }

        @Override
        public void onPostExecute(Void empty) {
            super.onPostExecute(empty);
            notifySurveysLoaded(DataManager.this, parentId, list, label);
        }
    }

    public class LoadSurveyTreeTask extends AsyncTask<Void, Void, Void> {
        public long surveyId;
        public Survey pack;
        /**
         * This task uses the database passed in, not getDatabase.
         */
        public SQLiteDatabase database;
        public boolean crToSy;
        public String tag;

        public LoadSurveyTreeTask(long surveyId, SQLiteDatabase database, Survey survey, boolean crToSy, String tag) {
            this.surveyId = surveyId;
            this.database = database;
            this.pack = survey;
            this.crToSy = crToSy;
            this.tag = tag;
        }

        @Override
        public Void doInBackground(Void... params) {
            // Get a reference to the survey tree root node
            Survey root = pack;

            // If the provided root node is not null, proceed with loading the full tree
            if (root != null) {
                createTreeOfSurvey(root);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void empty) {
            super.onPostExecute(empty);
            notifySurveyTreeLoaded(DataManager.this, surveyId, pack, tag);
        }

        /**
         * Fills the tree depth first and recurses once per subsurvey. The subsurvey links must
         * form a tree: a survey reachable from itself would recurse until the stack overflows.
         */
        public final void createTreeOfSurvey(Survey br) {
            //Fill the entities info...
            br.setEntities(DatabaseQueries.loadEntitiesOfSurveyDetailed(database, br.getSurveyInfo().getId()));

            //Fill the further shapes info
            if (br.getEntities() != null) {
                SurveyEntity entRecWithId;
                Iterator it = br.getEntities().iterator();
                while (it.hasNext()) {
                    entRecWithId = (SurveyEntity) it.next();
                    entRecWithId.setShapes(DatabaseQueries.loadShapesOfEntity(database, entRecWithId.getEntity().getId()));

                    //If there are shapes, try to fill in the points...
                    if (entRecWithId.getShapes() != null) {
                        PointGroupItem shapeRecLo;
                        Iterator itk = entRecWithId.getShapes().iterator();
                        while (itk.hasNext()) {
                            shapeRecLo = (PointGroupItem) itk.next();

                            //Fill the points info
                            shapeRecLo.setPoints(DatabaseQueries.loadPointsOfShape(database, shapeRecLo.getLayer().getId()));
                        }
                    }
                }
            }

            // Fill the data of the areas...
            br.setAreas(DatabaseQueries.loadAreasOfSurveyDetailed(database, br.getSurveyInfo().getId(), crToSy));

            // Fill the data of the subparts of this package
            br.setSubsurveys(DatabaseQueries.loadSubsurveyEntries(database, br.getSurveyInfo().getId()));

            if (br.getSubsurveys() != null) {
                Survey subPRecWithId;
                Iterator it = br.getSubsurveys().iterator();
                while (it.hasNext()) {
                    subPRecWithId = (Survey) it.next();
                    createTreeOfSurvey(subPRecWithId);
                }
            }
        }
    }

    public class LoadContourDetailsTask extends AsyncTask<Void, Void, Void> {
        public long contourId;
        public SQLiteDatabase database;
        public SurveyPlan contour;
        public boolean loadFirst;
        public boolean loadSecond;
        public boolean loadThird;
        public boolean loadFourth;
        public boolean crToSy;
        public String tag;

        public LoadContourDetailsTask(long contourId, SQLiteDatabase database, SurveyPlan contour, boolean loadFirst, boolean loadSecond, boolean loadThird, boolean loadFourth, boolean crToSy, String tag) {
            this.contourId = contourId;
            this.database = database;
            this.contour = contour;
            this.loadFirst = loadFirst;
            this.loadSecond = loadSecond;
            this.loadThird = loadThird;
            this.loadFourth = loadFourth;
            this.crToSy = crToSy;
            this.tag = tag;
        }

        @Override
        public Void doInBackground(Void... params) {
            populateContourDetails(contour);
            return null;
        }

        @Override
        public void onPostExecute(Void empty) {
            super.onPostExecute(empty);
            notifyContourDetailsLoaded(DataManager.this, contourId, contour, tag);
        }

        /**
         * Each flag selects one list. Lists whose flag is false keep whatever the plan already
         * held. The plan must have an area whenever any flag is set.
         */
        public final void populateContourDetails(SurveyPlan plan) {
            // Fill the data of the measured points of this area...
            if (loadFirst) {
                plan.setMeasPoints(DatabaseQueries.loadMeaspointsOfArea(database, plan.getArea().getId()));
            }

            // Fill the data of the reference points of this area...
            if (loadSecond) {
                plan.setRefPoints(DatabaseQueries.loadRefpointsOfArea(database, plan.getArea().getId()));
            }

            // Fill the data of the faces of this area...
            if (loadThird) {
                plan.setFaces(DatabaseQueries.loadFacesOfArea(database, plan.getArea().getId()));
            }

            // Fill the data of the contours of this area...
            if (loadFourth) {
                plan.setContours(DatabaseQueries.loadContoursOfArea(database, plan.getArea().getId(), crToSy, true));
            }
        }
    }

    public class ApplyRecordTask extends AsyncTask<Void, Void, Void> {
        public long id;
        public SQLiteDatabase database;
        public RouteDetails entity;
        public boolean loadShapes;
        public boolean loadPoints;
        public boolean crToSy;
        public String tag;

        public ApplyRecordTask(long id, SQLiteDatabase database, RouteDetails entity, boolean loadShapes, boolean loadPoints, boolean crToSy, String tag) {
            this.id = id;
            this.database = database;
            this.entity = entity;
            this.loadShapes = loadShapes;
            this.loadPoints = loadPoints;
            this.crToSy = crToSy;
            this.tag = tag;
        }

        @Override
        public Void doInBackground(Void... params) {
            applyClear(entity);
            return null;
        }

        @Override
        public void onPostExecute(Void empty) {
            super.onPostExecute(empty);
            notifyRecordApplied(DataManager.this, id, entity, tag);
        }

        public final void applyClear(RouteDetails clear) {
            // Fill the data of the legs of the route...
            if (loadShapes) {
                clear.setLegs(DatabaseQueries.loadRouteLegsDetailed(database, clear.getRoute().getId(), loadPoints, crToSy, true));
            }
        }
    }

    public class DeleteSurveyTask extends AsyncTask<SurveyUnit, Void, SurveyUnit> {
        public String tag;
        public long surveyId;
        public Context context;

        public DeleteSurveyTask(long surveyId, Context context, String tag) {
            this.surveyId = surveyId;
            this.context = context;
            this.tag = tag;
        }

        @Override
        public SurveyUnit doInBackground(SurveyUnit... params) {
            SurveyUnit sa = params[0];
            if (sa == null) {
                Log.e("MobileTopographerGIS", "DataManager deleteSurvey_AT doInBackground(): {" + tag + "} Cannot delete a null survey. Deletion ABORTED!");
                return null;
            }

            // All the deletes below share one transaction.
            getDatabase(DataManager.this).beginTransaction();

            // Create a list to hold any old file names to be deleted later
            ArrayList fileIdList = new ArrayList();

            // Delete the subpart references of this survey
            DatabaseQueries.deleteSubsurveyLinksOf(getDatabase(DataManager.this), sa.getId());

            // Delete the hierarchy links of this survey
            DatabaseQueries.deleteSurveyHierarchyOf(getDatabase(DataManager.this), sa.getId());

            // Delete the survey itself and all its area references...
            DatabaseQueries.deleteSurveyAreasOfSurvey(getDatabase(DataManager.this), sa.getId());
            DatabaseQueries.deleteSurveyById(getDatabase(DataManager.this), sa.getId());

            // Store its icon to the handling queue
            if (!sa.getIcon().equals("")) {
                fileIdList.add(sa.getIcon());
            }

            // Delete its entities and links to shapes
            DatabaseQueries.deleteSurveyEntitiesOfSurvey(getDatabase(DataManager.this), sa.getId());

            // And perform an orphan sweep
            DatabaseQueries.deleteOrphanEntities(getDatabase(DataManager.this));
            DatabaseQueries.deleteOrphanEntShapes(getDatabase(DataManager.this));
            DatabaseQueries.deleteOrphanShapes(getDatabase(DataManager.this));
            DatabaseQueries.deleteOrphanShapePoints(getDatabase(DataManager.this));

            // Perform a special sweep to delete unassigned points
            Cursor unassignedPoints = DatabaseQueries.queryUnassignedPoints(getDatabase(DataManager.this));
            // A null cursor skips the sweep entirely.
            if (unassignedPoints != null) {
                unassignedPoints.moveToFirst();

                while (!unassignedPoints.isAfterLast()) {
                    // Store the icon file path for later deletion
                    if (!unassignedPoints.getString(13).equals("")) {
                        fileIdList.add(unassignedPoints.getString(13));
                    }

                    // Delete the unassigned point
                    DatabaseQueries.deletePointById(getDatabase(DataManager.this), unassignedPoints.getLong(0));

                    unassignedPoints.moveToNext();
                }

                unassignedPoints.close();
            }

            // Delete the icon files
            Iterator video = fileIdList.iterator();
            while (video.hasNext()) {
                String temp = (String) video.next();

                File file = new File(temp);
                file.delete();
            }

            // The transaction is always marked successful here, because no return value of the
            // delete calls above is checked.
            getDatabase(DataManager.this).setTransactionSuccessful();
            getDatabase(DataManager.this).endTransaction();

            return sa;
        }


        @Override
        public void onPostExecute(SurveyUnit crSurveyInfo) {
            super.onPostExecute(crSurveyInfo);
            notifySurveyDeleted(DataManager.this, surveyId, crSurveyInfo, tag);
        }
    }

}
