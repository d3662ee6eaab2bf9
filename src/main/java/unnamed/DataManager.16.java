package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.velrinex.mobiletopographergis.MyApplication;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the database handle and the AsyncTasks that read and write it. The tasks are inner classes
 * so they can reach this manager for the database and for delivering results on the main thread.
 */
public class DataManager
{
    public SQLiteDatabase database;
    public boolean opened = false;
    /**
     * Copy-on-write lets listeners be added or removed while a delivery iterates over them. Each
     * iteration sees the list as it was when the iteration began.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();
    public final TaskTracker tracker = new TaskTracker();
    public boolean pending = false;
    public Context context;

    /**
     * Asynchronous task to count all the references of the specified record from the database.
     */
    public class CountInstancesTask extends AsyncTask<Feature, Void, Feature>
    {
        public long instanceCount;
        public long count;
        public Feature record;
        public String tag;
        
        public CountInstancesTask(long taskId, Feature record, String tag)
        {
            // This field holds the task id, not a count; it is passed on as the id of the
            // delivery.
            this.instanceCount = taskId;
            this.record = record;
            this.tag = tag;
        }
        
        /**
         * This method will count all instances of the specified record.
         * 
         * @param   params  Contains the record whose instances are to be counted.
         * @return  the counted record, or null if no record was given
         */
        @Override
        public Feature doInBackground(Feature... params)
        {
            // params must contain at least one element. Pass an explicit null rather than nothing,
            // or the array access throws.
            if(params[0] == null) 
            {
                Log.e("MobileTopographerGIS", "DataManager countInstances_AT doInBackground(): {"+tag+"} Cannot get the instances of a null record. ABORTED!");
                return null;
            }
            // The count is kept in a field because the task's result is the record itself.
            // AsyncTask makes values set in doInBackground visible to onPostExecute on the main
            // thread.
            count = DbQueries.countReferences(DataManager.getDatabase(DataManager.this), params[0].getType(), params[0].getId());
            return params[0];
        }
        
        /**
         * When counting is completed, the results are delivered back to the client code.
         * 
         * @param   result  The counted record. 
         */
        @Override
        public void onPostExecute(Feature result)
        {
            super.onPostExecute(result);
            // Both the record given to the constructor and the result are delivered. If the count
            // was aborted (null result, count 0), the client still knows which record was asked
            // for.
            DataManager.deliverCount(DataManager.this, instanceCount, record, result, count, tag);
        }
    }

    /**
     * Asynchronous task to load all the area records from the database into the provided data structure.
     */
    public class LoadAreasTask extends AsyncTask<Void, Void, Void>
    {
        public long id;
        public ArrayList<ArItem> areas;
        public String tag;
        
        public LoadAreasTask(long taskId, ArrayList<ArItem> destinationArray, String tag)
        {
            this.id = taskId;
            this.areas = destinationArray;
            this.tag = tag;
        }
        
        /**
         * This method will load all the area records from the database to the specified data structure gradually.
         * 
         * @param   params  Not used.
         * @return  null, since it's not used 
         */
        @Override
        public Void doInBackground(Void... params)
        {
            // A null projection returns the table's columns in their defined order. The indices
            // below depend on that order, so adding or reordering columns in areas shifts every
            // field.
            Cursor cursor = DataManager.getDatabase(DataManager.this).query("areas", null, null, null, null, null, "label asc");
            // On an empty result the cursor ends up after the last row, so the loop does not run
            // and the destination list is left unchanged.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) 
            {
                // Null text becomes an empty string. Columns 1 and 3 are trimmed, while column 2
                // is kept as stored. The trailing zero fields are not read from the table.
                areas.add(new ArItem(cursor.getLong(0), cursor.getString(1) != null ? cursor.getString(1).trim() : "", cursor.getString(2) != null ? cursor.getString(2) : "", cursor.getString(3) != null ? cursor.getString(3).trim() : "", cursor.getInt(4), cursor.getInt(5), 0, 0, 0, 0, 0.0, 0.0, 0));
                cursor.moveToNext();
            }
            cursor.close();
            return null;
        }
        
        /**
         * When loading is completed, the results are delivered back to the client code.
         * 
         * @param   result  This parameter is not used, since no return value is expected. 
         */
        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // The destination list is filled off the main thread and is complete only once this
            // delivery runs, so it should not be read before.
            DataManager.deliverAreas(DataManager.this, id, areas, tag);
        }
    }

    /**
     * Asynchronous task to store the calculated reference points, faces and contours of the specified area.
     */
    public class StoreAreaCalculationTask extends AsyncTask<SurveyPlan, Void, ArItem>
    {
        public long id;
        public String tag;
        
        public StoreAreaCalculationTask(long taskId, String tag)
        {
            this.id = taskId;
            this.tag = tag;
        }
        
        /**
         * This method will store all the calculation values in a transaction, so that the calculation 
         * of an area will be accepted as a whole. If any of the calculation values cannot be created, 
         * all other values are rolled back and the calculation will be rejected. 
         * 
         * @param   params  The calculation data of the area to be stored.
         * @return  the stored area, or null on failure
         */
        @Override
        public ArItem doInBackground(SurveyPlan... params)
        {
            // A null plan, or a plan without an area, aborts before any transaction is opened.
            SurveyPlan calc = params[0];
            // Check if the area exists and stop if it is null
            if(calc == null || calc.getArea() == null) 
            {
                Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Cannot store calculation values of a null area. Clearing ABORTED!");
                return null;
            }
            // Start a database transaction to save all calculation values
            // as one whole set and cancel all changes if one part fails
            DataManager.getDatabase(DataManager.this).beginTransaction();
            // Save all calculated points into the database
            for(RefPoint cp : calc.getRefPoints())
            {
                // A returned id of -1 counts as a failed insert. The point is inserted before its
                // link because the link refers to the point's new id.
                cp.setId(DbQueries.insertRefpointRecord(DataManager.getDatabase(DataManager.this), cp));
                if(cp.getId() == -1) 
                {
                    Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Area: " + calc.getArea().getId() + " Error creating reference point!");
                    // Ending the transaction without setTransactionSuccessful rolls back every
                    // insert made since beginTransaction, so a failed calculation leaves none of
                    // its points, faces, contours or links behind. Every failure branch below
                    // relies on this.
                    DataManager.getDatabase(DataManager.this).endTransaction();
                    return null;
                }
                // -1 marks a link that is not yet stored; the insert returns its real id.
                AreaReferenceLink tl = new AreaReferenceLink(-1, calc.getArea(), cp); 
                long tlid = DbQueries.insertAreaRefLink(DataManager.getDatabase(DataManager.this), tl);
                if(tlid == -1)
                {
                    Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Area: " + calc.getArea().getId() + " Error adding reference point!");
                    DataManager.getDatabase(DataManager.this).endTransaction();
                    return null;
                }
            }
            // Save all calculated faces into the DB
            for(Face f : calc.getFaces())
            {
                f.setId(DbQueries.insertFaceRecord(DataManager.getDatabase(DataManager.this), f));
                if(f.getId() == -1) 
                {
                    Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Area: " + calc.getArea().getId() + " Error creating face!");
                    DataManager.getDatabase(DataManager.this).endTransaction();
                    return null;
                }
                AreaFaceLink afl = new AreaFaceLink(-1, calc.getArea(), f);
                long aflid = DbQueries.insertAreaFaceLink(DataManager.getDatabase(DataManager.this), afl);
                if(aflid == -1)
                {
                    Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Area: " + calc.getArea().getId() + " Error adding face!");
                    DataManager.getDatabase(DataManager.this).endTransaction();
                    return null;
                }
            }
            // Save all calculated contours and their points into the DB
            for(Contour2 c : calc.getContours())
            {
                c.getContour().setId(DbQueries.insertContourRecord(DataManager.getDatabase(DataManager.this), c.getContour()));
                if(c.getContour().getId() == -1) 
                {
                    Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Contour: " + c.getContour().getId() + " Error creating contour!");
                    DataManager.getDatabase(DataManager.this).endTransaction();
                    return null;
                }
                // Establish the contour to area relation
                AreaContourLink acl = new AreaContourLink(-1, calc.getArea(), c.getContour());
                long aclid = DbQueries.insertAreaContourLink(DataManager.getDatabase(DataManager.this), acl);
                if(aclid == -1)
                {
                    Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Area: " + calc.getArea().getId() + " Error adding contour!");
                    DataManager.getDatabase(DataManager.this).endTransaction();
                    return null;
                }
                // Store all linepoints of the contour
                for(ContourPoint cp : c.getPoints())
                {
                    // Linepoints are stored per contour with the position carried by each
                    // ContourPoint, so the contour keeps its point order.
                    cp.getLinepoint().setId(DbQueries.insertLinepointRecord(DataManager.getDatabase(DataManager.this), cp.getLinepoint()));
                    if(cp.getLinepoint().getId() == -1) 
                    {
                        Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Area: " + calc.getArea().getId() + " Error creating linepoint!");
                        DataManager.getDatabase(DataManager.this).endTransaction();
                        return null;
                    }
                    // Insert the contour-linepoint entry into the join table
                    PositionedRecord cpl = new PositionedRecord(-1, c.getContour(), cp.getLinepoint(), cp.getPosition());
                    long cplid = DbQueries.insertContourLinepointLink(DataManager.getDatabase(DataManager.this), cpl);
                    if(cplid == -1)
                    {
                        Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Area: " + calc.getArea().getId() + " Error adding linepoint!");
                        DataManager.getDatabase(DataManager.this).endTransaction();
                        return null;
                    }
                }
            }
            // If everything was fine, mark the transaction as successful
            DataManager.getDatabase(DataManager.this).setTransactionSuccessful();
            // End the transaction and commit all changes
            DataManager.getDatabase(DataManager.this).endTransaction();
            // The area is returned only after the commit; null from any branch means nothing of
            // this calculation was stored.
            return calc.getArea();
        }
        
        /**
         * When the calculation is stored, the result is delivered back to the client code.
         * 
         * @param   result  The stored area, or null on failure. 
         */
        @Override
        public void onPostExecute(ArItem result)
        {
            // Deliver the results back to the client code
            super.onPostExecute(result);
            // A null result tells the client that the store failed or was aborted.
            DataManager.finishStoreArea(DataManager.this, id, result, tag);
        }
    }

    /**
     * Asynchronous task to store a route's legs and, optionally, their measurement and reference
     * points in one transaction, reusing records that already have an id.
     */
    public class StoreRouteContentsTask extends AsyncTask<RouteDetails, Void, Route>
    {
        public boolean storeLegs = false;
        public boolean storeLmeaspoints = false;
        public boolean storeLrefpoints = false;
        public long id;
        public String tag;
        
        public StoreRouteContentsTask(long taskId, String tag, Bundle options)
        {
            this.id = taskId;
            this.tag = tag;
            // options must be non-null. All three flags default to false when absent; the last two
            // fall back to the field initialisers, which are also false.
            this.storeLegs = options.getBoolean("storeLegs", false);
            this.storeLmeaspoints = options.getBoolean("storeLmeaspoints", storeLmeaspoints);
            this.storeLrefpoints = options.getBoolean("storeLrefpoints", storeLrefpoints);
        }
        
        /**
         * Depending on the specified options in the constructor, this task will store the route's legs, their 
         * lmeaspoints and their lrefpoints to the database within one transaction. Store operations are done 
         * based on the objects' id numbers, so that existing objects in the data base will not be duplicated.
         * 
         * @param   params  The data of the route to be stored. The route must exist in the database before 
         *                  its contents can be stored.
         * @return  the stored route, or null on failure
         */
        @Override
        public Route doInBackground(RouteDetails... params)
        {
            RouteDetails details = params[0];
            // Check if the route exists and stop if it is null
            if(details == null || details.getRoute() == null) 
            {
                Log.e("MobileTopographerGIS", "DataManager storeRouteContents_AT doInBackground(): {"+tag+"} Cannot store calculation values of a null route. Clearing ABORTED!");
                return null;
            }
            
            // Start a database transaction to save all calculation values
            // as one whole set and cancel all changes if one part fails
            DataManager.getDatabase(DataManager.this).beginTransaction();
            
            // Save all LEGS and their MEASURPOINT and REFERENCEPOINT CHILDREN to the database
            for(int i = 0; i<details.getLegCount(); i++)
            {
                // The loop is bounded by getLegCount but reads from getLegs(), so the count must
                // not exceed the list size.
                RouteLeg rl = details.getLegs().get(i);
                // Store the leg to the data base, so that it can be linked with the data it contains
                if(this.storeLegs && rl.getLeg().getId() == -1) rl.getLeg().setId(DbQueries.insertLegRecord(DataManager.getDatabase(DataManager.this), rl.getLeg()));
                // With storeLegs off a leg is never inserted, so a leg whose id is still -1 aborts
                // the task. With storeLegs on, only legs with id -1 get a new record, and stored
                // legs are reused rather than duplicated.
                if(rl.getLeg().getId() == -1) 
                {
                    Log.e("MobileTopographerGIS", "DataManager storeRouteContents_AT doInBackground(): {"+tag+"} Error creating new Leg at position ("+i+"): " + rl.getLeg().getId() + " (has no id)");
                    DataManager.getDatabase(DataManager.this).endTransaction();
                    return null;
                }
                // Establish the leg to route relation
                if(this.storeLegs && !DbQueries.isLegInRoute(DataManager.getDatabase(DataManager.this), details.getRoute(), rl.getLeg()))
                {
                    RouteLegLink lrl = new RouteLegLink(-1l, details.getRoute(), rl.getLeg(), i); 
                    long lrlid = DbQueries.insertRouteLegLink(DataManager.getDatabase(DataManager.this), lrl);
                    if(lrlid == -1)
                    {
                        Log.e("MobileTopographerGIS", "DataManager storeRouteContents_AT doInBackground(): {"+tag+"} Error adding leg: " + rl.getLeg().getId() + " into route: " + details.getRoute().getId() + " at position: " + i);
                        DataManager.getDatabase(DataManager.this).endTransaction();
                        return null;
                    }
                }
                // This check runs whether or not storeLegs is set. With storeLegs off, every leg
                // must already be linked to the route in the database, or the whole store is
                // rolled back.
                if(!DbQueries.isLegInRoute(DataManager.getDatabase(DataManager.this), details.getRoute(), rl.getLeg()))
                {
                    Log.e("MobileTopographerGIS", "DataManager storeRouteContents_AT doInBackground(): {"+tag+"} Leg: " + rl.getLeg().getId() + " is not part of route: " + details.getRoute().getId());
                    DataManager.getDatabase(DataManager.this).endTransaction();
                    return null;
                }
                
                // Save all LMEASPOINTS of the LEG into the DB
                if(this.storeLmeaspoints)
                {
                    for(Reading m : rl.getMeasPoints())
                    {
                        // Only readings without an id are inserted; existing ones are only linked.
                        if(m.getId() == -1) m.setId(DbQueries.insertLmeasPointRecord(DataManager.getDatabase(DataManager.this), m));
                        if(m.getId() == -1) 
                        {
                            Log.e("MobileTopographerGIS", "DataManager storeRouteContents_AT doInBackground(): {"+tag+"} Leg: " + rl.getLeg().getId() + " Error creating lmeaspoint!");
                            DataManager.getDatabase(DataManager.this).endTransaction();
                            return null;
                        }
                        // Establish the lmeas to leg relation
                        if(!DbQueries.isMeasInLeg(DataManager.getDatabase(DataManager.this), rl.getLeg(), m))
                        {
                            Bounds lm = new Bounds(-1l, rl.getLeg(), m); 
                            long lmid = DbQueries.insertLegMeasLink(DataManager.getDatabase(DataManager.this), lm);
                            lm.setLinkId(lmid);
                            if(lm.getLinkId() == -1)
                            {
                                Log.e("MobileTopographerGIS", "DataManager storeRouteContents_AT doInBackground(): {"+tag+"} Error adding new lmeaspoint to leg!");
                                DataManager.getDatabase(DataManager.this).endTransaction();
                                return null;
                            }
                        }
                    }
                }
                
                // Save all LREFPOINTS into the DB
                if(this.storeLrefpoints)
                {
                    for(Reading r : rl.getRefPoints())
                    {
                        // Same rules as for lmeaspoints: insert only new readings and link only
                        // missing ones.
                        if(r.getId() == -1) r.setId(DbQueries.insertLrefPointRecord(DataManager.getDatabase(DataManager.this), r));
                        if(r.getId() == -1) 
                        {
                            Log.e("MobileTopographerGIS", "DataManager storeRouteContents_AT doInBackground(): {"+tag+"} Leg: " + rl.getLeg().getId() + " Error creating lrefpoint!");
                            DataManager.getDatabase(DataManager.this).endTransaction();
                            return null;
                        }
                        // Establish the lref to leg relation
                        if(!DbQueries.isRefInLeg(DataManager.getDatabase(DataManager.this), rl.getLeg(), r))
                        {
                            LegRefLink lr = new LegRefLink(-1l, rl.getLeg(), r); 
                            long lrid = DbQueries.insertLegRefLink(DataManager.getDatabase(DataManager.this), lr);
                            lr.setLinkId(lrid);
                            if(lr.getLinkId() == -1)
                            {
                                Log.e("MobileTopographerGIS", "DataManager storeRouteContents_AT doInBackground(): {"+tag+"} Error adding new lrefpoint to leg!");
                                DataManager.getDatabase(DataManager.this).endTransaction();
                                return null;
                            }
                        }
                    }
                }
            }
            // If everything was fine, mark the transaction as successful
            DataManager.getDatabase(DataManager.this).setTransactionSuccessful();
            // End the transaction and commit all changes
            DataManager.getDatabase(DataManager.this).endTransaction();
            return details.getRoute();
        }
        
        /**
         * When the route contents were stored, the result is delivered back to the client code.
         * 
         * @param   result  The stored route, or null on failure. 
         */
        @Override
        public void onPostExecute(Route result)
        {
            // Deliver the results back to the client code
            super.onPostExecute(result);
            DataManager.finishStoreRoute(DataManager.this, id, result, tag);
        }
    }

    /**
     * Asynchronous task to load the route records from the database into the provided data structure
     */
    public class LoadRoutesTask extends AsyncTask<Route, Void, Void>
    {
        public long id;
        public ArrayList<Route> routes;
        public String tag;
        
        public LoadRoutesTask(long taskId, ArrayList<Route> destinationArray, String tag)
        {
            this.id = taskId;
            this.routes = destinationArray;
            this.tag = tag;
        }
        
        /**
         * This method will load the route records from the database to 
         * the specified data structure gradually.
         * 
         * @param   params  The index 0 of this array may hold a route, whose record 
         *                  alone is to be retrieved; if it is null, all routes are loaded.
         * @return  null, since it's not used 
         */
        @Override
        public Void doInBackground(Route...params)
        {
            // Use the parameter to create a specific selection string for the query method
            String selection = null;
            // params must hold one element. An explicit null loads all routes; otherwise only the
            // row with that id is loaded. The id is a number, so concatenating it into the
            // selection needs no quoting.
            if(params[0] != null)
            {
                selection = "_id = " + params[0].getId();
            }
            // Routes come back with the oldest modification first.
            Cursor cursor = DataManager.getDatabase(DataManager.this).query("routes", null, selection, null, null, null, "modified asc");
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) 
            {
                // Columns are read by position in table order, as for areas. Column 5 is kept
                // untrimmed. Zeros and NaN fill the fields that are not read from this table.
                routes.add(new Route(cursor.getLong(0), 
                                     cursor.getString(1) != null ? cursor.getString(1).trim() : "", 
                                     cursor.getString(2) != null ? cursor.getString(2).trim() : "", 
                                     cursor.getLong(3), 
                                     cursor.getLong(4), 
                                     cursor.getString(5) != null ? cursor.getString(5) : "", 
                                     cursor.getInt(6), 
                                     cursor.getInt(7), 
                                     cursor.getInt(8), 
                                     0, 
                                     0, 
                                     0, 
                                     0.0, 
                                     0.0, 
                                     Double.NaN, 
                                     Double.NaN, 
                                     Double.NaN, 
                                     Double.NaN, 
                                     Double.NaN, 
                                     Double.NaN, 
                                     Double.NaN, 
                                     Double.NaN, 
                                     Double.NaN,
                                     Double.NaN,
                                     Double.NaN));
                cursor.moveToNext();
            }
            cursor.close();
            return null;
        }
        
        /**
         * When loading is completed, the results are delivered back to the client code.
         * 
         * @param   result  This parameter is not used, since no return value is expected. 
         */
        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Deliver the results back to the client code
            DataManager.deliverRoutes(DataManager.this, id, routes, tag);
        }
    }

    /**
     * Asynchronous task to append new measurement points to a leg in one transaction.
     */
    public class AddMeasurePointsTask extends AsyncTask<Reading, Void, Integer>
    {
        public long id;
        public Leg leg;
        public String tag;
        
        public AddMeasurePointsTask(long taskId, Leg leg, String tag)
        {
            this.id = taskId;
            this.leg = leg;
            this.tag = tag;
        }
        
        /**
         * This method will add all specified measurement points to the leg within a single transaction.
         * 
         * @param   params  Contains all the records that shall become part of the leg.
         * @return  0 on success, -1 on a storage error, null if the pre-check failed
         */
        @Override
        public Integer doInBackground(Reading... params)
        {
            // One link object serves every reading. Its reading and link id are overwritten on
            // each pass, so after the loop it describes only the last link, and insertLegMeasLink
            // must not keep a reference to it.
            Bounds li = new Bounds(-1, leg, null);
            // Check if the leg is valid and can be saved to the database
            boolean pass = DbQueries.addLmeasPointsListPreCheck(DataManager.getDatabase(DataManager.this), leg);
            if(!pass) 
            {
                Log.e("MobileTopographerGIS", "DataManager addLMeaspointsList_AT doInBackground(): {"+tag+"} Lmeaspoints didn't pass preCheck. Creation ABORTED!");
                // Three outcomes reach the client: null when the pre-check fails and no
                // transaction was started, -1 when an insert failed and was rolled back, and 0 on
                // success.
                return null;
            }
            // Start a database transaction to save all points
            // as one whole set and cancel all changes if one part fails
            DataManager.getDatabase(DataManager.this).beginTransaction();
            
            // Try to save all the records one after another
            for(Reading m : params)
            {
                // Every reading is inserted as a new record regardless of any id it already has.
                // StoreRouteContentsTask, by contrast, skips readings that already have an id.
                m.setId(DbQueries.insertLmeasPointRecord(DataManager.getDatabase(DataManager.this), m));
                if(m.getId() == -1) 
                {
                    Log.e("MobileTopographerGIS", "DataManager addMeaspointsList_AT doInBackground(): {"+tag+"} Error creating new lmeaspoint record!");
                    DataManager.getDatabase(DataManager.this).endTransaction();
                    return -1;
                }
                // Link the lmeaspoint to the leg
                li.setReading(m);
                long lmid = DbQueries.insertLegMeasLink(DataManager.getDatabase(DataManager.this), li);
                li.setLinkId(lmid);
                if(li.getLinkId() == -1)
                {
                    Log.e("MobileTopographerGIS", "DataManager addLMeaspointsList_AT doInBackground(): {"+tag+"} Error adding new lmeaspoint to leg!");
                    DataManager.getDatabase(DataManager.this).endTransaction();
                    return -1;
                }
            }
            // If everything was fine, mark the transaction as successful
            DataManager.getDatabase(DataManager.this).setTransactionSuccessful();
            // End the transaction and commit all changes
            DataManager.getDatabase(DataManager.this).endTransaction();
            return 0;
        }
        
        /**
         * When the creation is complete, the result is delivered back to the client code.
         * 
         * @param   result  The result code of the creation.
         */
        @Override
        public void onPostExecute(Integer result)
        {
            // Deliver the results back to the client code
            super.onPostExecute(result);
            DataManager.finishAddMeasurePoints(DataManager.this, id, result, leg, tag);
        }
    }

    /**
     * Asynchronous task to create a list of points and link them to the specified shape in their original order. 
     */
    public class CreatePointsListTask extends AsyncTask<Integer, Void, Integer>
    {
        public int pointCount;
        public long id;
        public Shape shape;
        public ArrayList<Point2> points;
        public String tag;
        
        public CreatePointsListTask(long taskId, Shape shape, ArrayList<Point2> points, String tag)
        {
            this.id = taskId;
            this.shape = shape;
            this.points = points;
            this.tag = tag;
        }
        
        /**
         * This method will add a list of new points to the specified shape and store them as one whole set.
         * 
         * @param   params  Contains the start position within the existing shape, at which position the list of points 
         *                  shall be inserted, in the first array position.
         * @return  the number of points added, or 0 on failure
         */
        @Override
        public Integer doInBackground(Integer... params)
        {
            // The start position must be non-null, because comparing it with -1 unboxes it. Both
            // -1 and any value past the end mean append: with 5 existing points, -1 and 9 both
            // become 5.
            Integer at = params[0];
            // Store all specified points to the shape in a transaction.
            // First load the existing shape sorted per "position" to access its size and execute a pre-check
            ArrayList<Point2> original = new ArrayList<Point2>();
            // The existing points are read before the transaction begins. Their count sets both
            // the append position and the range to shift.
            DbQueries.loadShapePoints(DataManager.getDatabase(DataManager.this), original, shape);
            // If the position is unspecified, append the points to the end of the existing shape
            if(at == -1 || at > original.size()) at = original.size();
            // Check if the points are valid and can be saved to the database
            boolean pass = DbQueries.createPointsListPreCheck2(DataManager.getDatabase(DataManager.this), shape, original, points, at);
            if(!pass) 
            {
                Log.e("MobileTopographerGIS", "DataManager createPointsList_AT doInBackground(): {"+tag+"} Points didn't pass preCheck. Creation ABORTED!");
                return 0;
            }
            // Start a database transaction to save all points
            // as one whole set and cancel all changes if one part fails
            DataManager.getDatabase(DataManager.this).beginTransaction();
            // Collects file operations done while storing pictures. The point and link failure
            // branches hand it to applyFileOperations before rolling back.
            ArrayList fileOps = new ArrayList<>();
            // First try to save all the new points of the list one after another
            for(int i = 0; i<points.size(); i++)
            {
                Point2 p = points.get(i);
                // All points are inserted before any link, so each link can refer to the point's
                // new id.
                p.setId(DbQueries.insertPointRecord(DataManager.getDatabase(DataManager.this), p));
                if(p.getId() == -1) 
                {
                    Log.e("MobileTopographerGIS", "DataManager createPoint_AT doInBackground(): {"+tag+"} Error creating new point record!");
                    DbQueries.applyFileOperations(fileOps);
                    DataManager.getDatabase(DataManager.this).endTransaction();
                    return 0;
                }
                // Uses the application context, not this manager's context, to store the picture
                // file.
                if(!DbQueries.storePictureOfPoint2(MyApplication.getAppContext(), DataManager.getDatabase(DataManager.this), fileOps, p))
                {
                    Log.e("MobileTopographerGIS", "DataManager createPointsList_AT doInBackground(): {"+tag+"} Error storing the picture file of the new point "+i+"!");
                    DbQueries.applyFileOperations(fileOps);
                    DataManager.getDatabase(DataManager.this).endTransaction();
                    return 0;
                }
            }
            // Now insert the new points into the shape at the specified position 
            // by first moving all existing linked points to the bottom
            if(at < original.size())
            {
                // Existing points at positions at..size-1 move down by the number of new points
                // before any new link is written, so positions never collide. Example: 5 existing
                // points, at = 2 and 3 new points give old positions 2..4 the new positions 5..7,
                // and the new points take 2, 3 and 4. Appending needs no shift.
                boolean moved = DbQueries.shiftShapePointPositions(DataManager.getDatabase(DataManager.this), shape, at, original.size()-1, points.size());
                if(!moved) 
                {
                    Log.e("MobileTopographerGIS", "DataManager createPointsList_AT doInBackground(): {"+tag+"} Error shifting points into shape from: "+at+" to: "+(original.size()-1)+" with: +"+points.size());
                    DbQueries.applyFileOperations(fileOps);
                    DataManager.getDatabase(DataManager.this).endTransaction();
                    return 0;
                }
            }
            // Add the passed points into the gap, starting at the specified position 
            for(int i = 0; i<points.size(); i++)
            {
                Point2 p = points.get(i);
                // Establish the link
                ShapePointLink spl = new ShapePointLink(-1, shape, p, at + i); 
                long splid = DbQueries.insertShapePointLink(DataManager.getDatabase(DataManager.this), spl);
                spl.setLinkId(splid);
                if(spl.getLinkId() == -1)
                {
                    Log.e("MobileTopographerGIS", "DataManager createPointsList_AT doInBackground(): {"+tag+"} Error adding new point "+i+" to shape!");
                    DbQueries.applyFileOperations(fileOps);
                    DataManager.getDatabase(DataManager.this).endTransaction();
                    return 0;
                }
            }
            // If everything was fine, mark the transaction as successful
            DataManager.getDatabase(DataManager.this).setTransactionSuccessful();
            // End the transaction and commit all changes
            DataManager.getDatabase(DataManager.this).endTransaction();
            // An empty point list that passes the pre-check also returns 0, the same value as a
            // failure, so the result alone does not tell the two apart.
            return points.size();
        }
        
        /**
         * When the creation is complete, the result is delivered back to the client code.
         * 
         * @param   result  The number of points added. 
         */
        @Override
        public void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            DataManager.finishCreatePoints(DataManager.this, id, result, shape, points, pointCount, tag);
        }
    }

    /**
     * Asynchronous task to count all the records inside the data base and store the record counts 
     * at given positions of the provided bundle.
     */
    public class CountRecordsTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Each task gets a fresh bundle. It is filled in the background and handed to the client
         * only after all six counts are in.
         */
        public Bundle counts = new Bundle();
        public long id;
        public String tag;
        
        public CountRecordsTask(long taskId, String tag)
        {
            this.id = taskId;
            this.tag = tag;
        }
        
        /**
         * This method will count all records of each table in the database.
         * 
         * @param   params  Not used.
         * @return  null, since it's not used 
         */
        @Override
        public Void doInBackground(Void... params)
        {
            // queryNumEntries returns a long, and the cast to int assumes each table has fewer
            // than 2^31 rows. The bundle keys equal the table names.
            int sc = (int) DatabaseUtils.queryNumEntries(DataManager.getDatabase(DataManager.this), "surveys");
            counts.putInt("surveys", sc);
            sc = (int) DatabaseUtils.queryNumEntries(DataManager.getDatabase(DataManager.this), "entities");
            counts.putInt("entities", sc);
            sc = (int) DatabaseUtils.queryNumEntries(DataManager.getDatabase(DataManager.this), "shapes");
            counts.putInt("shapes", sc);
            sc = (int) DatabaseUtils.queryNumEntries(DataManager.getDatabase(DataManager.this), "points");
            counts.putInt("points", sc);
            sc = (int) DatabaseUtils.queryNumEntries(DataManager.getDatabase(DataManager.this), "areas");
            counts.putInt("areas", sc);
            sc = (int) DatabaseUtils.queryNumEntries(DataManager.getDatabase(DataManager.this), "routes");
            counts.putInt("routes", sc);
            return null;
        }

        /**
         * When counting is completed, the record counts are delivered back to the client code.
         * 
         * @param   result  This parameter is not used, since no return value is expected. 
         */
        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            DataManager.deliverCounts(DataManager.this, id, counts, tag);
        }
    }

    /**
     * Asynchronous task to update the additional statistic fields of a single survey.
     */
    public class UpdateSurveyTask extends AsyncTask<SurveyUnit, Void, Void>
    {
        public long id;
        public ArrayList<SurveyUnit> surveys;
        public SQLiteDatabase database;
        public boolean[] progress;
        public int index;
        public String tag;
        
        /**
         * Runs on the database passed in rather than on DataManager.getDatabase. The list,
         * progress array and index are not touched here; they go unchanged to deliverSurveyStats.
         */
        public UpdateSurveyTask(long taskId, ArrayList<SurveyUnit> surveys, SQLiteDatabase db, boolean[] progress, int position, String tag)
        {
            this.id = taskId;
            this.surveys = surveys;
            this.database = db;
            this.progress = progress;
            this.index = position;
            this.tag = tag;
        }
        
        /**
         * This method will load and calculate all statistical data for the specified survey. 
         * The statistical information of the survey will be updated.
         * 
         * @param   params  This array stores the reference to the survey that shall be updated. 
         * @return  null, since it's not used 
         */
        @Override
        public Void doInBackground(SurveyUnit... params)
        {
            SurveyUnit s = params[0];
            // The survey object is changed on the background thread, so its new statistics should
            // be read only after delivery.
            s.setStatistics(DbQueries.computeSurveyStatistics(database, s.getId()));
            return null;
        }
        
        /**
         * When the update is complete, the results are delivered back to the client code.
         * 
         * @param   result  This parameter is not used, since no return value is expected. 
         */
        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Deliver the results back to the client code
            DataManager.deliverSurveyStats(DataManager.this, id, surveys, progress, index, tag);
        }
    }

    /**
     * Asynchronous task to update the additional statistic fields of an area record. 
     */
    public class LegLoadTask extends AsyncTask<ArItem, Void, Void>
    {
        public long id;
        public ArrayList<ArItem> areas;
        public SQLiteDatabase database;
        public boolean[] flags;
        public int index;
        public String tag;
        
        /**
         * As in UpdateSurveyTask, the list, flags and index go unchanged to deliverAreaStats.
         */
        public LegLoadTask(long taskId, ArrayList<ArItem> items, SQLiteDatabase db, boolean[] flags, int position, String tag)
        {
            this.id = taskId;
            this.areas = items;
            this.database = db;
            this.flags = flags;
            this.index = position;
            this.tag = tag;
        }
        
        /**
         * This method will update the statistics of the specified area.
         * 
         * @param   params  This array stores the reference to the area that shall be updated.
         * @return  null, since it's not used 
         */
        @Override
        public Void doInBackground(ArItem... params)
        {
            ArItem a = params[0];
            // params[0] must be a non-null area. It is changed in place on the background thread.
            a.setStatistics(DbQueries.getAreaStatistics(database, a.getId()));
            return null;
        }
        
        /**
         * When the update is complete, the results are delivered back to the client code.
         * 
         * @param   result  This parameter is not used, since no return value is expected. 
         */
        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Deliver the results back to the client code
            DataManager.deliverAreaStats(DataManager.this, id, areas, flags, index, tag);
        }
    }

    /**
     * Asynchronous task to update the additional statistic fields of a route record.
     */
    public class UpdateRecordTask extends AsyncTask<Route, Void, Void>
    {
        public long id;
        public ArrayList<Route> items;
        public SQLiteDatabase database;
        public boolean[] flags;
        public int index;
        public String tag;
        
        /**
         * Same pattern for routes: the list, flags and index go unchanged to deliverRouteSummary.
         */
        public UpdateRecordTask(long taskId, ArrayList<Route> items, SQLiteDatabase db, boolean[] flags, int position, String tag)
        {
            this.id = taskId;
            this.items = items;
            this.database = db;
            this.flags = flags;
            this.index = position;
            this.tag = tag;
        }
        
        /**
         * This method will update the summary data of the specified route.
         * 
         * @param   params  This array stores the reference to the route that shall be updated.
         * @return  null, since it's not used 
         */
        @Override
        public Void doInBackground(Route... params)
        {
            Route r = params[0];
            // The route is changed in place on the background thread, so its summary should be
            // read only after delivery.
            r.setSummary(DbQueries.buildRouteSummary(database, r));
            return null;
        }
        
        /**
         * When the update is complete, the results are delivered back to the client code.
         * 
         * @param   result  This parameter is not used, since no return value is expected. 
         */
        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Deliver the results back to the client code
            DataManager.deliverRouteSummary(DataManager.this, id, items, flags, index, tag);
        }
    }
}
