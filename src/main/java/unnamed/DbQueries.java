package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velrinex.mobiletopographergis.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Declared abstract and holding only static methods, so it is not instantiated directly; most
 * methods take the open SQLiteDatabase from the caller and leave transactions to that caller.
 */
public abstract class DbQueries
{
	/**
	 * Copies an entity, with its shapes and points, into the target survey.
	 */
	public static boolean copyEntityToSurvey(Context context, SQLiteDatabase db, SurveyEntity source, SurveyUnit sourceSurvey, SurveyUnit targetSurvey, ArrayList fileMoves)
	{
		// The copy starts with id -1 until the insert assigns a real rowid, and its label gets the
		// localized "copy" string appended in parentheses, e.g. "Well" becomes "Well (copy)" in an
		// English locale. Type and notes come from the source entity.
		SurveyEntity copy = new SurveyEntity();
		copy.setEntity(new Entity(-1L, source.getEntity().getType(), source.getEntity().getLabel() + " (" + context.getResources().getString(R.string.copy) + ")",
				source.getEntity().getNotes()));
		// Marker and colours are taken from the source's survey link so the copy is drawn the same
		// way in the target survey.
		copy.setMarker(source.getMarker());
		copy.setMarkerColor(source.getMarkerColor());
		copy.setLineColor(source.getLineColor());
		copy.setFillColor(source.getFillColor());
		// A throwaway link object is built only for validation. createEntityPreCheck rejects a
		// null entity, a null target survey or a type outside 1..4, and nothing is written when it
		// fails.
		if (!createEntityPreCheck(new Attribute(-1L, targetSurvey, copy.getEntity(), copy.getMarker(), copy.getMarkerColor(), copy.getLineColor(), copy.getFillColor())))
			return false;
		// insertEntityRecord returns the new rowid or -1. Storing it on the copy matters because
		// the survey link and every copied shape refer to this id.
		copy.getEntity().setId(insertEntityRecord(db, copy.getEntity()));
		if (copy.getEntity().getId() == -1L)
			return false;
		// A fresh link object is built now that the entity has its real id, so sur_ent receives
		// the new entity_id and not -1.
		if (insertSurveyEntityLink(db, new Attribute(-1L, targetSurvey, copy.getEntity(), copy.getMarker(), copy.getMarkerColor(), copy.getLineColor(), copy.getFillColor())) == -1L)
			return false;
		// Shapes, and through them points and pictures, are copied last because they need the new
		// entity id. A false return leaves the rows inserted so far in place; undoing them belongs
		// to the caller, and file moves can be reversed with restoreMovedFiles.
		return copyShapesFromEntityToEntity(context, db, source.getEntity(), copy.getEntity(), fileMoves);
	}

	public static void deleteOrphanLegMeas(SQLiteDatabase db)
	{
		// Removes measurement links whose leg row is gone. Run it after legs are deleted and
		// before deleteOrphanLmeasPoints, which then finds the measurement rows that no longer
		// have a link.
		db.execSQL("delete from leg_meas where leg_meas.leg_id not in (select _id from legs)");
	}

	public static ArrayList loadSurveysOfPoint(SQLiteDatabase db, long pointId)
	{
		// Nested IN subqueries walk point to shapes (sha_poi), shapes to entities (ent_sha) and
		// entities to surveys (sur_ent). Without DISTINCT, a survey that holds two entities
		// sharing the point is listed twice.
		Cursor cursor = db.rawQuery("select survey_id from sur_ent where sur_ent.entity_id in (select entity_id from ent_sha where ent_sha.shape_id in (select shape_id from sha_poi where sha_poi.point_id = "
				+ pointId + "))", null);
		// On an empty cursor isAfterLast is already true after moveToFirst, so the loop is skipped
		// and an empty list is returned.
		cursor.moveToFirst();
		ArrayList surveys = new ArrayList();
		while (!cursor.isAfterLast())
		{
			// loadSurveyById returns null when no surveys row has that id, so the list can contain
			// null entries for dangling links.
			surveys.add(loadSurveyById(db, cursor.getLong(0)));
			cursor.moveToNext();
		}
		cursor.close();
		return surveys;
	}

	public static boolean updateAreaPreCheck(SQLiteDatabase db, ArItem editedArea, AreaStyle surAre)
	{
		// surAre is optional: with a null link only the area itself is checked, while a link whose
		// survey is null is refused before anything else.
		if (surAre!=null && surAre.getParent()==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.updateAreaPreCheck(): Area cannot be updated into a null survey!"); return false;}
		if (editedArea==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.updateAreaPreCheck(): Area is NULL! Cannot update a null area!"); return false;}
		// Membership is a sur_are row for the survey and area ids; an area edited through a survey
		// it is not linked to is refused.
		if (surAre!=null && !isAreaInSurveyOf(db, (SurveyUnit)surAre.getParent(), editedArea))
			{Log.e("MobileTopographerGIS","DataSourceCommon.updateAreaPreCheck(): Area is NOT part of the survey!"); return false;}
		return true;
	}

	public static boolean copyFaceFromAreaToArea(SQLiteDatabase db, Face face, ArItem sourceArea, ArItem targetArea)
	{
		// The copy is validated and inserted as a new faces row; the source face and its link to
		// the source area stay as they are.
		Face copy = new Face(face);
		// createFacePreCheck only refuses a null face; the target area is not checked for null
		// here.
		if (!createFacePreCheck(db, new AreaFaceLink(-1L, targetArea, copy)))
			{Log.e("MobileTopographerGIS","DataSourceCommon.copyFaceFromAreaToArea(): Error in createFacePreCheck() of face: " + face.getId()); return false;}
		// insertFaceRecord writes the three vertices and returns the new rowid, or -1 after
		// logging.
		copy.setId(insertFaceRecord(db, copy));
		if (copy.getId() == -1L)
			{Log.e("MobileTopographerGIS","DataSourceCommon.copyFaceFromAreaToArea(): Error in createNewFaceRecord() of face: " + face.getId()); return false;}
		// The are_fac link must come after the record insert because it stores the new face id.
		// sourceArea serves only the log message.
		if (insertAreaFaceLink(db, new AreaFaceLink(-1L, targetArea, copy)) == -1L)
			{Log.e("MobileTopographerGIS","DataSourceCommon.copyRefpointFromAreaToArea: Error in addFaceToArea() of area: " + sourceArea.getId()); return false;}
		return true;
	}

	public static void deleteOrphanLegRefs(SQLiteDatabase db)
	{
		// Removes leg reference links whose leg row no longer exists; run it before
		// deleteOrphanLrefPoints so the reference rows they pointed at become orphans too.
		db.execSQL("delete from leg_ref where leg_ref.leg_id not in (select _id from legs)");
	}

	public static ArrayList loadSurveysOfShape(SQLiteDatabase db, long shapeId)
	{
		// Walks shape to entities (ent_sha) to surveys (sur_ent); a survey reached through several
		// entities appears once per entity.
		Cursor cursor = db.rawQuery("select survey_id from sur_ent where sur_ent.entity_id in (select entity_id from ent_sha where ent_sha.shape_id = "
				+ shapeId + ")", null);
		cursor.moveToFirst();
		ArrayList surveys = new ArrayList();
		while (!cursor.isAfterLast())
		{
			surveys.add(loadSurveyById(db, cursor.getLong(0)));
			cursor.moveToNext();
		}
		cursor.close();
		return surveys;
	}

	public static boolean updateAreaRecord(SQLiteDatabase db, ArItem area)
	{
		// Every listed column is overwritten from the object, so unchanged fields must already
		// hold their stored values. The icon is written as a plain path with no file move;
		// storeIconOfArea is the path that moves files.
		ContentValues areaContentValues = new ContentValues();
		areaContentValues.put("label",area.getLabel());
		areaContentValues.put("notes",area.getNotes());
		areaContentValues.put("icon",area.getIcon());
		areaContentValues.put("prefmon",area.getPrefMonth());
		areaContentValues.put("prefstep",area.getPrefStep());
		// The row is chosen by _id only, so the caller's id must match an existing areas row for
		// anything to change.
		if (db.update("areas", areaContentValues, "_id = "+area.getId(), null)==-1L)
			{Log.e("MobileTopographerGIS","DataSourceCommon updateAreaRecord(): Failed to update area database record.");return false;}
		return true;
	}

	public static boolean copyFacesFromAreaToArea(SQLiteDatabase db, ArItem sourceArea, ArItem targetArea)
	{
		// Faces are read from the source area first and copied one by one; the loop stops at the
		// first failure, leaving earlier copies in the target area.
		for (Face face : (ArrayList<Face>) loadFacesOfArea(db, sourceArea.getId()))
		{
			if (!copyFaceFromAreaToArea(db, face, sourceArea, targetArea))
				return false;
		}
		return true;
	}

	public static void deleteOrphanLegs(SQLiteDatabase db)
	{
		// Deletes legs that no rou_leg row refers to. Legs shared by several routes survive as
		// long as one link remains.
		db.execSQL("delete from legs where legs._id not in (select leg_id from rou_leg)");
	}

	public static int getPointPositionInShape(SQLiteDatabase db, Point2 point, Shape shape)
	{
		// Column 3 of sha_poi holds the position, the same index loadShapePointLinks and
		// copyShapePointLinks use. Returns -1 when the point is not in the shape; if linked more
		// than once, the first row's position is returned.
		Cursor searchCursor = db.query("sha_poi", null, "shape_id = "+shape.getId()+" and point_id = "+point.getId(), null, null, null, null);
		int index;
		if (searchCursor.getCount()!=0)
		{
			searchCursor.moveToFirst();
			index = searchCursor.getInt(3);
		}
		else
			index = -1;
		searchCursor.close();
		return index;
	}

	public static boolean updateSurveyAreaStyle(SQLiteDatabase db, long surveyId, long areaId, int marker, int markerColor, int lineColor)
	{
		ContentValues dblinkContentValues = new ContentValues();
		dblinkContentValues.put("marker",marker);
		dblinkContentValues.put("markercolor",markerColor);
		dblinkContentValues.put("linecolor",lineColor);
		// Returns true when at least one sur_are row for this survey and area was updated; false
		// means the area is not linked to the survey.
		return db.update("sur_are",dblinkContentValues,"survey_id = "+surveyId+" and area_id = "+areaId,null)!=0;
	}

	public static boolean copyLinepointFromContourToContour(SQLiteDatabase db, ContourPoint source, Contour sourceContour, Contour targetContour)
	{
		// Works on a copy so the caller's contour point keeps its id and position.
		ContourPoint copy = new ContourPoint(source);
		// Resetting the id to -1 makes the insert below create a new linepoints row.
		copy.getLinepoint().setId(-1L);
		ArrayList existingLinepoints = new ArrayList();
		// Only the number of existing links is used below, both to normalize the position and as
		// the end of the shift range.
		loadContourLinepointLinks(db, existingLinepoints, targetContour);
		PositionedRecord linepointLink = new PositionedRecord(-1L, targetContour, copy.getLinepoint(), copy.getPosition());
		// createLinepointPreCheck turns a position of -1, or one past the end, into an append.
		// Example: the target holds 3 linepoints at 0..2 and the source position is 5, so the
		// position becomes 3 and no shift is needed.
		if (!createLinepointPreCheck(db, existingLinepoints, linepointLink))
		{
			Log.e("MobileTopographerGIS","DataSourceCommon.copyLinepointFromContourToContour(): Error in createLinepointPreCheck() of linepoint: "
					+ source.getLinepoint().getId());
			return false;
		}
		// The copy takes the normalized position so the shift and the link below agree on it.
		copy.position = linepointLink.getPosition();
		// The linepoints row is inserted before positions move, so a failed insert leaves the
		// target contour untouched.
		copy.getLinepoint().setId(insertLinepointRecord(db, copy.getLinepoint()));
		if (copy.getLinepoint().getId() == -1L)
		{
			Log.e("MobileTopographerGIS","DataSourceCommon.copyLinepointFromContourToContour(): Error in createNewLinepointRecord() of linepoint: "
					+ source.getLinepoint().getId());
			return false;
		}
		// Only an insert inside the list needs room. Example: 3 existing points and position 1
		// move positions 1..2 to 2..3, leaving 1 free for the new link.
		if (copy.getPosition() < existingLinepoints.size() && !shiftPositionsIntoContour(db, targetContour, copy.getPosition(), existingLinepoints.size() - 1, 1))
		{
			Log.e("MobileTopographerGIS","DataSourceCommon.copyLinepointFromContourToContour(): Error shifting linepoints into contour from: "
					+ copy.getPosition() + " to: " + (existingLinepoints.size() - 1) + " with: +1");
			return false;
		}
		// The link is written last with the final position; sourceContour serves only the log
		// message.
		if (insertContourLinepointLink(db, new PositionedRecord(-1L, targetContour, copy.getLinepoint(), copy.getPosition())) == -1L)
		{
			Log.e("MobileTopographerGIS","DataSourceCommon.copyLinepointFromContourToContour: Error in addLinepointToContour() of contour: "
					+ sourceContour.getId());
			return false;
		}
		return true;
	}

	public static void deleteOrphanLinepoints(SQLiteDatabase db)
	{
		// Depends on con_lin having been cleaned first: linepoints are orphaned only once no
		// con_lin row names them.
		db.execSQL("delete from linepoints where linepoints._id not in (select linepoint_id from con_lin)");
	}

	public static String loadPictureOfPoint(SQLiteDatabase db, Point2 point)
	{
		// Column 13 of points is the picture path, the same index loadPointById reads as the
		// picture. Anything other than exactly one row yields "".
		Cursor cursor = db.query("points", null, "_id="+point.getId(), null, null, null, null);
		String picture;
		if (cursor.getCount()==1)
		{
			cursor.moveToFirst();
			picture = cursor.getString(13);
		}
		else
			picture = "";
		cursor.close();
		return picture;
	}

	public static boolean updateEntityPreCheck(SQLiteDatabase db, Entity entity, Attribute surEnt)
	{
		// Same rules as updateAreaPreCheck: a null link checks only the entity, and a given link
		// requires a sur_ent row for its survey and this entity.
		if (surEnt!=null && surEnt.getParent()==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.updateEntityPreCheck(): Entity cannot be updated into a null survey!"); return false;}
		if (entity==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.updateEntityPreCheck(): Entity is NULL! Cannot update a null entity!"); return false;}
		if (surEnt!=null && !isEntityInSurvey(db, (SurveyUnit)surEnt.getParent(), entity))
			{Log.e("MobileTopographerGIS","DataSourceCommon.updateEntityPreCheck(): Entity is NOT part of the survey!"); return false;}
		return true;
	}

	public static boolean copyLinepointsFromContourToContour(SQLiteDatabase db, Contour sourceContour, Contour targetContour)
	{
		// Source linepoints come ordered by position, so copying into an empty contour appends
		// each one at its own index: 0, then 1, then 2.
		for (ContourPoint linepoint : (ArrayList<ContourPoint>) loadLinepointsOfContour(db, sourceContour.getId(), true))
		{
			if (!copyLinepointFromContourToContour(db, linepoint, sourceContour, targetContour))
				return false;
		}
		return true;
	}

	public static void deleteOrphanLmeasPoints(SQLiteDatabase db)
	{
		// Removes leg measurements that no leg_meas row refers to; run it after
		// deleteOrphanLegMeas.
		db.execSQL("delete from lmeaspoints where lmeaspoints._id not in (select meas_id from leg_meas)");
	}

	public static String loadIconOfRoute(SQLiteDatabase db, Route route)
	{
		// Column 2 of routes is the icon path, the same index loadRouteById reads as the second
		// string. A missing route yields "".
		Cursor cursor = db.query("routes", null, "_id="+route.getId(), null, null, null, null);
		String icon;
		if (cursor.getCount()==1)
		{
			cursor.moveToFirst();
			icon = cursor.getString(2);
		}
		else
			icon = "";
		cursor.close();
		return icon;
	}

	public static boolean updateEntityRecord(SQLiteDatabase db, Entity entity)
	{
		// Overwrites type, label and notes by _id; shape links are not checked against a changed
		// type here.
		ContentValues entityContentValues = new ContentValues();
		entityContentValues.put("type",entity.getType());
		entityContentValues.put("label",entity.getLabel());
		entityContentValues.put("notes",entity.getNotes());
		if (db.update("entities", entityContentValues, "_id = "+entity.getId(), null)==-1L)
			{Log.e("MobileTopographerGIS","DataSourceCommon updateEntityRecord(): Failed to update entity database record.");return false;}
		return true;
	}

	public static boolean copyMeaspointFromAreaToArea(SQLiteDatabase db, Reading measpoint, ArItem sourceArea, ArItem targetArea)
	{
		// The copy becomes a new measpoints row linked to the target area; the source measpoint
		// and its link stay in place.
		Reading copy = new Reading(measpoint);
		// createMeaspointPreCheck only refuses a null area or a null measpoint.
		if (!createMeaspointPreCheck(db, new AreaMeasPointLink(-1L, targetArea, copy)))
		{
			Log.e("MobileTopographerGIS","DataSourceCommon.copyMeaspointFromAreaToArea(): Error in createMeaspointPreCheck() of measpoint: "
					+ measpoint.getId());
			return false;
		}
		copy.setId(insertMeaspointRecord(db, copy));
		if (copy.getId() == -1L)
		{
			Log.e("MobileTopographerGIS","DataSourceCommon.copyMeaspointFromAreaToArea(): Error in createNewMeaspointRecord() of measpoint: "
					+ measpoint.getId());
			return false;
		}
		if (insertAreaMeasLink(db, new AreaMeasPointLink(-1L, targetArea, copy)) == -1L)
			{Log.e("MobileTopographerGIS","DataSourceCommon.copyMeaspointFromAreaToArea: Error in addMeaspointToArea() of area: " + sourceArea.getId()); return false;}
		return true;
	}

	public static void deleteOrphanLrefPoints(SQLiteDatabase db)
	{
		// Removes leg reference rows that no leg_ref row refers to; run it after
		// deleteOrphanLegRefs.
		db.execSQL("delete from lrefpoints where lrefpoints._id not in (select ref_id from leg_ref)");
	}

	public static int getShapePositionInEntity(SQLiteDatabase db, Shape shape, Entity entity)
	{
		// Column 3 of ent_sha is the position, as in copyEntityShapeLinks. Returns -1 when the
		// shape is not in the entity.
		Cursor searchCursor = db.query("ent_sha", null, "entity_id = "+entity.getId()+" and shape_id = "+shape.getId(), null, null, null, null);
		int index;
		if (searchCursor.getCount()!=0)
		{
			searchCursor.moveToFirst();
			index = searchCursor.getInt(3);
		}
		else
			index = -1;
		searchCursor.close();
		return index;
	}

	public static boolean updateSurveyEntityStyle(SQLiteDatabase db, long surveyId, long entityId, int marker, int markerColor, int lineColor, int fillColor)
	{
		ContentValues dblinkContentValues = new ContentValues();
		dblinkContentValues.put("marker",marker);
		dblinkContentValues.put("markercolor",markerColor);
		dblinkContentValues.put("linecolor",lineColor);
		dblinkContentValues.put("fillcolor",fillColor);
		// Returns true when at least one sur_ent row matched; false means the entity is not linked
		// to that survey.
		return db.update("sur_ent",dblinkContentValues,"survey_id = "+surveyId+" and entity_id = "+entityId,null)!=0;
	}

	public static boolean copyMeaspointsFromAreaToArea(SQLiteDatabase db, ArItem sourceArea, ArItem targetArea)
	{
		// Stops at the first failed copy; measpoints copied before it stay in the target area.
		for (Reading measpoint : (ArrayList<Reading>) loadMeaspointsOfArea(db, sourceArea.getId()))
		{
			if (!copyMeaspointFromAreaToArea(db, measpoint, sourceArea, targetArea))
				return false;
		}
		return true;
	}

	public static void deleteOrphanMeasPoints(SQLiteDatabase db)
	{
		// Removes measpoints that no are_meas row refers to; deleteAreaMeasurements calls it right
		// after dropping an area's links.
		db.execSQL("delete from measpoints where measpoints._id not in (select meas_id from are_meas)");
	}

	/**
	 * Fills the supplied list with the surveys stored in database, newest modification first, skipping the given ids.
	 */
	public static void fillSurveyList(SQLiteDatabase db, ArrayList surveysList, ArrayList survey_id_toBexcluded)
	{
		Cursor surveyCursor = null;
		String whereStatement;

		// A non-empty exclusion list becomes an SQL list, e.g. ids [3, 7, 12] give "_id not in (3,
		// 7, 12)". A null or empty list loads every survey.
		if (survey_id_toBexcluded!=null)
		{
			if (survey_id_toBexcluded.size()>0)
			{
				whereStatement = "(";
				for (int i = 0; i<survey_id_toBexcluded.size(); i++)
				{
					if (i!=0)
						whereStatement = whereStatement + ", ";
					whereStatement = whereStatement + String.valueOf(survey_id_toBexcluded.get(i));
				}
				whereStatement = whereStatement + ")";
				surveyCursor = db.query("surveys", null, "_id not in "+whereStatement, null,
						null, null, "modified desc");
			}
			else
			{
				surveyCursor = db.query("surveys", null, null, null,
						null, null, "modified desc");
			}
		}
		else
		{
			surveyCursor = db.query("surveys", null, null, null,
					null, null, "modified desc");
		}
		if (surveysList==null)
			surveysList = new ArrayList();
		else
			surveysList.clear();
		surveyCursor.moveToFirst();
		while (!surveyCursor.isAfterLast())
		{
			// Columns 1 and 2 are trimmed and a null becomes "", column 5 only gets the null
			// guard, and columns 3 and 4 are read as longs, in the same order loadSurveyById uses.
			surveysList.add(new SurveyUnit(surveyCursor.getLong(0),(surveyCursor.getString(1)!=null?surveyCursor.getString(1).trim():""),(surveyCursor.getString(2)!=null?surveyCursor.getString(2).trim():""),
					surveyCursor.getLong(3), surveyCursor.getLong(4), surveyCursor.getString(5)!=null?surveyCursor.getString(5):""));
			surveyCursor.moveToNext();
		}
		surveyCursor.close();
	}

	public static boolean updatePointPreCheck(SQLiteDatabase db, Point2 point, ShapePointLink shaPoi)
	{
		// Mirrors the other update prechecks: a given link must have a shape, and the point must
		// already be linked to that shape through sha_poi.
		if (shaPoi!=null && shaPoi.getParent()==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.updatePointPreCheck(): Point cannot be updated into a null shape!"); return false;}
		if (point==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.updatePointPreCheck(): Point is NULL! Cannot update a null point!"); return false;}
		if (shaPoi!=null && !isPointInShape(db, (Shape)shaPoi.getParent(), point))
			{Log.e("MobileTopographerGIS","DataSourceCommon.updatePointPreCheck(): Point is NOT part of the shape!"); return false;}
		return true;
	}

	public static boolean copyPointFromShapeToShape(Context context, SQLiteDatabase db, ShapePoint source, Shape sourceShape, Shape targetShape, ArrayList fileMoves)
	{
		// The new point copies every measured value of the source. getPictureCopy supplies its
		// picture path, which storePictureOfPoint later moves into place.
		ShapePoint copy = new ShapePoint();
		copy.setPoint(new Point2(-1L, source.getPoint().getLabel() + " (" + context.getResources().getString(R.string.copy) + ")", source.getPoint().getLatitude(),
				source.getPoint().getLongitude(), source.getPoint().getAltitude(), source.getPoint().getHeight(), source.getPoint().getHorizontalAccuracy(),
				source.getPoint().getVerticalAccuracy(), source.getPoint().getHdop(), source.getPoint().getVdop(), source.getPoint().getTimestamp(),
				source.getPoint().getHMeasurements(), source.getPoint().getVMeasurements(), context, source.getPoint().getPictureCopy(context),
				source.getPoint().getNotes()));
		// The source position is only a request; the precheck may change it.
		copy.setPosition(source.getPosition());
		ArrayList existingPoints = new ArrayList();
		// The target's existing links give both the count for position normalization and the
		// single-point limit for shapes of type 1.
		loadShapePointLinks(db, existingPoints, targetShape);
		ShapePointLink pointLink = new ShapePointLink(-1L, targetShape, copy.getPoint(), copy.getPosition());
		// Refuses a null shape or point and a shape of type 1 that already holds a point; the
		// position on pointLink is normalized even when this fails.
		if (!createPointPreCheck(db, existingPoints, pointLink))
			return false;
		copy.setPosition(pointLink.getPosition());
		// insertPointRecord always writes an empty picture, so the picture is stored in a second
		// step.
		copy.getPoint().setId(insertPointRecord(db, copy.getPoint()));
		if (copy.getPoint().getId() == -1L)
			return false;
		// The picture file is named after the point id, which exists only after the insert; a
		// failure here returns false with the points row already written.
		if (!storePictureOfPoint(context, db, fileMoves, copy.getPoint()))
			return false;
		// Same gap-opening rule as for linepoints: only an insert before the end shifts positions
		// from the new position to the last index up by one.
		if (copy.getPosition() < existingPoints.size() && !shiftPositionsIntoShape(db, targetShape, copy.getPosition(), existingPoints.size() - 1, 1))
			return false;
		// The sha_poi link with the final position is the last write; its rowid is discarded and
		// only -1 counts as failure.
		return insertShapePointLink(db, new ShapePointLink(-1L, targetShape, copy.getPoint(), copy.getPosition())) != -1L;
	}

	public static void deleteOrphanRefPoints(SQLiteDatabase db)
	{
		// Removes refpoints that no are_ref row refers to; deleteAreaCalculatedValues calls it
		// after dropping the area's are_ref links.
		db.execSQL("delete from refpoints where refpoints._id not in (select ref_id from are_ref)");
	}

	public static String loadIconOfSurvey(SQLiteDatabase db, SurveyUnit survey)
	{
		// Column 2 of surveys is the icon, the same index fillSurveyList and loadSurveyById read
		// as the second string.
		Cursor cursor = db.query("surveys", null, "_id="+survey.getId(), null, null, null, null);
		String icon;
		if (cursor.getCount()==1)
		{
			cursor.moveToFirst();
			icon = cursor.getString(2);
		}
		else
			icon = "";
		cursor.close();
		return icon;
	}

	public static boolean updatePointRecord(SQLiteDatabase db, Point2 point)
	{
		// Writes every column including picture as a plain path, without moving any file;
		// storePictureOfPoint is the path that moves the file and names it after the id.
		ContentValues pointContentValues = new ContentValues();
		pointContentValues.put("label",point.getLabel());
		pointContentValues.put("phi",point.getLatitude());
		pointContentValues.put("lambda",point.getLongitude());
		pointContentValues.put("altitude",point.getAltitude());
		pointContentValues.put("height",point.getHeight());
		pointContentValues.put("haccuracy",point.getHorizontalAccuracy());
		pointContentValues.put("vaccuracy",point.getVerticalAccuracy());
		pointContentValues.put("hdop",point.getHdop());
		pointContentValues.put("vdop",point.getVdop());
		pointContentValues.put("timestamp",point.getTimestamp());
		pointContentValues.put("hmeasurements",point.getHMeasurements());
		pointContentValues.put("vmeasurements",point.getVMeasurements());
		pointContentValues.put("picture",point.getPicture());
		pointContentValues.put("notes",point.getNotes());
		if (db.update("points", pointContentValues, "_id = "+point.getId(), null)==-1L)
			{Log.e("MobileTopographerGIS","DataSourceCommon updatePointRecord(): Failed to update point database record.");return false;}
		return true;
	}

	public static boolean copyPointsFromShapeToShape(Context context, SQLiteDatabase db, Shape sourceShape, Shape targetShape, ArrayList fileMoves)
	{
		// Points come ordered by position, so each copy keeps its place when the target shape
		// starts empty.
		for (ShapePoint point : (ArrayList<ShapePoint>) loadPointsOfShape(db, sourceShape.getId()))
		{
			if (!copyPointFromShapeToShape(context, db, point, sourceShape, targetShape, fileMoves))
				return false;
		}
		return true;
	}

	public static void deleteOrphanShapes(SQLiteDatabase db)
	{
		// Removes shapes that no ent_sha row refers to; run deleteOrphanEntShapes first so that
		// links from deleted entities are already gone.
		db.execSQL("delete from shapes where shapes._id not in (select shape_id from ent_sha)");
	}

	/**
	 * Counts the links that hold the item in its parent table: sur_ent for an Entity, ent_sha for
	 * a Shape, sha_poi for a Point2. Zero or one link gives true, e.g. an entity in two surveys
	 * has two sur_ent rows and gives false. Any other Feature type gives false.
	 */
	public static boolean isReferencedAtMostOnce(SQLiteDatabase db, Feature item)
	{
		Cursor cursor;
		boolean atMostOnce;
		// Only _id is fetched because only the row count is used.
		String[] returnedColumns = {"_id"};

		atMostOnce = false;
		if (item instanceof Entity)
		{
			cursor = db.query("sur_ent", returnedColumns,
					"entity_id = " + item.getId(), null, null, null, null);
			if (cursor.getCount()<=1)
				atMostOnce = true;
			cursor.close();
		}
		else if (item instanceof Shape)
		{
			cursor = db.query("ent_sha", returnedColumns,
					"shape_id = " + item.getId(), null, null, null, null);
			if (cursor.getCount()<=1)
				atMostOnce = true;
			cursor.close();
		}
		else if (item instanceof Point2)
		{
			cursor = db.query("sha_poi", returnedColumns,
					"point_id = " + item.getId(), null, null, null, null);
			if (cursor.getCount()<=1)
				atMostOnce = true;
			cursor.close();
		}
		return atMostOnce;
	}

	public static boolean updateRoutePreCheck(SQLiteDatabase db, Route route)
	{
		// An existing route is confirmed by loading its row; the loaded object is discarded.
		if (route==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.updateRoutePreCheck(): Route is NULL! Cannot update a null route!"); return false;}
		else if (loadRouteById(db, route.getId())==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.updateRoutePreCheck(): Route does NOT exist!"); return false;}
		else
			return true;
	}

	public static boolean copyRefpointFromAreaToArea(SQLiteDatabase db, ReferencePoint refpoint, ArItem sourceArea, ArItem targetArea)
	{
		// The copy becomes a new refpoints row linked to the target area through are_ref.
		ReferencePoint copy = new ReferencePoint(refpoint);
		if (!createRefpointPreCheck(db, new AreaReferenceLink(-1L, targetArea, copy)))
		{
			Log.e("MobileTopographerGIS","DataSourceCommon.copyRefpointFromAreaToArea(): Error in createRefpointPreCheck() of refpoint: "
					+ refpoint.getId());
			return false;
		}
		copy.setId(insertRefpointRecord(db, copy));
		if (copy.getId() == -1L)
		{
			Log.e("MobileTopographerGIS","DataSourceCommon.copyRefpointFromAreaToArea(): Error in createNewRefpointRecord() of refpoint: "
					+ refpoint.getId());
			return false;
		}
		// The link carries the new refpoint id, so it must follow the record insert.
		if (insertAreaRefLink(db, new AreaReferenceLink(-1L, targetArea, copy)) == -1L)
			{Log.e("MobileTopographerGIS","DataSourceCommon.copyRefpointFromAreaToArea: Error in addRefpointToArea() of area: " + sourceArea.getId()); return false;}
		return true;
	}

	public static void deleteOrphanShapePoints(SQLiteDatabase db)
	{
		// Removes point links whose shape row is gone; the points themselves are left for a
		// separate check.
		db.execSQL("delete from sha_poi where sha_poi.shape_id not in (select _id from shapes)");
	}

	public static boolean isLegInRoute(SQLiteDatabase db, Route route, Leg leg)
	{
		// True when a rou_leg row links this leg to this route.
		Cursor cursor = db.query("rou_leg", null, "rou_id = "+route.getId()+" and leg_id = "+leg.getId(), null, null, null, null);
		boolean found = cursor.getCount()!=0;
		cursor.close();
		return found;
	}

	public static boolean updateRouteRecord(SQLiteDatabase db, Route route)
	{
		// Every column is overwritten from the object, including created and modified; the icon is
		// a plain path with no file move.
		ContentValues updateContentValues = new ContentValues();
		updateContentValues.put("label",route.getLabel());
		updateContentValues.put("icon",route.getIcon());
		updateContentValues.put("created",route.getCreated());
		updateContentValues.put("modified",route.getModified());
		updateContentValues.put("notes",route.getNotes());
		updateContentValues.put("marker",route.getMarker());
		updateContentValues.put("markercolor",route.getMarkerColor());
		updateContentValues.put("linecolor",route.getLineColor());
		if (db.update("routes", updateContentValues, "_id = "+route.getId(), null)==-1L)
			{Log.e("MobileTopographerGIS","DataSourceCommon updateRouteRecord(): Failed to update route database record.");return false;}
		return true;
	}

	public static boolean copyRefpointsFromAreaToArea(SQLiteDatabase db, ArItem sourceArea, ArItem targetArea)
	{
		// Stops at the first failed copy; refpoints already copied stay in the target area.
		for (ReferencePoint refpoint : (ArrayList<ReferencePoint>) loadRefpointsOfArea(db, sourceArea.getId()))
		{
			if (!copyRefpointFromAreaToArea(db, refpoint, sourceArea, targetArea))
				return false;
		}
		return true;
	}

	public static boolean copySurveyAreaLinks(SQLiteDatabase db, long sourceSurveyId, long targetSurveyId)
	{
		ContentValues contentValues = new ContentValues();
		// Copies links, not areas: each sur_are row of the source survey is added for the target
		// survey with the same area id and style, so both surveys then share the same area rows.
		Cursor cursor = db.query("sur_are", null, "survey_id="+sourceSurveyId, null, null, null, null);
		boolean success = true;
		if (cursor!=null)
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				contentValues.clear();
				contentValues.put("survey_id",targetSurveyId);
				// Columns 2 to 5 of sur_are are area_id, marker, markercolor and linecolor, in the
				// order insertSurveyAreaLink writes them.
				contentValues.put("area_id",cursor.getLong(2));
				contentValues.put("marker",cursor.getInt(3));
				contentValues.put("markercolor",cursor.getInt(4));
				contentValues.put("linecolor",cursor.getInt(5));
				// The first failed insert ends the copy; links added before it remain.
				if (db.insert("sur_are", null, contentValues)==-1L)
				{
					success = false;
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return success;
	}

	public static boolean updateShapePreCheck(SQLiteDatabase db, Shape shape, PlacedEntity entSha)
	{
		// Same structure as the other update prechecks, with entity as parent and an ent_sha row
		// as proof of membership.
		if (entSha!=null && entSha.getParent()==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.updateShapePreCheck(): Shape cannot be updated into a null entity!"); return false;}
		if (shape==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.updateShapePreCheck(): Shape is NULL! Cannot update a null shape!"); return false;}
		if (entSha!=null && !isShapeInEntity(db, (Entity)entSha.getParent(), shape))
			{Log.e("MobileTopographerGIS","DataSourceCommon.updateShapePreCheck(): Shape is NOT part of the entity!"); return false;}
		return true;
	}

	public static boolean copyShapeFromEntityToEntity(Context context, SQLiteDatabase db, PointGroupItem source, Entity sourceEntity, Entity targetEntity, ArrayList fileMoves)
	{
		// The new shape gets id -1, the source type and notes, and its label gets the localized
		// "copy" suffix in parentheses.
		PointGroupItem copy = new PointGroupItem();
		copy.setShape(new Shape(-1L, source.getShape().getType(), source.getShape().getLabel() + " (" + context.getResources().getString(R.string.copy) + ")",
				source.getShape().getNotes()));
		copy.setPosition(source.getPosition());
		// Container is carried over as a request; for entity types 1 to 3 the precheck replaces it
		// with -1, and for type 4 it turns -1 into 0.
		copy.setContainer(source.getContainer());
		ArrayList existingShapes = new ArrayList();
		// The target's existing shape links give the count for position normalization and are
		// searched by position for the ring-container rule.
		loadEntityShapeLinks(db, existingShapes, targetEntity);
		PlacedEntity shapeLink = new PlacedEntity(-1L, targetEntity, copy.getShape(), copy.getPosition(), copy.getContainer());
		if (!createShapePreCheck(db, existingShapes, shapeLink))
			return false;
		// Position and container are taken back from the link because createShapePreCheck may have
		// changed both.
		copy.setPosition(shapeLink.getPosition());
		copy.setContainer(shapeLink.getContainer());
		copy.getShape().setId(insertShapeRecord(db, copy.getShape()));
		if (copy.getShape().getId() == -1L)
			return false;
		// Only an insert before the end shifts later shapes up by one; an append at the end needs
		// no shift.
		if (copy.getPosition() < existingShapes.size() && !shiftPositionsIntoEntity(db, targetEntity, copy.getPosition(), existingShapes.size() - 1, 1))
			return false;
		if (insertEntityShapeLink(db, new PlacedEntity(-1L, targetEntity, copy.getShape(), copy.getPosition(), copy.getContainer())) == -1L)
			return false;
		// The shape's points are copied last, as new point rows named with the copy suffix, into
		// the new shape.
		return copyPointsFromShapeToShape(context, db, source.getShape(), copy.getShape(), fileMoves);
	}

	public static boolean deleteRouteLegRefs(SQLiteDatabase db, Route route)
	{
		try
		{
			// rawQuery compiles the DELETE but runs it only when the cursor is first filled, which
			// is why getCount is called before closing.
			Cursor cursor = db.rawQuery("delete from leg_ref where leg_ref.leg_id in (select leg_id from rou_leg where rou_leg.rou_id = "
					+ route.getId() + ")", null);
			cursor.getCount();
			cursor.close();
			return true;
		}
		catch (SQLException e)
		{
			Log.e("MobileTopographerGIS","DataSourceCommon.deleteRouteLegRefs(): "+e.getMessage());
			return false;
		}
	}

	public static boolean copySurveyEntityLinks(SQLiteDatabase db, long sourceSurveyId, long targetSurveyId)
	{
		ContentValues contentValues = new ContentValues();
		// Shares entities with the target survey the same way copySurveyAreaLinks shares areas: no
		// entity rows are duplicated, only sur_ent links with the same style.
		Cursor cursor = db.query("sur_ent", null, "survey_id="+sourceSurveyId, null, null, null, null);
		boolean success = true;
		if (cursor!=null)
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				contentValues.clear();
				contentValues.put("survey_id",targetSurveyId);
				// Columns 2 to 6 of sur_ent are entity_id, marker, markercolor, linecolor and
				// fillcolor, matching insertSurveyEntityLink.
				contentValues.put("entity_id",cursor.getLong(2));
				contentValues.put("marker",cursor.getInt(3));
				contentValues.put("markercolor",cursor.getInt(4));
				contentValues.put("linecolor",cursor.getInt(5));
				contentValues.put("fillcolor",cursor.getInt(6));
				if (db.insert("sur_ent", null, contentValues)==-1L)
				{
					success = false;
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return success;
	}

	public static boolean updateShapeRecord(SQLiteDatabase db, Shape shape)
	{
		ContentValues shapeContentValues = new ContentValues();
		// Overwrites type, label and notes by _id; the shape's points and entity link are not
		// checked against a changed type.
		shapeContentValues.put("type",shape.getType());
		shapeContentValues.put("label",shape.getLabel());
		shapeContentValues.put("notes",shape.getNotes());
		if (db.update("shapes", shapeContentValues, "_id = "+shape.getId(), null)==-1L)
			{Log.e("MobileTopographerGIS","DataSourceCommon updateShapeRecord(): Failed to update shape database record.");return false;}
		return true;
	}

	public static boolean copyShapesFromEntityToEntity(Context context, SQLiteDatabase db, Entity sourceEntity, Entity targetEntity, ArrayList fileMoves)
	{
		// Shapes come ordered by position, so copies keep their order; each copy brings its
		// points.
		for (PointGroupItem shape : (ArrayList<PointGroupItem>) loadShapesOfEntity(db, sourceEntity.getId()))
		{
			if (!copyShapeFromEntityToEntity(context, db, shape, sourceEntity, targetEntity, fileMoves))
				return false;
		}
		return true;
	}

	public static boolean deleteRouteLegs(SQLiteDatabase db, Route route)
	{
		try
		{
			// Drops the route's leg links and then every leg no route refers to; leg_meas and
			// leg_ref rows are left for the matching deleteOrphan sweeps.
			db.delete("rou_leg", "rou_id = "+route.getId(), null);
			deleteOrphanLegs(db);
			return true;
		}
		catch (SQLException e)
		{
			Log.e("MobileTopographerGIS","DataSourceCommon.deleteRouteLegs(): "+e.getMessage());
			return false;
		}
	}

	public static boolean copyShapePointLinks(SQLiteDatabase db, long sourceShapeId, long targetShapeId)
	{
		ContentValues contentValues = new ContentValues();
		// Shares the same point rows with the target shape: each sha_poi row is copied with its
		// position, so both shapes then list identical points.
		Cursor cursor = db.query("sha_poi", null, "shape_id="+sourceShapeId, null, null, null, null);
		boolean success = true;
		if (cursor!=null)
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				contentValues.clear();
				contentValues.put("shape_id",targetShapeId);
				contentValues.put("point_id",cursor.getLong(2));
				contentValues.put("position",cursor.getInt(3));
				if (db.insert("sha_poi", null, contentValues)==-1L)
				{
					success = false;
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return success;
	}

	public static boolean updateSurveyPreCheck(SQLiteDatabase db, SurveyUnit survey)
	{
		if (survey==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.updateSurveyPreCheck(): Survey is NULL! Cannot update a null survey!"); return false;}
		else
			return true;
	}

	/**
	 * Counts how many links reference the record of the given table type and id.
	 */
	public static long countReferences(SQLiteDatabase db, int recordType, long id)
	{
		long references;

		references = 0L;
		// The record type picks the link table and column that would point at the id: 1 counts
		// sur_hie by subsurvey_id, 2 sur_ent by entity_id, 3 ent_sha by shape_id, 4 sha_poi by
		// point_id and 10 sur_are by area_id. Any other type returns 0.
		switch (recordType)
		{
		case 1:
			references = DatabaseUtils.queryNumEntries(db, "sur_hie",
					"subsurvey_id = "+id);
			break;
		case 2:
			references = DatabaseUtils.queryNumEntries(db, "sur_ent",
					"entity_id = "+id);
			break;
		case 3:
			references = DatabaseUtils.queryNumEntries(db, "ent_sha",
					"shape_id = "+id);
			break;
		case 4:
			references = DatabaseUtils.queryNumEntries(db, "sha_poi",
					"point_id = "+id);
			break;
		case 10:
			references = DatabaseUtils.queryNumEntries(db, "sur_are",
					"area_id = "+id);
			break;
		}
		return references;
	}

	public static boolean copyEntityShapeLinks(SQLiteDatabase db, long sourceEntityId, long targetEntityId)
	{
		ContentValues contentValues = new ContentValues();
		// Shares shapes: ent_sha rows are copied with position (column 3) and container (column
		// 4), so the target entity uses the same shape rows in the same order.
		Cursor cursor = db.query("ent_sha", null, "entity_id="+sourceEntityId, null, null, null, null);
		boolean success = true;
		if (cursor!=null)
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				contentValues.clear();
				contentValues.put("entity_id",targetEntityId);
				contentValues.put("shape_id",cursor.getLong(2));
				contentValues.put("position",cursor.getInt(3));
				contentValues.put("container",cursor.getInt(4));
				if (db.insert("ent_sha", null, contentValues)==-1L)
				{
					success = false;
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return success;
	}

	public static boolean updateSurveyRecord(SQLiteDatabase db, SurveyUnit survey)
	{
		// Overwrites label, icon, created, modified and notes by _id; icon is stored as given,
		// without the file move that storeIconOfSurvey performs.
		ContentValues surveyContentValues = new ContentValues();
		surveyContentValues.put("label",survey.getLabel());
		surveyContentValues.put("icon",survey.getIcon());
		surveyContentValues.put("created",survey.getCreated());
		surveyContentValues.put("modified",survey.getModified());
		surveyContentValues.put("notes",survey.getNotes());
		if (db.update("surveys", surveyContentValues, "_id = "+survey.getId(), null)==-1L)
			{Log.e("MobileTopographerGIS","DataSourceCommon updateSurveyRecord(): Failed to update survey's database record."); return false;}
		return true;
	}

	public static boolean createAreaPreCheck(AreaStyle areaSurvey)
	{
		// Only the area is checked; a null link object would throw here.
		if (areaSurvey.getChild()==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createAreaPreCheck(): Area is NULL! Cannot store a null area!"); return false;}
		return true;
	}

	public static boolean copySubsurveyLinks(SQLiteDatabase db, long sourceSurveyId, long targetSurveyId)
	{
		ContentValues contentValues = new ContentValues();
		// Copies the subsurvey links of one survey to another, so both parents share the same
		// subsurveys; addSubsurveyPreCheck, not this copy, is where cycles are checked.
		Cursor cursor = db.query("sur_hie", null, "survey_id="+sourceSurveyId, null, null, null, null);
		boolean success = true;
		if (cursor!=null)
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				contentValues.clear();
				contentValues.put("survey_id",targetSurveyId);
				contentValues.put("subsurvey_id",cursor.getLong(2));
				if (db.insert("sur_hie", null, contentValues)==-1L)
				{
					success = false;
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return success;
	}

	public static boolean updateSurveyModified(SQLiteDatabase db, long surveyId, long mstime)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("modified",mstime);
		// True only when exactly one row changed; a missing survey id gives false.
		return db.update("surveys", contentValues, "_id="+surveyId, null)==1;
	}

	public static boolean createContourPreCheck(SQLiteDatabase db, AreaContourLink arCo)
	{
		// Only the contour is checked for null.
		ArItem area = (ArItem)arCo.getParent();
		if ((Contour)arCo.getChild()==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createContourPreCheck(): Contour cannot be stored into a null area!"); return false;}
		return true;
	}

	public static boolean isEntityInSurvey(SQLiteDatabase db, SurveyUnit survey, Entity entity)
	{
		// True when at least one sur_ent row links the two ids.
		Cursor cursor = db.query("sur_ent", null,
				"survey_id = "+survey.getId()+" and entity_id = "+entity.getId(), null, null, null, null);
		boolean found = cursor.getCount()!=0;
		cursor.close();
		return found;
	}

	public static boolean isMeasInLeg(SQLiteDatabase db, Leg leg, Reading meas)
	{
		Cursor cursor = db.query("leg_meas", null,
				"leg_id = "+leg.getId()+" and meas_id = "+meas.getId(), null, null, null, null);
		boolean found = cursor.getCount()!=0;
		cursor.close();
		return found;
	}

	public static boolean createEntityPreCheck(Attribute surEnt)
	{
		// Checks run in order: child, then parent, then a type in 1..4; the type check casts the
		// child to Entity.
		if (surEnt.getChild()==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createEntityPreCheck(): Entity is NULL! Cannot store a null entity!"); return false;}
		if (surEnt.getParent()==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createEntityPreCheck(): Entity cannot be stored into an NULL survey!"); return false;}
		int type = ((Entity)surEnt.getChild()).getType();
		if (type!=1 && type!=2 && type!=3 && type!=4)
			{Log.e("MobileTopographerGIS","DataSourceCommon createEntityPreCheck(): Entity has NOT a valid type!"); return false;}
		return true;
	}

	public static void loadContourLinepointLinks(SQLiteDatabase db, ArrayList links, Contour contour)
	{
		// Appends to the given list without clearing it, with no ordering. Each Link keeps the
		// link rowid, the linepoint id (column 2) and the position (column 3), with -1 for unused
		// fields.
		Cursor recordsCursor = db.query("con_lin", null, "cont_id="+contour.getId(), null, null, null, null);
		recordsCursor.moveToFirst();
		while (!recordsCursor.isAfterLast())
		{
			links.add(new Link(recordsCursor.getLong(0),recordsCursor.getLong(2),-1,-1,-1,-1,recordsCursor.getInt(3),-1));
			recordsCursor.moveToNext();
		}
		recordsCursor.close();
	}

	public static boolean isRefInLeg(SQLiteDatabase db, Leg leg, Reading ref)
	{
		// True when a leg_ref row links this leg and reference reading.
		Cursor cursor = db.query("leg_ref", null,
				"leg_id = "+leg.getId()+" and ref_id = "+ref.getId(), null, null, null, null);
		boolean found = cursor.getCount()!=0;
		cursor.close();
		return found;
	}

	public static boolean createFacePreCheck(SQLiteDatabase db, AreaFaceLink arFa)
	{
		ArItem area = (ArItem)arFa.getParent();
		// Only the face is checked; the area is read but not tested.
		if ((Face)arFa.getChild()==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createFacePreCheck(): Face cannot be stored into a null area!"); return false;}
		return true;
	}

	public static void loadEntityShapeLinks(SQLiteDatabase db, ArrayList links, Entity entity)
	{
		// Like loadContourLinepointLinks but also keeps the container from column 4, which
		// createShapePreCheck needs for the ring rule.
		Cursor recordsCursor = db.query("ent_sha", null, "entity_id="+entity.getId(), null, null, null, null);
		recordsCursor.moveToFirst();
		while (!recordsCursor.isAfterLast())
		{
			links.add(new Link(recordsCursor.getLong(0),recordsCursor.getLong(2),-1,-1,-1,-1,recordsCursor.getInt(3),recordsCursor.getInt(4)));
			recordsCursor.moveToNext();
		}
		recordsCursor.close();
	}

	public static boolean isMeasInArea(SQLiteDatabase db, ArItem area, Reading measPoint)
	{
		// True when an are_meas row links the area and the measurement.
		Cursor cursor = db.query("are_meas", null,
				"area_id = "+area.getId()+" and meas_id = "+measPoint.getId(), null, null, null, null);
		boolean found = cursor.getCount()!=0;
		cursor.close();
		return found;
	}

	public static boolean createLegPreCheck(SQLiteDatabase db, RouteLegLink routLag, ArrayList legsOfRoute)
	{
		Route route = (Route)routLag.getParent();
		Leg leg = (Leg)routLag.getChild();

		if (route==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createLegPreCheck(): Leg cannot be stored into a null route!"); return false;}
		if (leg==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createLegPreCheck(): Leg is NULL! Cannot store a null leg!"); return false;}
		// Position -1 means append. Example: a route with 4 legs turns -1 or 9 into 4, while 2 is
		// kept and the caller must shift positions 2..3 before linking.
		if (routLag.getPosition()==-1)
			routLag.setPosition(legsOfRoute.size());
		if (routLag.getPosition()>legsOfRoute.size())
			routLag.setPosition(legsOfRoute.size());
		return true;
	}

	public static void loadRouteLegLinks(SQLiteDatabase db, ArrayList links, Route route)
	{
		// Leg links are collected unordered with position in the Link; the list is appended to,
		// not cleared.
		Cursor recordsCursor = db.query("rou_leg", null, "rou_id="+route.getId(), null, null, null, null);
		recordsCursor.moveToFirst();
		while (!recordsCursor.isAfterLast())
		{
			links.add(new Link(recordsCursor.getLong(0),recordsCursor.getLong(2),-1,-1,-1,-1,recordsCursor.getInt(3),-1));
			recordsCursor.moveToNext();
		}
		recordsCursor.close();
	}

	public static boolean isPointInShape(SQLiteDatabase db, Shape shape, Point2 point)
	{
		// True when a sha_poi row links the shape and the point.
		Cursor cursor = db.query("sha_poi", null,
				"shape_id = "+shape.getId()+" and point_id = "+point.getId(), null, null, null, null);
		boolean found = cursor.getCount()!=0;
		cursor.close();
		return found;
	}

	public static boolean createLinepointPreCheck(SQLiteDatabase db, ArrayList existingLinepoints, PositionedRecord contourPoint)
	{
		Contour contour = (Contour)contourPoint.getParent();
		LocationPoint linePoint = (LocationPoint)contourPoint.getChild();

		if (contour==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createLinepointPreCheck(): Linepoint cannot be stored into a null contour!"); return false;}
		if (linePoint==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createLinepointPreCheck(): Linepoint is NULL! Cannot store a null linepoint!"); return false;}
		// Same normalization as for legs: -1 or any position past the end becomes the current
		// count, so the link appends.
		if (contourPoint.getPosition()==-1)
			contourPoint.setPosition(existingLinepoints.size());
		if (contourPoint.getPosition()>existingLinepoints.size())
			contourPoint.setPosition(existingLinepoints.size());
		return true;
	}

	public static void loadShapePointLinks(SQLiteDatabase db, ArrayList links, Shape shape)
	{
		// Point links of the shape in table order, each Link holding link rowid, point id and
		// position.
		Cursor recordsCursor = db.query("sha_poi", null, "shape_id="+shape.getId(), null, null, null, null);
		recordsCursor.moveToFirst();
		while (!recordsCursor.isAfterLast())
		{
			links.add(new Link(recordsCursor.getLong(0),recordsCursor.getLong(2),-1,-1,-1,-1,recordsCursor.getInt(3),-1));
			recordsCursor.moveToNext();
		}
		recordsCursor.close();
	}

	public static boolean createLmeasPointPreCheck(SQLiteDatabase db, Bounds legMeas)
	{
		Leg leg = (Leg)legMeas.getParent();
		Reading lmeasPoint = (Reading)legMeas.getChild();

		// Only null leg or null reading is refused; no duplicate check happens here.
		if (leg==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createLmeaspointPreCheck(): Lmeaspoint cannot be stored into a null leg!"); return false;}
		if (lmeasPoint==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createLmeaspointPreCheck(): Lmeaspoint is NULL! Cannot store a null lmeaspoint!"); return false;}
		return true;
	}

	/**
	 * Recursively adds to hierarchies the ids of all the ancestors of the given subsurvey.
	 */
	public static void collectParentSurveys(SQLiteDatabase db, long subsurveyId, ArrayList hierarchies)
	{
		Cursor parentlIndex = null;
		int j, k;

		parentlIndex = db.query("sur_hie", new String[] {"survey_id"},
						"subsurvey_id = "+subsurveyId, null, null, null, null);
		parentlIndex.moveToFirst();
		// k stores the list size before this level adds ids; after the loop it becomes the number
		// of newly added parents.
		k = hierarchies.size();
		while (parentlIndex.isAfterLast()==false)
		{
			// The contains check keeps ids unique and also stops the recursion from revisiting ids
			// already in the list, so shared ancestors are walked once. The list must hold Long
			// values for the match to work.
			if (hierarchies.contains(parentlIndex.getLong(0))==false)
				hierarchies.add(parentlIndex.getLong(0));
			parentlIndex.moveToNext();
		}
		parentlIndex.close();
		k = hierarchies.size()-k;
		// j is fixed at the size after this level's additions, so get(j-k) walks exactly the ids
		// added here in order even though recursion appends more. Example: parents 4 and 5
		// appended to an empty list give j=2, k=2: recurse on index 0 (id 4), then index 1 (id 5).
		j = hierarchies.size();
		while (k>0)
		{
			collectParentSurveys(db, ((Long)hierarchies.get(j-k)), hierarchies);
			k--;
		}
	}

	public static boolean createMeaspointPreCheck(SQLiteDatabase db, AreaMeasPointLink linkMeaspoint)
	{
		ArItem area = (ArItem)linkMeaspoint.getParent();
		Reading measPoint = (Reading)linkMeaspoint.getChild();

		// Only null area or null measpoint is refused.
		if (area==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createMeaspointPreCheck(): Measpoint cannot be stored into a null area!"); return false;}
		if (measPoint==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createMeaspointPreCheck(): Measpoint is NULL! Cannot store a null measpoint!"); return false;}
		return true;
	}

	/**
	 * Recursively adds to hierarchies the ids of all the descendants of the given survey.
	 */
	public static void collectSubsurveys(SQLiteDatabase db, long surveyId, ArrayList hierarchies)
	{
		Cursor subsurlIndex = null;
		int j,k;

		subsurlIndex = db.query("sur_hie", new String[] {"subsurvey_id"},
				"survey_id = "+surveyId, null, null, null, null);
		// The same k and j bookkeeping as collectParentSurveys: k counts the children added at
		// this level and get(j-k) visits them in order while deeper calls append beyond j.
		subsurlIndex.moveToFirst();
		k = hierarchies.size();
		while (subsurlIndex.isAfterLast()==false)
		{
			// Already listed ids are skipped, so a subsurvey reachable through two parents is
			// walked once.
			if (hierarchies.contains(subsurlIndex.getLong(0))==false)
				hierarchies.add(subsurlIndex.getLong(0));
			subsurlIndex.moveToNext();
		}
		subsurlIndex.close();
		k = hierarchies.size()-k;
		j = hierarchies.size();
		while (k>0)
		{
			collectSubsurveys(db, ((Long)hierarchies.get(j-k)), hierarchies);
			k--;
		}
	}

	public static boolean removeAreaPreCheck(SQLiteDatabase db, AreaStyle surAre)
	{
		// Removal needs the area to be linked to the survey; otherwise false is returned and
		// nothing changes.
		SurveyUnit survey = (SurveyUnit)surAre.getParent();
		ArItem area = (ArItem)surAre.getChild();

		if (survey == null)
		{Log.e("MobileTopographerGIS","DataSourceCommon removeAreaPreCheck(): Area cannot be removed from a null survey!"); return false;}
		if (area == null)
		{Log.e("MobileTopographerGIS","DataSourceCommon removeAreaPreCheck(): area is NULL! Cannot remove a null area!"); return false;}
		if (isAreaInSurveyOf(db, survey, area) == false)
		{Log.e("MobileTopographerGIS","DataSourceCommon removeAreaPreCheck(): area is NOT part of the survey!"); return false;}
		return true;
	}

	public static long insertAreaRecord(SQLiteDatabase db, ArItem area)
	{
		long creationErrorLongReference;
		ContentValues areaContentValues = new ContentValues();

		areaContentValues.put("label",area.getLabel());
		areaContentValues.put("notes",area.getNotes());
		// The icon starts empty because the stored icon file is named after the area id, which
		// only exists after this insert; storeIconOfArea fills it in.
		areaContentValues.put("icon","");
		areaContentValues.put("prefmon",area.getPrefMonth());
		areaContentValues.put("prefstep",area.getPrefStep());
		creationErrorLongReference = db.insert("areas", null, areaContentValues);
		if (creationErrorLongReference==-1L)
			{Log.e("MobileTopographerGIS","DataSourceCommon createNewAreaRecord(): Failed to create new area database record."); return -1L;}
		return creationErrorLongReference;
	}

	public static String loadIconOfArea(SQLiteDatabase db, ArItem area)
	{
		// Column 3 of areas is the icon, as read by loadAreaById; a missing area yields "".
		Cursor cursor = db.query("areas", null, "_id="+area.getId(), null, null, null, null);
		String icon;
		if (cursor.getCount()==1)
		{
			cursor.moveToFirst();
			icon = cursor.getString(3);
		}
		else
			icon = "";
		cursor.close();
		return icon;
	}

	public static long insertContourRecord(SQLiteDatabase db, Contour contour)
	{
		long creationErrorLongReference;
		ContentValues contourContentValues = new ContentValues();

		// A contour row holds only its height z; its points live in linepoints linked by con_lin.
		contourContentValues.put("z",contour.getHeight());
		creationErrorLongReference = db.insert("contours", null, contourContentValues);
		if (creationErrorLongReference==-1L)
			{Log.e("MobileTopographerGIS","DataSourceCommon createNewContourRecord(): Failed to create contour database record."); return -1L;}
		return creationErrorLongReference;
	}

	public static long insertEntityRecord(SQLiteDatabase db, Entity entity)
	{
		long creationErrorLongReference;
		ContentValues entityContentValues = new ContentValues();

		// Inserts only the entity record; the survey link is a separate step.
		entityContentValues.put("type",entity.getType());
		entityContentValues.put("label",entity.getLabel());
		entityContentValues.put("notes",entity.getNotes());
		creationErrorLongReference = db.insert("entities", null, entityContentValues);
		if (creationErrorLongReference==-1L)
			{Log.e("MobileTopographerGIS","DataSourceCommon createNewEntityRecord(): Failed to create new entity database record."); return -1L;}
		return creationErrorLongReference;
	}

	public static ArrayList loadAreasOfSurvey(SQLiteDatabase db, long surveyId, boolean visible, boolean attachContents)
	{
		ArrayList areas = new ArrayList();
		// For each sur_are link the area row is looked up; links whose area is missing contribute
		// nothing.
		Cursor linksCursor = db.query("sur_are", null, "survey_id = "+surveyId, null, null, null, null);

		linksCursor.moveToFirst();
		while (!linksCursor.isAfterLast())
		{
			Cursor searchAreaCursor = db.query("areas", null, "_id = "+linksCursor.getLong(2), null, null, null, null);
			if (searchAreaCursor.getCount()!=0)
			{
				searchAreaCursor.moveToFirst();
				while (!searchAreaCursor.isAfterLast())
				{
					// Area columns 1 to 5 feed the ArItem and link columns 3 to 5 give marker,
					// markercolor and linecolor. With attachContents false the four content lists
					// are null; when true, contours also come with their linepoints.
					areas.add(new SurveyPlan(new ArItem(searchAreaCursor.getLong(0),searchAreaCursor.getString(1),searchAreaCursor.getString(2),
							searchAreaCursor.getString(3),searchAreaCursor.getInt(4),searchAreaCursor.getInt(5)),
							attachContents?loadMeaspointsOfArea(db,searchAreaCursor.getLong(0)):null, attachContents?loadRefpointsOfArea(db,searchAreaCursor.getLong(0)):null,
							attachContents?loadFacesOfArea(db,searchAreaCursor.getLong(0)):null,
							attachContents?loadContoursOfArea(db,searchAreaCursor.getLong(0),true,visible):null, linksCursor.getInt(3), linksCursor.getInt(4),
							linksCursor.getInt(5), visible));
					searchAreaCursor.moveToNext();
				}
			}
			searchAreaCursor.close();
			linksCursor.moveToNext();
		}
		linksCursor.close();
		return areas;
	}

	public static long insertFaceRecord(SQLiteDatabase db, Face face)
	{
		long creationErrorLongReference;
		ContentValues faceRecordContentValues = new ContentValues();

		// Stores the three vertices of a triangular face, each as latitude, longitude and height.
		faceRecordContentValues.put("lat1",face.getLatitude1());
		faceRecordContentValues.put("lon1",face.getLongitude1());
		faceRecordContentValues.put("z1",face.getHeight1());
		faceRecordContentValues.put("lat2",face.getLatitude2());
		faceRecordContentValues.put("lon2",face.getLongitude2());
		faceRecordContentValues.put("z2",face.getHeight2());
		faceRecordContentValues.put("lat3",face.getLatitude3());
		faceRecordContentValues.put("lon3",face.getLongitude3());
		faceRecordContentValues.put("z3",face.getHeight3());
		creationErrorLongReference = db.insert("faces", null, faceRecordContentValues);
		if (creationErrorLongReference==-1L)
			{Log.e("MobileTopographerGIS","DataSourceCommon createNewFaceRecord(): Failed to create face database record."); return -1L;}
		return creationErrorLongReference;
	}

	public static ArrayList loadContoursOfArea(SQLiteDatabase db, long areaId, boolean attachLinepoints, boolean visible)
	{
		ArrayList contours = new ArrayList();
		// Contours come in link order, not sorted; attachLinepoints decides whether each contour
		// also carries its position-ordered linepoints.
		Cursor linksCursor = db.query("are_con", null, "area_id = "+areaId, null, null, null, null);
		linksCursor.moveToFirst();
		while (!linksCursor.isAfterLast())
		{
			Cursor searchCursor = db.query("contours", null, "_id = "+linksCursor.getLong(2), null, null, null, null);
			searchCursor.moveToFirst();
			while (!searchCursor.isAfterLast())
			{
				contours.add(new Contour2(new Contour(searchCursor.getLong(0), searchCursor.getDouble(1)),
						attachLinepoints?loadLinepointsOfContour(db, searchCursor.getLong(0), visible):null, visible));
				searchCursor.moveToNext();
			}
			searchCursor.close();
			linksCursor.moveToNext();
		}
		linksCursor.close();
		return contours;
	}

	public static boolean removeEntityPreCheck(SQLiteDatabase db, Attribute surEnt)
	{
		SurveyUnit survey = (SurveyUnit)surEnt.getParent();
		Entity entity = (Entity)surEnt.getChild();

		// Removal needs an existing sur_ent link between the survey and the entity.
		if (survey == null)
		{Log.e("MobileTopographerGIS","DataSourceCommon removeEntityPreCheck(): Entity cannot be removed from a null survey!"); return false;}
		if (entity == null)
		{Log.e("MobileTopographerGIS","DataSourceCommon removeEntityPreCheck(): entity is NULL! Cannot remove a null entity!"); return false;}
		if (!isEntityInSurvey(db, survey, entity))
		{Log.e("MobileTopographerGIS","DataSourceCommon removeEntityPreCheck(): Entity is NOT part of the survey!"); return false;}
		return true;
	}

	public static boolean addAreaPreCheck(SQLiteDatabase db, AreaStyle surAre)
	{
		SurveyUnit survey = (SurveyUnit)surAre.getParent();
		ArItem area = (ArItem)surAre.getChild();

		if (survey == null)
		{Log.e("MobileTopographerGIS","DataSourceCommon addAreaPreCheck(): Area cannot be stored into a null survey!"); return false;}
		if (area == null)
		{Log.e("MobileTopographerGIS","DataSourceCommon addAreaPreCheck(): area is NULL! Cannot add a null area!"); return false;}
		// The reverse of removeAreaPreCheck: an area already linked to the survey is refused, so
		// sur_are does not get duplicate pairs through this path.
		if (isAreaInSurveyOf(db, survey, area))
		{Log.e("MobileTopographerGIS","DataSourceCommon addAreaPreCheck(): Area is already part of the survey!"); return false;}
		return true;
	}

	public static long insertLegRecord(SQLiteDatabase db, Leg leg)
	{
		long insertionLongReference;
		ContentValues creationContentValues = new ContentValues();

		// A leg row holds only label and notes; its route, measurements and references are
		// separate link tables.
		creationContentValues.put("label",leg.getLabel());
		creationContentValues.put("notes",leg.getNotes());
		insertionLongReference = db.insert("legs", null, creationContentValues);
		if (insertionLongReference==-1L)
		{Log.e("MobileTopographerGIS","DataSourceCommon createNewLegRecord(): Failed to create lag database record."); return -1L;}
		return insertionLongReference;
	}

	public static long insertSurveyAreaLink(SQLiteDatabase db, AreaStyle surAre)
	{
		ContentValues areaContentValues = new ContentValues();

		// No checks here; addAreaPreCheck is meant to run first. Returns the rowid or -1 from
		// insert.
		areaContentValues.put("survey_id",surAre.getParent().getId());
		areaContentValues.put("area_id",surAre.getChild().getId());
		areaContentValues.put("marker",surAre.getMarker());
		areaContentValues.put("markercolor",surAre.getMarkerColor());
		areaContentValues.put("linecolor",surAre.getLineColor());
		return db.insert("sur_are", null, areaContentValues);
	}

	public static long insertLinepointRecord(SQLiteDatabase db, LocationPoint linePoint)
	{
		long creationErrorLongReference;
		ContentValues linepointContentValues = new ContentValues();

		// A linepoint holds planar x and y only; its height comes from the contour's z.
		linepointContentValues.put("x",linePoint.getX());
		linepointContentValues.put("y",linePoint.getY());
		creationErrorLongReference = db.insert("linepoints", null, linepointContentValues);
		if (creationErrorLongReference==-1L)
			{Log.e("MobileTopographerGIS","DataSourceCommon createNewLinepointRecord(): Failed to create contour database record.");return -1L;}
		return creationErrorLongReference;
	}

	public static ArrayList loadEntitiesOfSurvey(SQLiteDatabase db, long surveyId, boolean visible)
	{
		ArrayList entities = new ArrayList();
		Cursor linksCursor = db.query("sur_ent", null, "survey_id = "+surveyId, null, null, null, null);

		linksCursor.moveToFirst();
		while (!linksCursor.isAfterLast())
		{
			// For each link the entity row is looked up; dangling links are skipped. Shapes are
			// not loaded (null) and the style comes from link columns 3 to 6.
			Cursor searchCursor = db.query("entities", null, "_id = "+linksCursor.getLong(2), null, null, null, null);
			if (searchCursor.getCount()!=0)
			{
				searchCursor.moveToFirst();
				while (!searchCursor.isAfterLast())
				{
					entities.add(new SurveyEntity(new Entity(searchCursor.getLong(0), searchCursor.getInt(1), searchCursor.getString(2), searchCursor.getString(3)), null,
							linksCursor.getInt(3), linksCursor.getInt(4), linksCursor.getInt(5), linksCursor.getInt(6), visible));
					searchCursor.moveToNext();
				}
			}
			searchCursor.close();
			linksCursor.moveToNext();
		}
		linksCursor.close();
		return entities;
	}

	public static boolean removeLmeasPointPreCheck(SQLiteDatabase db, Bounds legMeas)
	{
		Leg leg = (Leg)legMeas.getParent();
		Reading lmeaspoint = (Reading)legMeas.getChild();

		if (leg==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.removeLmeaspointPreCheck(): Lmeaspoint cannot be removed from a null leg!"); return false;}
		if (lmeaspoint==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.removeLmeaspointPreCheck(): Lmeaspoint is NULL! Cannot remove a null lmeaspoint!"); return false;}
		// Removal needs an existing leg_meas link between the leg and the reading.
		if (!isMeasInLeg(db, leg, lmeaspoint))
			{Log.e("MobileTopographerGIS","DataSourceCommon.removeLmeaspointPreCheck(): Lmeasoint is NOT part of the leg!"); return false;}
		return true;
	}

	public static long insertAreaContourLink(SQLiteDatabase db, AreaContourLink contourArea)
	{
		ContentValues linkContentValues = new ContentValues();

		// Links a contour to an area; returns the are_con rowid or -1.
		linkContentValues.put("area_id",contourArea.getParent().getId());
		linkContentValues.put("cont_id",contourArea.getChild().getId());
		return db.insert("are_con", null, linkContentValues);
	}

	public static long insertLmeasPointRecord(SQLiteDatabase db, Reading measpoint)
	{
		long creationErrorLongReference;
		ContentValues measpointContentValues = new ContentValues();

		// Leg measurements are stored with timestamp; loadLegsOfRoute sorts them by it.
		measpointContentValues.put("phi",measpoint.getLatitude());
		measpointContentValues.put("lambda",measpoint.getLongitude());
		measpointContentValues.put("altitude",measpoint.getAltitude());
		measpointContentValues.put("height",measpoint.getHeight());
		measpointContentValues.put("haccuracy",measpoint.getHorizontalAccuracy());
		measpointContentValues.put("vaccuracy",measpoint.getVerticalAccuracy());
		measpointContentValues.put("hdop",measpoint.getHdop());
		measpointContentValues.put("vdop",measpoint.getVdop());
		measpointContentValues.put("timestamp",measpoint.getTimestamp());
		creationErrorLongReference = db.insert("lmeaspoints", null, measpointContentValues);
		if (creationErrorLongReference==-1L)
		{Log.e("MobileTopographerGIS","DataSourceCommon createNewLmeaspointRecord(): Failed to create measpoint database record."); return -1L;}
		return creationErrorLongReference;
	}

	public static ArrayList loadLegsOfRoute(SQLiteDatabase db, long routeId, boolean loadMeaspoints, boolean loadRefpoints, boolean detailed)
	{
		ArrayList legs = new ArrayList();
		// The join returns leg rows in route order (rou_leg.position ascending), so legs are
		// listed as the route runs.
		Cursor legCursor = db.rawQuery("select legs.* from rou_leg, legs where rou_leg.rou_id = " + routeId
				+ " and legs._id = rou_leg.leg_id order by rou_leg.position asc", null);
		legCursor.moveToFirst();
		while (!legCursor.isAfterLast())
		{
			legs.add(new RouteLeg(new Leg(legCursor.getLong(0), legCursor.getString(1), legCursor.getString(2)), null, null, true));
			if (loadMeaspoints)
			{
				// Measurements of the current leg are sorted by timestamp and appended to the leg
				// just added at the end of the list.
				Cursor measCursor = db.rawQuery("select lmeaspoints.* from leg_meas, lmeaspoints where leg_meas.leg_id = "
						+ legCursor.getLong(0)
						+ " and leg_meas.meas_id = lmeaspoints._id order by lmeaspoints.timestamp asc", null);
				measCursor.moveToFirst();
				while (!measCursor.isAfterLast())
				{
					((RouteLeg) legs.get(legs.size() - 1)).getMeasPoints()
							.add(new Reading(measCursor.getLong(0), measCursor.getDouble(1), measCursor.getDouble(2),
							measCursor.getDouble(3), measCursor.getDouble(4), measCursor.getDouble(5), measCursor.getDouble(6),
							measCursor.getDouble(7), measCursor.getDouble(8), measCursor.getLong(9)));
					measCursor.moveToNext();
				}
				measCursor.close();
			}
			if (loadRefpoints)
			{
				// Reference readings are loaded the same way and also sorted by timestamp.
				Cursor refCursor = db.rawQuery("select lrefpoints.* from leg_ref, lrefpoints where leg_ref.leg_id = "
						+ legCursor.getLong(0) + " and leg_ref.ref_id = lrefpoints._id order by lrefpoints.timestamp asc",
						null);
				refCursor.moveToFirst();
				while (!refCursor.isAfterLast())
				{
					((RouteLeg) legs.get(legs.size() - 1)).getRefPoints()
							.add(new Reading(refCursor.getLong(0), refCursor.getDouble(1), refCursor.getDouble(2),
							refCursor.getDouble(3), refCursor.getDouble(4), refCursor.getDouble(5), refCursor.getDouble(6),
							refCursor.getDouble(7), refCursor.getDouble(8), refCursor.getLong(9)));
					refCursor.moveToNext();
				}
				refCursor.close();
			}
			legCursor.moveToNext();
		}
		legCursor.close();
		return legs;
	}

	public static boolean addEntityPreCheck(SQLiteDatabase db, Attribute surEnt)
	{
		SurveyUnit survey = (SurveyUnit)surEnt.getParent();
		Entity entity = (Entity)surEnt.getChild();

		if (survey == null)
		{Log.e("MobileTopographerGIS","DataSourceCommon addEntityPreCheck(): Entity cannot be stored into a null survey!"); return false;}
		if (entity == null)
		{Log.e("MobileTopographerGIS","DataSourceCommon addEntityPreCheck(): entity is NULL! Cannot add a null entity!"); return false;}
		// An entity already linked to the survey is refused so that sur_ent gets no duplicate pair
		// through this path.
		if (isEntityInSurvey(db, survey, entity))
		{Log.e("MobileTopographerGIS","DataSourceCommon addEntityPreCheck(): Entity is already part of the survey!"); return false;}
		return true;
	}

	public static long insertLrefPointRecord(SQLiteDatabase db, Reading refpoint)
	{
		long creationErrorLongReference;
		ContentValues refpointContentValues = new ContentValues();

		// Same columns as insertLmeasPointRecord but written to lrefpoints, the table leg_ref
		// links to.
		refpointContentValues.put("phi",refpoint.getLatitude());
		refpointContentValues.put("lambda",refpoint.getLongitude());
		refpointContentValues.put("altitude",refpoint.getAltitude());
		refpointContentValues.put("height",refpoint.getHeight());
		refpointContentValues.put("haccuracy",refpoint.getHorizontalAccuracy());
		refpointContentValues.put("vaccuracy",refpoint.getVerticalAccuracy());
		refpointContentValues.put("hdop",refpoint.getHdop());
		refpointContentValues.put("vdop",refpoint.getVdop());
		refpointContentValues.put("timestamp",refpoint.getTimestamp());
		creationErrorLongReference = db.insert("lrefpoints", null, refpointContentValues);
		if (creationErrorLongReference==-1L)
		{Log.e("MobileTopographerGIS","DataSourceCommon createNewLrefpointRecord(): Failed to create refpoint database record."); return -1L;}
		return creationErrorLongReference;
	}

	public static ArrayList loadLinepointsOfContour(SQLiteDatabase db, long contourId, boolean visible)
	{
		ArrayList linepoints = new ArrayList();
		// Links come ordered by position, so the list matches the contour's drawing order; each
		// ContourPoint keeps the position from link column 3.
		Cursor linksCursor = db.query("con_lin", null, "cont_id = "+contourId, null, null, null, "position");
		linksCursor.moveToFirst();
		while (!linksCursor.isAfterLast())
		{
			Cursor searchCursor = db.query("linepoints", null, "_id = "+linksCursor.getLong(2), null, null, null, null);
			searchCursor.moveToFirst();
			while (!searchCursor.isAfterLast())
			{
				linepoints.add(new ContourPoint(new LocationPoint(searchCursor.getLong(0), searchCursor.getDouble(1), searchCursor.getDouble(2)),
						linksCursor.getInt(3), visible));
				searchCursor.moveToNext();
			}
			searchCursor.close();
			linksCursor.moveToNext();
		}
		linksCursor.close();
		return linepoints;
	}

	public static boolean removeMeaspointPreCheck(SQLiteDatabase db, AreaMeasPointLink linkMeaspoint)
	{
		ArItem area = (ArItem)linkMeaspoint.getParent();
		Reading measpoint = (Reading)linkMeaspoint.getChild();

		if (area==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.removeMeaspointPreCheck(): Measpoint cannot be removed from a null area!"); return false;}
		if (measpoint==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.removeMeaspointPreCheck(): Measpoint is NULL! Cannot remove a null measpoint!"); return false;}
		// Removal needs an existing are_meas link between the area and the measpoint.
		if (isMeasInArea(db, area, measpoint) == false)
			{Log.e("MobileTopographerGIS","DataSourceCommon.removeMeaspointPreCheck(): Measoint is NOT part of the area!"); return false;}
		return true;
	}

	public static long insertSurveyEntityLink(SQLiteDatabase db, Attribute surEnt)
	{
		ContentValues contentValues = new ContentValues();

		// No checks here; createEntityPreCheck or addEntityPreCheck is meant to run first.
		contentValues.put("survey_id",surEnt.getParent().getId());
		contentValues.put("entity_id",surEnt.getChild().getId());
		contentValues.put("marker",surEnt.getMarker());
		contentValues.put("markercolor",surEnt.getMarkerColor());
		contentValues.put("linecolor",surEnt.getLineColor());
		contentValues.put("fillcolor",surEnt.getFillColor());
		return db.insert("sur_ent", null, contentValues);
	}

	public static long insertMeaspointRecord(SQLiteDatabase db, Reading measpoint)
	{
		long creationErrorLongReference;
		ContentValues measpointContentValues = new ContentValues();

		// Same columns as the leg measurement insert but written to measpoints, the table are_meas
		// links to.
		measpointContentValues.put("phi",measpoint.getLatitude());
		measpointContentValues.put("lambda",measpoint.getLongitude());
		measpointContentValues.put("altitude",measpoint.getAltitude());
		measpointContentValues.put("height",measpoint.getHeight());
		measpointContentValues.put("haccuracy",measpoint.getHorizontalAccuracy());
		measpointContentValues.put("vaccuracy",measpoint.getVerticalAccuracy());
		measpointContentValues.put("hdop",measpoint.getHdop());
		measpointContentValues.put("vdop",measpoint.getVdop());
		measpointContentValues.put("timestamp",measpoint.getTimestamp());
		creationErrorLongReference = db.insert("measpoints", null, measpointContentValues);
		if (creationErrorLongReference==-1L)
		{Log.e("MobileTopographerGIS","DataSourceCommon createNewMeaspointRecord(): Failed to create measpoint database record."); return -1L;}
		return creationErrorLongReference;
	}

	public static ArrayList loadPointsOfShape(SQLiteDatabase db, long shapeId)
	{
		ArrayList points = new ArrayList();
		// Ordered by position so the list follows the shape's point order; every point is returned
		// with visibility true.
		Cursor linksCursor = db.query("sha_poi", null, "shape_id = "+shapeId, null, null, null, "position");
		linksCursor.moveToFirst();
		while (!linksCursor.isAfterLast())
		{
			Cursor searchCursor = db.query("points", null, "_id = "+linksCursor.getLong(2), null, null, null, null);
			if (searchCursor.getCount()!=0)
			{
				searchCursor.moveToFirst();
				while (!searchCursor.isAfterLast())
				{
					// Point columns 1 to 14 map in order to label, coordinates, accuracies,
					// dilutions, timestamp, measurement counts, picture and notes, without the
					// trimming and null guards of loadPointById.
					points.add(new ShapePoint(new Point2(searchCursor.getLong(0), searchCursor.getString(1), searchCursor.getDouble(2),
							searchCursor.getDouble(3), searchCursor.getDouble(4), searchCursor.getDouble(5), searchCursor.getDouble(6),
							searchCursor.getDouble(7), searchCursor.getDouble(8), searchCursor.getDouble(9), searchCursor.getLong(10),
							searchCursor.getInt(11), searchCursor.getInt(12), searchCursor.getString(13), searchCursor.getString(14)),
							linksCursor.getInt(3), true));
					searchCursor.moveToNext();
				}
			}
			searchCursor.close();
			linksCursor.moveToNext();
		}
		linksCursor.close();
		return points;
	}

	public static long insertAreaFaceLink(SQLiteDatabase db, AreaFaceLink areaFace)
	{
		ContentValues areaContentValues = new ContentValues();

		// Links a face to an area; returns the are_fac rowid or -1.
		areaContentValues.put("area_id",areaFace.getParent().getId());
		areaContentValues.put("face_id",areaFace.getChild().getId());
		return db.insert("are_fac", null, areaContentValues);
	}

	public static long insertPointRecord(SQLiteDatabase db, Point2 point)
	{
		long creationErrorLongReference;
		ContentValues pointContentValues = new ContentValues();

		pointContentValues.put("label",point.getLabel());
		pointContentValues.put("phi",point.getLatitude());
		pointContentValues.put("lambda",point.getLongitude());
		pointContentValues.put("altitude",point.getAltitude());
		pointContentValues.put("height",point.getHeight());
		pointContentValues.put("haccuracy",point.getHorizontalAccuracy());
		pointContentValues.put("vaccuracy",point.getVerticalAccuracy());
		pointContentValues.put("hdop",point.getHdop());
		pointContentValues.put("vdop",point.getVdop());
		pointContentValues.put("timestamp",point.getTimestamp());
		pointContentValues.put("hmeasurements",point.getHMeasurements());
		pointContentValues.put("vmeasurements",point.getVMeasurements());
		// Picture starts empty because the stored file is named after the new point id;
		// storePictureOfPoint fills it in after the insert.
		pointContentValues.put("picture","");
		pointContentValues.put("notes",point.getNotes());
		creationErrorLongReference = db.insert("points", null, pointContentValues);
		if (creationErrorLongReference==-1L)
		{Log.e("MobileTopographerGIS","DataSourceCommon createNewPointRecord(): Failed to create point database record."); return -1L;}
		return creationErrorLongReference;
	}

	public static ArItem loadAreaById(SQLiteDatabase db, long id)
	{
		Cursor areaCursor = db.query("areas", null, "_id="+id, null, null, null, null);
		ArItem area = null;
		if (areaCursor.getCount()!=0)
		{
			areaCursor.moveToFirst();
			// Label is trimmed and null strings become "", so callers get non-null text fields;
			// null is returned only when no row matches.
			area = new ArItem(areaCursor.getLong(0), areaCursor.getString(1)!=null?areaCursor.getString(1).trim():"",
					areaCursor.getString(2)!=null?areaCursor.getString(2):"",
					areaCursor.getString(3)!=null?areaCursor.getString(3):"", areaCursor.getInt(4), areaCursor.getInt(5));
		}
		areaCursor.close();
		return area;
	}

	public static boolean removePointPreCheck(SQLiteDatabase db, ShapePointLink shaPoi)
	{
		Shape shape = (Shape)shaPoi.getParent();
		Point2 point = (Point2)shaPoi.getChild();

		if (shape==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.removeShapePreCheck(): Point cannot be removed from a null shape!"); return false;}
		if (point==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.removePointPreCheck(): Point is NULL! Cannot remove a null point!"); return false;}
		// Removal needs an existing sha_poi link between the shape and the point.
		if (!isPointInShape(db, shape, point))
			{Log.e("MobileTopographerGIS","DataSourceCommon.removePointPreCheck(): Point is NOT part of the shape!"); return false;}
		return true;
	}

	public static long insertRouteLegLink(SQLiteDatabase db, RouteLegLink routLag)
	{
		ContentValues creationContentValues = new ContentValues();

		creationContentValues.put("rou_id",routLag.getParent().getId());
		creationContentValues.put("leg_id",routLag.getChild().getId());
		// The position is stored as given; createLegPreCheck and a shift are expected to have
		// prepared it.
		creationContentValues.put("position",routLag.getPosition());
		return db.insert("rou_leg", null, creationContentValues);
	}

	public static long insertRefpointRecord(SQLiteDatabase db, ReferencePoint refPoint)
	{
		long creationErrorLongReference;
		ContentValues refpointContentValues = new ContentValues();

		// Reference points have no timestamp column, unlike measpoints.
		refpointContentValues.put("phi",refPoint.getLatitude());
		refpointContentValues.put("lambda",refPoint.getLongitude());
		refpointContentValues.put("altitude",refPoint.getAltitude());
		refpointContentValues.put("height",refPoint.getHeight());
		refpointContentValues.put("haccuracy",refPoint.getHorizontalAccuracy());
		refpointContentValues.put("vaccuracy",refPoint.getVerticalAccuracy());
		refpointContentValues.put("hdop",refPoint.getHdop());
		refpointContentValues.put("vdop",refPoint.getVdop());
		creationErrorLongReference = db.insert("refpoints", null, refpointContentValues);
		if (creationErrorLongReference==-1L)
		{Log.e("MobileTopographerGIS","DataSourceCommon createNewRefpointRecord(): Failed to create refpoint database record."); return -1L;}
		return creationErrorLongReference;
	}

	public static Entity loadEntityById(SQLiteDatabase db, long id)
	{
		Cursor entityCursor = db.query("entities", null, "_id="+id, null, null, null, null);
		Entity entity = null;
		if (entityCursor.getCount()!=0)
		{
			entityCursor.moveToFirst();
			// Label is trimmed and null strings become ""; null is returned only for a missing id.
			entity = new Entity(entityCursor.getLong(0),entityCursor.getInt(1),
					entityCursor.getString(2)!=null?entityCursor.getString(2).trim():"", entityCursor.getString(3)!=null?entityCursor.getString(3):"");
		}
		entityCursor.close();
		return entity;
	}

	public static long insertContourLinepointLink(SQLiteDatabase db, PositionedRecord contourPoint)
	{
		ContentValues linkContentValues = new ContentValues();

		// Stores the linepoint's position in the contour as given; the caller prepares it with
		// createLinepointPreCheck and a shift.
		linkContentValues.put("cont_id",contourPoint.getParent().getId());
		linkContentValues.put("linepoint_id",contourPoint.getChild().getId());
		linkContentValues.put("position",contourPoint.getPosition());
		return db.insert("con_lin", null, linkContentValues);
	}

	public static long insertRouteRecord(SQLiteDatabase db, Route route)
	{
		long insertionLongReference;
		ContentValues insertionContentValues = new ContentValues();

		insertionContentValues.put("label",route.getLabel());
		insertionContentValues.put("created",route.getCreated());
		insertionContentValues.put("modified",route.getModified());
		// The icon starts empty because storeIconOfRoute names the stored file after the new route
		// id.
		insertionContentValues.put("icon","");
		insertionContentValues.put("notes",route.getNotes());
		insertionContentValues.put("marker",route.getMarker());
		insertionContentValues.put("markercolor",route.getMarkerColor());
		insertionContentValues.put("linecolor",route.getLineColor());
		insertionLongReference = db.insert("routes", null, insertionContentValues);
		if (insertionLongReference==-1L)
		{Log.e("MobileTopographerGIS","DataSourceCommon createNewRouteRecord(): Failed to create new route database record."); return -1L;}
		return insertionLongReference;
	}

	public static ArrayList loadFacesOfArea(SQLiteDatabase db, long areaId)
	{
		ArrayList faces = new ArrayList();
		// Faces come in link order; each faces row gives its nine vertex values from columns 1 to
		// 9.
		Cursor linksCursor = db.query("are_fac", null, "area_id = "+areaId, null, null, null, null);
		linksCursor.moveToFirst();
		while (!linksCursor.isAfterLast())
		{
			Cursor searchCursor = db.query("faces", null, "_id = "+linksCursor.getLong(2), null, null, null, null);
			searchCursor.moveToFirst();
			while (!searchCursor.isAfterLast())
			{
				faces.add(new Face(searchCursor.getLong(0), searchCursor.getDouble(1), searchCursor.getDouble(2), searchCursor.getDouble(3),
						searchCursor.getDouble(4), searchCursor.getDouble(5), searchCursor.getDouble(6), searchCursor.getDouble(7),
						searchCursor.getDouble(8), searchCursor.getDouble(9)));
				searchCursor.moveToNext();
			}
			searchCursor.close();
			linksCursor.moveToNext();
		}
		linksCursor.close();
		return faces;
	}

	public static boolean removeShapePreCheck(SQLiteDatabase db, PlacedEntity entSha)
	{
		Entity entity = (Entity)entSha.getParent();
		Shape shape = (Shape)entSha.getChild();

		if (entity==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon removeShapePreCheck(): Shape cannot be removed from a null entity!"); return false;}
		if (shape==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon removeShapePreCheck(): Shape is NULL! Cannot remove a null shape!"); return false;}
		// Removal needs an existing ent_sha link between the entity and the shape.
		if (!isShapeInEntity(db, entity, shape))
			{Log.e("MobileTopographerGIS","DataSourceCommon removeShapePreCheck(): Shape is NOT part of the entity!"); return false;}
		return true;
	}

	public static long insertLegMeasLink(SQLiteDatabase db, Bounds legMeas)
	{
		ContentValues linkContentValues = new ContentValues();

		// Links a leg measurement to a leg; returns the leg_meas rowid or -1.
		linkContentValues.put("leg_id",legMeas.getParent().getId());
		linkContentValues.put("meas_id",legMeas.getChild().getId());
		return db.insert("leg_meas", null, linkContentValues);
	}

	public static long insertShapeRecord(SQLiteDatabase db, Shape shape)
	{
		long creationErrorLongReference;
		ContentValues shapeContentValues = new ContentValues();

		// Type, label and notes only; the entity link and position are stored separately.
		shapeContentValues.put("type",shape.getType());
		shapeContentValues.put("label",shape.getLabel());
		shapeContentValues.put("notes",shape.getNotes());
		creationErrorLongReference = db.insert("shapes", null, shapeContentValues);
		if (creationErrorLongReference==-1L)
		{Log.e("MobileTopographerGIS","DataSourceCommon createNewShapeRecord(): Failed to create shape database record."); return -1L;}
		return creationErrorLongReference;
	}

	public static Leg loadLegById(SQLiteDatabase db, long id)
	{
		Cursor legCursor = db.query("legs", null, "_id="+id, null, null, null, null);
		Leg leg = null;
		if (legCursor.getCount()!=0)
		{
			legCursor.moveToFirst();
			// Label is trimmed and null strings become ""; null is returned only for a missing id.
			leg = new Leg(legCursor.getLong(0), legCursor.getString(1)!=null?legCursor.getString(1).trim():"",
					legCursor.getString(2)!=null?legCursor.getString(2):"");
		}
		legCursor.close();
		return leg;
	}

	public static boolean addLmeasPointsListPreCheck(SQLiteDatabase db, Leg leg)
	{
		if (leg==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createLmeaspointPreCheck(): Lmeaspoints list cannot be stored into a null leg!"); return false;}
		// The leg must exist as a row, not just as a non-null object.
		if (loadLegById(db, leg.getId())==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon addLmeaspointsListPreCheck(): Lmeaspoints cannot be stored into an non existent leg!"); return false;}
		return true;
	}

	public static long insertSurveyRecord(SQLiteDatabase db, SurveyUnit survey)
	{
		long creationErrorLongReference;
		ContentValues surveyContentValues = new ContentValues();

		surveyContentValues.put("label",survey.getLabel());
		// Icon starts empty for the same reason as areas and routes: storeIconOfSurvey names the
		// file after the new id.
		surveyContentValues.put("icon","");
		surveyContentValues.put("created",survey.getCreated());
		surveyContentValues.put("modified",survey.getModified());
		surveyContentValues.put("notes",survey.getNotes());
		creationErrorLongReference = db.insert("surveys", null, surveyContentValues);
		if (creationErrorLongReference==-1L)
		{Log.e("MobileTopographerGIS","DataSourceCommon createNewSurveyRecord(): Failed to create new survey database record."); return -1L;}
		return creationErrorLongReference;
	}

	public static ArrayList loadMeaspointsOfArea(SQLiteDatabase db, long areaId)
	{
		ArrayList measpoints = new ArrayList();
		// Measpoints come in link order; columns 1 to 8 are the measured values and column 9 the
		// timestamp.
		Cursor linksCursor = db.query("are_meas", null, "area_id = "+areaId, null, null, null, null);
		linksCursor.moveToFirst();
		while (!linksCursor.isAfterLast())
		{
			Cursor searchCursor = db.query("measpoints", null, "_id = "+linksCursor.getLong(2), null, null, null, null);
			searchCursor.moveToFirst();
			while (!searchCursor.isAfterLast())
			{
				measpoints.add(new Reading(searchCursor.getLong(0), searchCursor.getDouble(1), searchCursor.getDouble(2), searchCursor.getDouble(3),
						searchCursor.getDouble(4), searchCursor.getDouble(5), searchCursor.getDouble(6), searchCursor.getDouble(7),
						searchCursor.getDouble(8), searchCursor.getLong(9)));
				searchCursor.moveToNext();
			}
			searchCursor.close();
			linksCursor.moveToNext();
		}
		linksCursor.close();
		return measpoints;
	}

	public static long insertLegRefLink(SQLiteDatabase db, LegRefLink legRef)
	{
		ContentValues linkContentValues = new ContentValues();

		// Links a reference reading to a leg; returns the leg_ref rowid or -1.
		linkContentValues.put("leg_id",legRef.getParent().getId());
		linkContentValues.put("ref_id",legRef.getChild().getId());
		return db.insert("leg_ref", null, linkContentValues);
	}

	public static boolean createPointPreCheck(SQLiteDatabase db, ArrayList existingPoints, ShapePointLink shaPoi)
	{
		Shape shape = (Shape)shaPoi.getParent();
		Point2 point = (Point2)shaPoi.getChild();

		if (shape==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createPointPreCheck(): Point cannot be stored into a null shape!"); return false;}
		if (point==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createPointPreCheck(): Point is NULL! Cannot store a null point!"); return false;}
		// Position normalization runs before the single-point rule, so the link's position is
		// already changed when the point is refused.
		if (shaPoi.getPosition()==-1)
			shaPoi.setPosition(existingPoints.size());
		if (shaPoi.getPosition()>existingPoints.size())
			shaPoi.setPosition(existingPoints.size());
		// A shape of type 1 takes one point. Example: an empty type 1 shape with requested
		// position 3 gets position 0 and passes; a second point is refused.
		if (shape.getType()==1 && existingPoints.size()>0)
		{
			Log.e("MobileTopographerGIS","DataSourceCommon createPointPreCheck(): The given shape (" + BitmapUtils.getShapeTypeName(shape.getType())
					+ ") has already one point stored. Point cannot be added!");
			return false;
		}
		return true;
	}

	public static Point2 loadPointById(SQLiteDatabase db, long id)
	{
		Cursor pointCursor = db.query("points", null, "_id="+id, null, null, null, null);
		Point2 point = null;
		if (pointCursor.getCount()!=0)
		{
			pointCursor.moveToFirst();
			// Label is trimmed and null picture or notes become "", unlike loadPointsOfShape,
			// which passes the raw strings.
			point = new Point2(pointCursor.getLong(0), pointCursor.getString(1)!=null?pointCursor.getString(1).trim():"",
					pointCursor.getDouble(2), pointCursor.getDouble(3), pointCursor.getDouble(4), pointCursor.getDouble(5),
					pointCursor.getDouble(6), pointCursor.getDouble(7), pointCursor.getDouble(8), pointCursor.getDouble(9),
					pointCursor.getLong(10), pointCursor.getInt(11), pointCursor.getInt(12),
					pointCursor.getString(13)!=null?pointCursor.getString(13):"",
					pointCursor.getString(14)!=null?pointCursor.getString(14):"");
		}
		pointCursor.close();
		return point;
	}

	public static boolean removeSubsurveyPreCheck(SQLiteDatabase db, SurveyItem surHie)
	{
		SurveyUnit survey = (SurveyUnit)surHie.getParent();
		SurveyUnit subsurvey = (SurveyUnit)surHie.getChild();

		if (survey==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon removeSubsurveyPreCheck(): Subsurvey cannot be removed from a null survey!"); return false;}
		if (subsurvey==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon removeSubsurveyPreCheck(): subSurvey is NULL! Cannot remove a null subsurvey!"); return false;}
		// Removal needs a sur_hie link, direct or through nested subsurveys, since isSubsurvey
		// searches the whole hierarchy below the parent.
		if (!isSubsurveyOf(db, survey, subsurvey))
			{Log.e("MobileTopographerGIS","DataSourceCommon removeSubsurveyPreCheck(): Subsurvey is NOT part of the survey!"); return false;}
		return true;
	}

	public static long insertAreaMeasLink(SQLiteDatabase db, AreaMeasPointLink areaMeas)
	{
		ContentValues linkContentValues = new ContentValues();

		// Links a measpoint to an area; returns the are_meas rowid or -1.
		linkContentValues.put("area_id",areaMeas.getParent().getId());
		linkContentValues.put("meas_id",areaMeas.getChild().getId());
		return db.insert("are_meas", null, linkContentValues);
	}

	public static boolean createPointsListPreCheck(SQLiteDatabase db, Shape shape, ArrayList existingPoints, ArrayList newPoints, int position)
	{
		if (shape==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createPointsListPreCheck(): Point cannot be stored into a null shape!"); return false;}
		// Each new point must be non-null; the log names the index of the first null one.
		for (int i = 0; i < newPoints.size(); i++)
		{
			if (newPoints.get(i)==null)
			{
				Log.e("MobileTopographerGIS","DataSourceCommon createPointsListPreCheck(): Point " + i
						+ " is NULL! Cannot store a null point!");
				return false;
			}
		}
		// For a shape of type 1 the list is refused when the shape already has a point or when
		// more than one point would be added, e.g. two new points into an empty shape.
		if (shape.getType()==1 && (existingPoints.size()>0 || newPoints.size()>1))
		{
			Log.e("MobileTopographerGIS","DataSourceCommon createPointsListPreCheck(): The given shape (" + BitmapUtils.getShapeTypeName(shape.getType())
					+ ") cannot hold so many points!");
			return false;
		}
		return true;
	}

	public static ArrayList loadRefpointsOfArea(SQLiteDatabase db, long areaId)
	{
		ArrayList refpoints = new ArrayList();
		Cursor linksCursor = db.query("are_ref", null, "area_id = "+areaId, null, null, null, null);
		linksCursor.moveToFirst();
		while (!linksCursor.isAfterLast())
		{
			// Refpoint columns 1 to 8 feed the ReferencePoint; unlike measpoints there is no
			// timestamp column.
			Cursor searchCursor = db.query("refpoints", null, "_id = "+linksCursor.getLong(2), null, null, null, null);
			searchCursor.moveToFirst();
			while (!searchCursor.isAfterLast())
			{
				refpoints.add(new ReferencePoint(searchCursor.getLong(0), searchCursor.getDouble(1), searchCursor.getDouble(2), searchCursor.getDouble(3),
						searchCursor.getDouble(4), searchCursor.getDouble(5), searchCursor.getDouble(6), searchCursor.getDouble(7),
						searchCursor.getDouble(8)));
				searchCursor.moveToNext();
			}
			searchCursor.close();
			linksCursor.moveToNext();
		}
		linksCursor.close();
		return refpoints;
	}

	public static boolean addMeaspointsListPreCheck(SQLiteDatabase db, ArItem area)
	{
		if (area==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createMeaspointPreCheck(): Measpoints list cannot be stored into a null area!"); return false;}
		// The area must exist as a row; the loaded ArItem is discarded.
		if (loadAreaById(db, area.getId())==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon addMeaspointsListPreCheck(): Measpoints cannot be stored into an non existent area!"); return false;}
		return true;
	}

	public static boolean createRefpointPreCheck(SQLiteDatabase db, AreaReferenceLink rf)
	{
		ArItem area = (ArItem)rf.getParent();
		ReferencePoint ref = (ReferencePoint)rf.getChild();

		// Only null area or null refpoint is refused.
		if (area==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createRefpointPreCheck(): Refpoint cannot be stored into a null area!"); return false;}
		if (ref==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createRefpointPreCheck(): Refpoint is NULL! Cannot store a null refpoint!"); return false;}
		return true;
	}

	public static Route loadRouteById(SQLiteDatabase db, long id)
	{
		Cursor routeCursor = db.query("routes", null, "_id="+id, null, null, null, null);
		Route route = null;
		if (routeCursor.getCount()!=0)
		{
			routeCursor.moveToFirst();
			// Label, icon and notes are trimmed and null strings become ""; the last three columns
			// are the marker and colour values.
			route = new Route(routeCursor.getLong(0), routeCursor.getString(1)!=null?routeCursor.getString(1).trim():"",
					routeCursor.getString(2)!=null?routeCursor.getString(2).trim():"", routeCursor.getLong(3), routeCursor.getLong(4),
					routeCursor.getString(5)!=null?routeCursor.getString(5).trim():"", routeCursor.getInt(6), routeCursor.getInt(7),
					routeCursor.getInt(8));
		}
		routeCursor.close();
		return route;
	}

	/**
	 * Undoes the recorded file moves: backups without an original location are deleted, the others are moved back.
	 */
	public static void restoreMovedFiles(ArrayList fileMoves)
	{
		// Entries are undone in reverse list order. The store methods put backups at the head and
		// the newest moves at the tail, so moves are undone before backups are restored.
		for (int i = fileMoves.size() - 1; i >= 0; i--)
		{
			// Each entry pairs the path a file came from (original) with where it sits now
			// (current).
			FileMove move = (FileMove) fileMoves.get(i);
			// An empty original means there was nothing to put back, as with the empty temp file
			// left when a backup rename fails, so the current file is deleted.
			if (move.getOriginalPath().equals("") && !move.getCurrentPath().equals(""))
			{
				new File(move.getCurrentPath()).delete();
				continue;
			}
			if (!move.getOriginalPath().equals("") && !move.getCurrentPath().equals(""))
			{
				// The file is moved back to where it came from; the renameTo result is not
				// checked.
				File original = new File(move.getOriginalPath());
				new File(move.getCurrentPath()).renameTo(original);
			}
		}
		// The list is emptied so a second call does nothing.
		fileMoves.clear();
	}

	public static boolean addPointPreCheck(SQLiteDatabase db, ShapePointLink shaPoi)
	{
		Shape shape = (Shape)shaPoi.getParent();
		Point2 point = (Point2)shaPoi.getChild();

		if (shape==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.addPointPreCheck(): Point cannot be stored into a null shape!"); return false;}
		if (point==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.addPointPreCheck(): point is NULL! Cannot add a null point!"); return false;}
		// A point already in the shape is refused, so sha_poi gets no duplicate pair through this
		// path.
		if (isPointInShape(db, shape, point))
			{Log.e("MobileTopographerGIS","DataSourceCommon.addPointPreCheck(): Point is already part of the shape!"); return false;}
		if (shape.getType()==0)
			{Log.e("MobileTopographerGIS","DataSourceCommon.addPointPreCheck(): Shape cannot be of type UNKNOWN!"); return false;}
		// loadPointsOfShape loads full point rows here only so that their number can be compared
		// with zero.
		if (shape.getType()==1 && loadPointsOfShape(db, shape.getId()).size()>0)
			{Log.e("MobileTopographerGIS","DataSourceCommon.addPointPreCheck(): The shape is of type SHAPE_POINTSHAPE and it already has a point!"); return false;}
		return true;
	}

	public static boolean createShapePreCheck(SQLiteDatabase db, ArrayList existingShapes, PlacedEntity entitySha)
	{
		Entity entity = (Entity)entitySha.getParent();
		Shape shape = (Shape)entitySha.getChild();

		// Child and parent are checked on the link itself; the casts above keep nulls as nulls, so
		// they are safe to run first.
		if (entitySha.getChild()==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createShapePreCheck(): Shape is NULL! Cannot store a null shape!"); return false;}
		if (entitySha.getParent()==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createShapePreCheck(): Shape cannot be stored into a NULL entity!"); return false;}
		// Position -1, or one past the end, becomes an append at the current count, as in the
		// other create prechecks.
		if (entitySha.getPosition()==-1)
			entitySha.setPosition(existingShapes.size());
		if (entitySha.getPosition()>existingShapes.size())
			entitySha.setPosition(existingShapes.size());

		// For entity types 1, 2 and 3 the shape type must equal the entity type, and the container
		// is forced to -1 since only type 4 uses it.
		switch (entity.getType())
		{
		case 1:
			if (shape.getType()!=1)
			{Log.e("MobileTopographerGIS","DataSourceCommon createShapePreCheck(): Shape ("+BitmapUtils.getShapeTypeName(shape.getType())+") has NOT a valid type for the given entity ("+
				BitmapUtils.getEntityTypeName(entity.getType())+")!"); return false;}
			entitySha.setContainer(-1);
			break;
		case 2:
			if (shape.getType()!=2)
			{Log.e("MobileTopographerGIS","DataSourceCommon createShapePreCheck(): Shape ("+BitmapUtils.getShapeTypeName(shape.getType())+") is NOT a valid type for the given entity ("
				+BitmapUtils.getEntityTypeName(entity.getType())+")!"); return false;}
			entitySha.setContainer(-1);
			break;
		case 3:
			if (shape.getType()!=3)
			{Log.e("MobileTopographerGIS","DataSourceCommon createShapePreCheck(): Shape ("+BitmapUtils.getShapeTypeName(shape.getType())+") has NOT a valid type for the given entity ("
				+BitmapUtils.getEntityTypeName(entity.getType())+")!"); return false;}
			entitySha.setContainer(-1);
			break;
		case 4:
			if (shape.getType()!=4)
			{Log.e("MobileTopographerGIS","DataSourceCommon createShapePreCheck(): Shape ("+BitmapUtils.getShapeTypeName(shape.getType())+") has NOT a valid type for the given entity ("
				+BitmapUtils.getEntityTypeName(entity.getType())+")!"); return false;}
			// A type 4 shape with no container given defaults to container 0.
			if (entitySha.getContainer()==-1)
				entitySha.setContainer(0);
			// A shape tied to the ring before it cannot take position 0.
			if (entitySha.getContainer()==1 && entitySha.getPosition()==0)
			{Log.e("MobileTopographerGIS","DataSourceCommon createShapePreCheck(): Shape ("+BitmapUtils.getShapeTypeName(shape.getType())+") cannot be at the head of the list of shapes of entity ("
				+BitmapUtils.getEntityTypeName(entity.getType())+")!"); return false;}
			if (entitySha.getPosition()<existingShapes.size() && entitySha.getContainer()==0)
			{
				// an outer ring may not be inserted between a ring and the hole that follows it
				Link closeToLink = new Link();
				// Looks for the existing link at the requested position, the shape that will follow
				// the new one. Positions are assumed to run 0..size-1 with no gaps.
				for (Link link : (ArrayList<Link>) existingShapes)
				{
					if (link.getPosition()==entitySha.getPosition())
					{
						closeToLink = link;
						break;
					}
				}
				// A link that still has id -1 is treated as "no shape at that position", and the
				// insert is refused. Example: with shapes at 0,1,2, an insert at 2 checks the
				// shape at position 2.
				if (closeToLink.getId()==-1L)
				{
					Log.e("MobileTopographerGIS","DataSourceCommon createShapePreCheck(): shape positions are fucked!");
					return false;
				}
				// The shape currently at the requested position will follow the new one; if that
				// shape has container 1 it is tied to the ring before it. Example: shapes at 0
				// (container 0) and 1 (container 1); inserting a container 0 shape at 1 is
				// refused, while at 2, the end, it is accepted.
				if (closeToLink.getContainer()==1)
				{
					Log.e("MobileTopographerGIS","DataSourceCommon createShapePreCheck(): insertion of shape of type "
						+BitmapUtils.getShapeTypeName(shape.getType())+" cannot separate a ring from its container!");
					return false;
				}
				return true;
			}
			break;
		default:
			// Entity types other than 1 to 4 cannot take shapes.
			Log.e("MobileTopographerGIS","DataSourceCommon createShapePreCheck(): Entity has NOT a valid type!");
			return false;
		}
		return true;
	}

	public static Shape loadShapeById(SQLiteDatabase db, long shapeId)
	{
		Cursor shapeCursor = db.query("shapes", null, "_id="+shapeId, null, null, null, null);
		Shape shape = null;
		if (shapeCursor.getCount()!=0)
		{
			shapeCursor.moveToFirst();
			// Label is trimmed and null strings become ""; null is returned only for a missing id.
			shape = new Shape(shapeCursor.getLong(0),shapeCursor.getInt(1),
					shapeCursor.getString(2)!=null?shapeCursor.getString(2).trim():"",
							shapeCursor.getString(3)!=null?shapeCursor.getString(3):"");
		}
		shapeCursor.close();
		return shape;
	}

	public static boolean isShapeInEntity(SQLiteDatabase db, Entity entity, Shape shape)
	{
		// True when an ent_sha row links the entity and the shape.
		Cursor cursor = db.query("ent_sha", null,
				"entity_id = "+entity.getId()+" and shape_id = "+shape.getId(), null, null, null, null);
		boolean found = cursor.getCount()!=0;
		cursor.close();
		return found;
	}

	public static long insertShapePointLink(SQLiteDatabase db, ShapePointLink shaPoi)
	{
		ContentValues linkContentValues = new ContentValues();

		linkContentValues.put("shape_id",shaPoi.getParent().getId());
		linkContentValues.put("point_id",shaPoi.getChild().getId());
		// The position is stored as given; callers prepare it with createPointPreCheck and
		// shiftPositionsIntoShape.
		linkContentValues.put("position",shaPoi.getPosition());
		return db.insert("sha_poi", null, linkContentValues);
	}

	public static boolean createSurveyPreCheck(SurveyUnit survey)
	{
		if (survey==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon createSurveyPreCheck(): Survey is NULL! Cannot store a null survey!"); return false;}
		// A created time of 0 or one in the future is replaced by the current time.
		if (survey.getCreated()==0L || survey.getCreated()>System.currentTimeMillis())
			survey.setCreated(System.currentTimeMillis());
		// A modified time before created or in the future becomes the created time. Example:
		// created 0 and modified 500 give created = now, and since 500 is earlier, modified = now
		// as well.
		if (survey.getModified()<survey.getCreated() || survey.getModified()>System.currentTimeMillis())
			survey.setModified(survey.getCreated());
		return true;
	}

	public static SurveyUnit loadSurveyById(SQLiteDatabase db, long id)
	{
		Cursor surveyCursor = db.query("surveys", null, "_id="+id, null, null, null, null);
		SurveyUnit survey = null;
		if (surveyCursor.getCount()!=0)
		{
			surveyCursor.moveToFirst();
			// Label and icon are trimmed and null strings become ""; notes only get the null
			// guard.
			survey = new SurveyUnit(surveyCursor.getLong(0), (surveyCursor.getString(1)!=null?surveyCursor.getString(1).trim():""),
					(surveyCursor.getString(2)!=null?surveyCursor.getString(2).trim():""),
					surveyCursor.getLong(3), surveyCursor.getLong(4), (surveyCursor.getString(5)!=null?surveyCursor.getString(5):""));
		}
		surveyCursor.close();
		return survey;
	}

	/**
	 * Shifts by increment the positions of the linepoints of a contour from startPosition to finishPosition (-1 means up to the end).
	 * Positions are first negated so that the shift does not collide with existing ones.
	 */
	public static boolean shiftPositionsIntoContour(SQLiteDatabase db, Contour contour, int startPosition, int finishPosition, int increment)
	{
		// A start beyond a real finish is refused; finish -1 means no upper bound, so any start
		// passes.
		if (startPosition>finishPosition && finishPosition!=-1)
			return false;
		// Both updates run in one transaction; a failure skips setTransactionSuccessful, so
		// endTransaction rolls the first update back. Inside a caller's transaction, a nested one
		// that is not marked successful makes the outer one roll back too.
		db.beginTransaction();
		try
		{
			if (finishPosition!=-1)
			{
				// Each position p in range becomes -p-1, e.g. 0 to -1 and 2 to -3; subtracting 1
				// makes position 0 negative too, so every moved row is marked by a negative value.
				db.execSQL("UPDATE con_lin SET position = position* -1 -1 WHERE (cont_id=" + contour.getId()
						+ " and position>=" + startPosition + " and position<=" + finishPosition + ")");
			}
			else
			{
				db.execSQL("UPDATE con_lin SET position = position* -1 -1 WHERE (cont_id=" + contour.getId()
						+ " and position>=" + startPosition + ")");
			}
			// Every negative row of the contour is mapped back as -(-p-1)-1+increment =
			// p+increment. Example: shifting 1..2 by +1 turns 1 into -2 and then 2, and 2 into -3
			// and then 3. Rows with a negative position from elsewhere would be moved too.
			db.execSQL("UPDATE con_lin SET position = position* -1 -1 + " + increment + " WHERE (cont_id=" + contour.getId()
					+ " and position<0)");
			db.setTransactionSuccessful();
		}
		catch (SQLException exception)
		{
			Log.e("MobileTopographerGIS", "DataSourceCommon "+exception.getMessage());
			return false;
		}
		finally
		{
			// Runs on every path, including the catch that returns false, so the transaction is
			// always closed.
			db.endTransaction();
		}
		return true;
	}

	public static long insertAreaRefLink(SQLiteDatabase db, AreaReferenceLink arRf)
	{
		ContentValues areaContentValues = new ContentValues();

		// Links a reference point to an area; returns the are_ref rowid or -1.
		areaContentValues.put("area_id",arRf.getParent().getId());
		areaContentValues.put("ref_id",arRf.getChild().getId());
		return db.insert("are_ref", null, areaContentValues);
	}

	public static boolean deleteAreaCalculatedValues(SQLiteDatabase db, ArItem area)
	{
		try
		{
			// Each link table is cleared before its orphan sweep, since the sweeps delete records
			// no link names. Contours go through three steps: are_con links, then contour rows,
			// then con_lin rows of deleted contours, then linepoints no con_lin row names. The
			// sweeps are global and also remove orphans left by other areas; area measurements are
			// kept.
			db.delete("are_ref", "area_id = "+area.getId(), null);
			deleteOrphanRefPoints(db);
			db.delete("are_fac", "area_id = "+area.getId(), null);
			deleteOrphanFaces(db);
			db.delete("are_con", "area_id = "+area.getId(), null);
			deleteOrphanContours(db);
			deleteOrphanConLin(db);
			deleteOrphanLinepoints(db);
			return true;
		}
		catch (SQLException e)
		{
			Log.e("MobileTopographerGIS","DataSourceCommon.deleteAreaCalculatedValues(): "+e.getMessage());
			return false;
		}
	}

	public static ArrayList loadSubsurveysOfSurvey(SQLiteDatabase db, long surveyId)
	{
		Cursor linksCursor = null;
		Cursor searchSurveyCursor = null;
		ArrayList surveys = new ArrayList();

		linksCursor = db.query("sur_hie", null, "survey_id = "+surveyId, null, null, null, null);

		linksCursor.moveToFirst();
		while (!linksCursor.isAfterLast())
		{
			// Each linked survey row is wrapped as read, without the trimming and null guards of
			// loadSurveyById.
			searchSurveyCursor = db.query("surveys", null, "_id = "+linksCursor.getLong(2), null, null, null, null);
			if (searchSurveyCursor.getCount()!=0)
			{
				searchSurveyCursor.moveToFirst();
				while (!searchSurveyCursor.isAfterLast())
				{
					surveys.add(new SurveyUnit(searchSurveyCursor.getLong(0), searchSurveyCursor.getString(1), searchSurveyCursor.getString(2),
											searchSurveyCursor.getLong(3), searchSurveyCursor.getLong(4), searchSurveyCursor.getString(5)));
					searchSurveyCursor.moveToNext();
				}
			}
			searchSurveyCursor.close();
			linksCursor.moveToNext();
		}
		linksCursor.close();

		return surveys;
	}

	/**
	 * Shifts by increment the positions of the shapes of an entity from startPosition to finishPosition (-1 means up to the end).
	 */
	public static boolean shiftPositionsIntoEntity(SQLiteDatabase db, Entity entity, int startPosition, int finishPosition, int increment)
	{
		// The same two-step negate-and-restore shift as the contour version, applied to the shapes
		// of one entity.
		if (startPosition>finishPosition && finishPosition!=-1)
			return false;
		db.beginTransaction();
		try
		{
			if (finishPosition!=-1)
			{
				// Marks rows in range by p to -p-1 so the second update can find exactly them.
				db.execSQL("UPDATE ent_sha SET position = position* -1 -1 WHERE (entity_id=" + entity.getId()
						+ " and position>=" + startPosition + " and position<=" + finishPosition + ")");
			}
			else
			{
				db.execSQL("UPDATE ent_sha SET position = position* -1 -1 WHERE (entity_id=" + entity.getId()
						+ " and position>=" + startPosition + ")");
			}
			// Maps marked rows back to p+increment. Example: inserting at 0 with 3 shapes moves
			// 0,1,2 to 1,2,3.
			db.execSQL("UPDATE ent_sha SET position = position* -1 -1 + " + increment + " WHERE (entity_id=" + entity.getId()
					+ " and position< 0)");
			db.setTransactionSuccessful();
		}
		catch (SQLException exception)
		{
			Log.e("MobileTopographerGIS", "DataSourceCommon.shiftPositionsIntoEntity() "+exception.getMessage());
			return false;
		}
		finally
		{
			db.endTransaction();
		}
		return true;
	}

	public static boolean addShapePreCheck(SQLiteDatabase db, PlacedEntity entSha)
	{
		Entity entity = (Entity)entSha.getParent();
		Shape shape = (Shape)entSha.getChild();

		if (entity==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.addShapePreCheck(): Shape cannot be stored into a null entity!"); return false;}
		if (shape==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon.addShapePreCheck(): shape is NULL! Cannot add a null shape!"); return false;}
		if (isShapeInEntity(db, entity, shape))
			{Log.e("MobileTopographerGIS","DataSourceCommon.addShapePreCheck(): Shape is already part of the entity!"); return false;}
		if (entity.getType()==0)
			{Log.e("MobileTopographerGIS","DataSourceCommon.addShapePreCheck(): Entity cannot be of type UNKNOWN!"); return false;}
		if (shape.getType()==0)
			{Log.e("MobileTopographerGIS","DataSourceCommon.addShapePreCheck(): Shape cannot be of type UNKNOWN!"); return false;}
		// Beyond the null, duplicate and type 0 checks, entity and shape types must pass
		// checkEntityShapeCompatibility.
		if (!checkEntityShapeCompatibility(entity, shape))
			{Log.e("MobileTopographerGIS","DataSourceCommon.addShapePreCheck(): Shape is not compatible with entity!"); return false;}
		// A type 4 shape with container 1 is tied to the ring before it, so it cannot be first.
		if (shape.getType()==4 && entSha.getContainer()==1 && entSha.getPosition()==0)
			{Log.e("MobileTopographerGIS","DataSourceCommon.addShapePreCheck(): Shape of type RING_HOLE cannot be the first shape of an entity!"); return false;}
		return true;
	}

	public static boolean deleteAreaMeasurements(SQLiteDatabase db, ArItem area)
	{
		try
		{
			// Drops every are_meas link of the area, then every measpoint no area links to;
			// refpoints, faces and contours stay.
			db.delete("are_meas", "area_id = "+area.getId(), null);
			deleteOrphanMeasPoints(db);
			return true;
		}
		catch (SQLException e)
		{
			Log.e("MobileTopographerGIS","DataSourceCommon.deleteAreaCalculatedValues(): "+e.getMessage());
			return false;
		}
	}

	public static ArrayList loadShapesOfEntity(SQLiteDatabase db, long entityId)
	{
		ArrayList shapes = new ArrayList();
		Cursor recordsCursor = null;
		Cursor searchCursor = null;

		// Shape links are read in position order and each shapes row is wrapped with that link's
		// position (column 3) and container (column 4); points are not loaded.
		recordsCursor = db.query("ent_sha", null, "entity_id = "+entityId, null, null, null, "position");
		recordsCursor.moveToFirst();
		while (!recordsCursor.isAfterLast())
		{
			searchCursor = db.query("shapes", null, "_id = "+recordsCursor.getLong(2), null, null, null, null);
			if (searchCursor.getCount()!=0)
			{
				searchCursor.moveToFirst();
				while (!searchCursor.isAfterLast())
				{
					shapes.add(new PointGroupItem(new Shape(searchCursor.getLong(0), searchCursor.getInt(1), searchCursor.getString(2), searchCursor.getString(3)), null,
							recordsCursor.getInt(3), recordsCursor.getInt(4), true));
					searchCursor.moveToNext();
				}
			}
			searchCursor.close();
			recordsCursor.moveToNext();
		}
		recordsCursor.close();

		return shapes;
	}

	/**
	 * Shifts by increment the positions of the legs of a route from startPosition to finishPosition (-1 means up to the end).
	 */
	public static boolean shiftPositionsIntoRoute(SQLiteDatabase db, Route route, int startPosition, int finishPosition, int increment)
	{
		// Same shift as the other shiftPositionsInto methods; a negative increment closes a gap.
		// Example: start 3, finish -1, increment -1 moves every leg from position 3 on down by
		// one.
		if (startPosition>finishPosition && finishPosition!=-1)
			return false;
		db.beginTransaction();
		try
		{
			if (finishPosition!=-1)
			{
				// Positions in range become -p-1 so the second update can find exactly the moved
				// rows.
				db.execSQL("UPDATE rou_leg SET position = position* -1 -1 WHERE (rou_id=" + route.getId()
						+ " and position>=" + startPosition + " and position<=" + finishPosition + ")");
			}
			else
			{
				db.execSQL("UPDATE rou_leg SET position = position* -1 -1 WHERE (rou_id=" + route.getId()
						+ " and position>=" + startPosition + ")");
			}
			// All negative positions of the route are mapped back to p+increment.
			db.execSQL("UPDATE rou_leg SET position = position* -1 -1 + " + increment + " WHERE (rou_id=" + route.getId()
					+ " and position<0)");
			db.setTransactionSuccessful();
		}
		catch (SQLException exception)
		{
			Log.e("MobileTopographerGIS",
					"DataSourceCommon.shiftPositionsIntoRoute(" + startPosition + "->" + finishPosition + "," + increment + "): " + exception.getMessage());
			return false;
		}
		finally
		{
			db.endTransaction();
		}
		return true;
	}

	public static long insertEntityShapeLink(SQLiteDatabase db, PlacedEntity entSha)
	{
		ContentValues linkContentValues = new ContentValues();

		// Stores position and container as prepared by createShapePreCheck, which may have
		// replaced the requested values.
		linkContentValues.put("entity_id",entSha.getParent().getId());
		linkContentValues.put("shape_id",entSha.getChild().getId());
		linkContentValues.put("position",entSha.getPosition());
		linkContentValues.put("container",entSha.getContainer());
		return db.insert("ent_sha", null, linkContentValues);
	}

	public static ArrayList loadSubsurveyNodesOfSurvey(SQLiteDatabase db, long surveyId)
	{
		ArrayList surveys = new ArrayList();
		Cursor linksCursor = db.query("sur_hie", null, "survey_id = "+surveyId, null, null, null, null);
		linksCursor.moveToFirst();
		while (!linksCursor.isAfterLast())
		{
			// Each subsurvey is wrapped in a Survey node with null content lists and visibility
			// true; strings are passed without trimming.
			Cursor searchSurveyCursor = db.query("surveys", null, "_id = "+linksCursor.getLong(2), null, null, null, null);
			if (searchSurveyCursor.getCount()!=0)
			{
				searchSurveyCursor.moveToFirst();
				while (!searchSurveyCursor.isAfterLast())
				{
					surveys.add(new Survey(new SurveyUnit(searchSurveyCursor.getLong(0), searchSurveyCursor.getString(1), searchSurveyCursor.getString(2),
							searchSurveyCursor.getLong(3), searchSurveyCursor.getLong(4), searchSurveyCursor.getString(5)), null, null, null, true));
					searchSurveyCursor.moveToNext();
				}
			}
			searchSurveyCursor.close();
			linksCursor.moveToNext();
		}
		linksCursor.close();
		return surveys;
	}

	/**
	 * Shifts by increment the positions of the points of a shape from startPosition to finishPosition (-1 means up to the end).
	 */
	public static boolean shiftPositionsIntoShape(SQLiteDatabase db, Shape shape, int startPosition, int finishPosition, int increment)
	{
		// Same shift as the other shiftPositionsInto methods, applied to the points of one shape.
		if (startPosition>finishPosition && finishPosition!=-1)
			return false;
		db.beginTransaction();
		try
		{
			if (finishPosition!=-1)
			{
				// Positions in range become -p-1, so even position 0 is marked negative.
				db.execSQL("UPDATE sha_poi SET position = position* -1 -1 WHERE (shape_id=" + shape.getId()
						+ " and position>=" + startPosition + " and position<=" + finishPosition + ")");
			}
			else
			{
				db.execSQL("UPDATE sha_poi SET position = position* -1 -1 WHERE (shape_id=" + shape.getId()
						+ " and position>=" + startPosition + ")");
			}
			// All negative positions of the shape are mapped back to p+increment. Example:
			// removing the point at 1 of 4 and shifting 2..3 by -1 gives 1..2.
			db.execSQL("UPDATE sha_poi SET position = position* -1 -1 + " + increment + " WHERE (shape_id=" + shape.getId()
					+ " and position<0)");
			db.setTransactionSuccessful();
		}
		catch (SQLException exception)
		{
			Log.e("MobileTopographerGIS",
					"DataSourceCommon.shiftPositionsIntoShape(" + startPosition + "->" + finishPosition + "," + increment + "): " + exception.getMessage());
			return false;
		}
		finally
		{
			db.endTransaction();
		}
		return true;
	}

	public static boolean addSubsurveyPreCheck(SQLiteDatabase db, SurveyItem surHie)
	{
		SurveyUnit survey = (SurveyUnit)surHie.getParent();
		SurveyUnit subsurvey = (SurveyUnit)surHie.getChild();

		if (survey==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon addSubsurveyPreCheck(): Subsurvey cannot be stored into a null survey!"); return false;}
		if (subsurvey==null)
			{Log.e("MobileTopographerGIS","DataSourceCommon addSubsurveyPreCheck(): subSurvey is NULL! Cannot add a null subsurvey!"); return false;}
		// A subsurvey already reachable below the survey, at any depth, is refused.
		if (isSubsurveyOf(db, survey, subsurvey))
			{Log.e("MobileTopographerGIS","DataSourceCommon addSubsurveyPreCheck(): Subsurvey is already part of the survey!"); return false;}
		// Linking is refused when the parent already lies below the child, since the new link
		// would close a loop in sur_hie.
		if (wouldCreateCycle(db, survey, subsurvey))
			{Log.e("MobileTopographerGIS","DataSourceCommon addSubsurveyPreCheck(): Subsurvey has a line to survey as a subsurvey!"); return false;}
		return true;
	}

	/**
	 * Provides the numbers describing an area analysis: monitors, refpoints, faces, contours, minimum and maximum contour
	 * heights (times 10, Integer.MIN_VALUE when there are no contours) and linepoints.
	 */
	public static int[] getAreaStatistics(SQLiteDatabase db, long areaId)
	{
		Cursor cursor;
		double minZ;
		double maxZ;
		int monitors;
		int refPoints;
		int faces;
		int contours;
		int minimumAltitude;
		int maximumAltitude;
		int linePoints;

		// Monitors, refpoints and faces are plain counts of the area's link rows.
		cursor = db.query("are_meas", null, "area_id = "+areaId, null, null, null, null);
		monitors = cursor.getCount();
		cursor.close();

		cursor = db.query("are_ref", null, "area_id = "+areaId, null, null, null, null);
		refPoints = cursor.getCount();
		cursor.close();

		cursor = db.query("are_fac", null, "area_id = "+areaId, null, null, null, null);
		faces = cursor.getCount();
		cursor.close();

		// The join yields one z per contour linked to the area, so its row count is the contour
		// count.
		cursor = db.rawQuery("select contours.z from are_con, contours where are_con.area_id = "+areaId+" and are_con.cont_id = contours._id", null);
		contours = cursor.getCount();

		cursor.moveToFirst();
		// Starting at the infinities lets the first contour set both minimum and maximum; with no
		// contours both stay infinite.
		minZ = Double.POSITIVE_INFINITY;
		maxZ = Double.NEGATIVE_INFINITY;
		while (!cursor.isAfterLast())
		{
			if (cursor.getDouble(0)<minZ)
				minZ = cursor.getDouble(0);
			if (cursor.getDouble(0)>maxZ)
				maxZ = cursor.getDouble(0);
			cursor.moveToNext();
		}
		cursor.close();

		// Heights are scaled by 10 and truncated toward zero, e.g. 12.34 gives 123 and -0.05 gives
		// 0. With no contours both values are Integer.MIN_VALUE.
		if (Double.isInfinite(minZ)==false && Double.isInfinite(maxZ)==false)
			minimumAltitude = (int)(minZ*10.0);
		else
			minimumAltitude = Integer.MIN_VALUE;

		if (Double.isInfinite(minZ)==false && Double.isInfinite(maxZ)==false)
			maximumAltitude = (int)(maxZ*10.0);
		else
			maximumAltitude = Integer.MIN_VALUE;

		// Counts con_lin rows across all contours of the area, so a linepoint linked to two
		// contours counts twice.
		cursor = db.rawQuery("select con_lin.linepoint_id from are_con, con_lin where are_con.area_id = "+areaId+" and are_con.cont_id = con_lin.cont_id", null);
		linePoints = cursor.getCount();
		cursor.close();

		return new int[] {monitors, refPoints, faces, contours, minimumAltitude, maximumAltitude, linePoints};
	}

	/**
	 * Backs up the currently stored icon of the area, moves the new icon into the area photo folder and stores its path.
	 * Every file move is recorded in fileMoves so that it can be undone.
	 */
	public static boolean storeIconOfArea(Context context, SQLiteDatabase db, ArrayList fileMoves, ArItem area)
	{
		String storedIcon = loadIconOfArea(db, area);
		if (!storedIcon.equals(""))
		{
			// The stored icon is already the wanted file, so no file or row changes.
			if (storedIcon.equals(area.getIcon()))
				return true;
			try
			{
				// createTempFile makes an empty file in filesDir/cache, which then receives the
				// stored icon by rename.
				File backup = File.createTempFile("MTP", ".tmp", new File(context.getFilesDir() + File.separator + "cache"));
				if (!new File(storedIcon).renameTo(backup))
				{
					Log.e("MobileTopographerGIS","DataSourceCommon storeIconOfArea(): Error backing up already stored icon file to a temporary file.");
					// The failed rename leaves the empty temp file; recording it with an empty
					// original makes restoreMovedFiles delete it.
					fileMoves.add(0, new FileMove("", backup.getAbsolutePath()));
					return false;
				}
				// Backups go to the head of the list, so restoreMovedFiles, which walks from the
				// tail, undoes the new move first and then puts the old icon back.
				fileMoves.add(0, new FileMove(storedIcon, backup.getAbsolutePath()));
			}
			catch (IOException e)
			{
				Log.e("MobileTopographerGIS","DataSourceCommon storeIconOfArea(): Error creating temporary file to backup already stored icon.");
				return false;
			}
		}
		// The stored icon is always filesDir/areaphotos/<area id>.jpg, e.g. area 12 gives
		// areaphotos/12.jpg, which is why the area needs its id first.
		File target = new File(context.getFilesDir() + File.separator + "areaphotos" + File.separator
				+ ("" + area.getId()).trim() + ".jpg");
		// An empty icon, or one already at the target path, is not moved. The column is cleared
		// only when an empty icon replaces a stored one.
		if (!area.getIcon().equals("") && !area.getIcon().equals(target.getAbsolutePath()))
		{
			File source = new File(area.getIcon());
			// renameTo only moves the file and returns false on failure, e.g. when the source is
			// missing.
			if (!source.renameTo(target))
			{
				Log.e("MobileTopographerGIS","DataSourceCommon storeIconOfArea(): Error moving file: " + source.toString() + " to: " + target.toString());
				return false;
			}
			// The new move is appended at the tail so it is undone before the head backups are
			// restored.
			fileMoves.add(new FileMove(source.getAbsolutePath(), target.getAbsolutePath()));
			ContentValues contentValues = new ContentValues();
			contentValues.put("icon", target.getAbsolutePath());
			if (db.update("areas", contentValues, "_id="+area.getId(), null)==0)
			{
				Log.e("MobileTopographerGIS","DataSourceCommon storeIconOfArea(): Failed to update database ICON to: " + target.toString());
				return false;
			}
			// The object's icon changes only after the row update succeeded, so object and row
			// agree.
			area.setIcon(target.getAbsolutePath());
		}
		else if (area.getIcon().equals("") && !storedIcon.equals(""))
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("icon", "");
			// Clearing uses a bound argument for the id; either form matches the same row.
			if (db.update("areas", contentValues, "_id=?", new String[]{String.valueOf(area.getId())})==0)
			{
				Log.e("MobileTopographerGIS","DataSourceCommon storeIconOfArea(): Failed to clear database ICON.");
				return false;
			}
		}
		return true;
	}

	public static long insertSubsurveyLink(SQLiteDatabase db, SurveyUnit parent, SurveyUnit child)
	{
		ContentValues contentValues = new ContentValues();

		contentValues.put("survey_id",parent.getId());
		contentValues.put("subsurvey_id",child.getId());
		return db.insert("sur_hie", null, contentValues);
	}

	public static synchronized RouteSummary computeRouteSummary(SQLiteDatabase db, Route route)
	{
		// Loads the route's legs with both measurement and reference readings, which the
		// calculator works on.
		RouteDetails routeNode = new RouteDetails(route, loadLegsOfRoute(db, route.getId(), true, true, false), false);
		RouteCalculator calculator = new RouteCalculator(routeNode);
		// Identity and style arguments are placeholders (-1, empty strings, zero times, null);
		// only the counts and calculated values describe the route.
		RouteSummary summary = new RouteSummary(-1L, "", "", 0L, 0L, null, -1, -1, -1, routeNode.getLegCount(), routeNode.getMeaspointCount(), routeNode.getRefpointCount(),
				calculator.getLength(), calculator.getDuration(), calculator.getVelocityAverage(), calculator.getVelocityMax(), calculator.getHeightMin(),
				calculator.getHeightMax(), calculator.getAscent(), calculator.getDescent(), calculator.getAscentLength(), calculator.getDescentLength(),
				calculator.getMaxSlope(), calculator.getMinSlope(), calculator.getAverageSlope());
		// The start (its local time of day, which the card shows as hours:minutes:seconds), straight
		// line and lowest speed of the readings, and the heights of the calculated points (NaN until
		// the route is calculated).
		long start = calculator.getStartTime();
		// Adding the default time zone's offset at the start instant and taking the remainder of a
		// day gives local milliseconds since midnight. Example: a start at 10:00 UTC with a +2
		// hour offset gives 43200000, 12:00. With no measpoints the value is NaN.
		summary.time = routeNode.getMeaspointCount() == 0 ? Double.NaN : (start + java.util.TimeZone.getDefault().getOffset(start)) % 86400000L;
		summary.distance = calculator.getDistance();
		summary.azimuth = calculator.getAzimuth();
		summary.velocityFrom = calculator.getVelocityMin();
		// The reference readings get their own statistics, whose height range fills the secondary
		// fields.
		RouteCalculator.Statistics points = RouteCalculator.compute(routeNode.getRefpoints());
		summary.secondaryHeightFrom = points.heightMin;
		summary.secondaryHeightTo = points.heightMax;
		return summary;
	}

	/**
	 * Backs up the currently stored icon of the route, moves the new icon into the route photo folder and stores its path.
	 */
	public static boolean storeIconOfRoute(Context context, SQLiteDatabase db, ArrayList fileMoves, Route route)
	{
		// Same steps and list order as storeIconOfArea, with the routes table and the routephotos
		// folder.
		String storedIcon = loadIconOfRoute(db, route);
		if (!storedIcon.equals(""))
		{
			if (storedIcon.equals(route.getIcon()))
				return true;
			try
			{
				File backup = File.createTempFile("MTP", ".tmp", new File(context.getFilesDir() + File.separator + "cache"));
				// A failed backup rename records the empty temp file with no original so that a
				// restore deletes it.
				if (!new File(storedIcon).renameTo(backup))
				{
					Log.e("MobileTopographerGIS","DataSourceCommon storeIconOfRoute(): Error backing up already stored icon file to a temporary file.");
					fileMoves.add(0, new FileMove("", backup.getAbsolutePath()));
					return false;
				}
				// The backup goes to the head of the list so a restore undoes it after the newer
				// moves.
				fileMoves.add(0, new FileMove(storedIcon, backup.getAbsolutePath()));
			}
			catch (IOException e)
			{
				Log.e("MobileTopographerGIS","DataSourceCommon storeIconOfRoute(): Error creating temporary file to backup already stored icon.");
				return false;
			}
		}
		File target = new File(context.getFilesDir() + File.separator + "routephotos" + File.separator
				+ ("" + route.getId()).trim() + ".jpg");
		// The target is <filesDir>/routephotos/<route id>.jpg. An empty icon moves no new file and
		// clears a previously stored path from the routes row.
		if (!route.getIcon().equals("") && !route.getIcon().equals(target.getAbsolutePath()))
		{
			File source = new File(route.getIcon());
			// The source file is moved, not copied, into routephotos.
			if (!source.renameTo(target))
			{
				Log.e("MobileTopographerGIS","DataSourceCommon storeIconOfRoute(): Error moving file: " + source.toString() + " to: " + target.toString());
				return false;
			}
			fileMoves.add(new FileMove(source.getAbsolutePath(), target.getAbsolutePath()));
			ContentValues contentValues = new ContentValues();
			contentValues.put("icon", target.getAbsolutePath());
			if (db.update("routes", contentValues, "_id="+route.getId(), null)==0)
			{
				Log.e("MobileTopographerGIS","DataSourceCommon storeIconOfRoute(): Failed to update database ICON to: " + target.toString());
				return false;
			}
			// The object's icon changes only after the routes row is updated.
			route.setIcon(target.getAbsolutePath());
		}
		else if (route.getIcon().equals("") && !storedIcon.equals(""))
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("icon", "");
			if (db.update("routes", contentValues, "_id=?", new String[]{String.valueOf(route.getId())})==0)
			{
				Log.e("MobileTopographerGIS","DataSourceCommon storeIconOfRoute(): Failed to clear database ICON.");
				return false;
			}
		}
		return true;
	}

	public static boolean isAreaInSurvey(SQLiteDatabase db, long surveyId, long areaId)
	{
		Cursor cursor;

		// True when a sur_are row links the two ids; every path closes the cursor before
		// returning.
		cursor = db.query("sur_are", null,
				"survey_id = "+surveyId+" and area_id = "+areaId, null, null, null, null);
		if (cursor.getCount()!=0)
		{
			cursor.close();
			return true;
		}
		else
		{
			cursor.close();
			return false;
		}
	}

	/**
	 * Counts the contents of a survey. The first five values include the subsurveys (entities, shapes, points, subsurveys, areas),
	 * the last five are the counts of the survey alone (entities, shapes, points, subsurveys, areas).
	 */
	public static int[] getSurveyStatistics(SQLiteDatabase db, long surveyId)
	{
		// Own counts: entities are the survey's sur_ent links, while shapes and points add up the
		// ent_sha and sha_poi links of each of those entities.
		Cursor entityLinks = db.query("sur_ent", null, "survey_id = "+surveyId, null, null, null, null);
		int entities = entityLinks.getCount();
		entityLinks.moveToFirst();
		int shapes = 0;
		int totalShapes = 0;
		int totalPoints = 0;
		int points = 0;
		while (!entityLinks.isAfterLast())
		{
			Cursor shapeLinks = db.query("ent_sha", null, "entity_id = "+entityLinks.getLong(2), null, null, null, "position");
			// totalShapes carries the running shape count after each entity; shapes takes it at
			// the end of the iteration, so both end equal to the survey's own shapes.
			totalShapes = shapes + shapeLinks.getCount();
			shapeLinks.moveToFirst();
			while (!shapeLinks.isAfterLast())
			{
				Cursor pointLinks = db.query("sha_poi", null, "shape_id = "+shapeLinks.getLong(2), null, null, null, "position");
				points += pointLinks.getCount();
				pointLinks.close();
				shapeLinks.moveToNext();
				// totalPoints tracks the running point count, so it equals points once the loops
				// finish.
				totalPoints = points;
			}
			shapeLinks.close();
			entityLinks.moveToNext();
			shapes = totalShapes;
		}
		entityLinks.close();
		Cursor areaLinks = db.query("sur_are", null, "survey_id = "+surveyId, null, null, null, null);
		int areas = areaLinks.getCount();
		areaLinks.close();
		Cursor subsurveyLinks = db.query("sur_hie", null, "survey_id = "+surveyId, null, null, null, null);
		// The survey's own subsurvey count is its direct sur_hie links.
		int subsurveys = subsurveyLinks.getCount();
		subsurveyLinks.moveToFirst();
		int totalSubsurveys = subsurveys;
		int totalEntities = entities;
		int totalAreas = areas;
		while (!subsurveyLinks.isAfterLast())
		{
			// Each direct subsurvey's totals (indexes 0 to 4) are added, so every depth counts.
			// Example: 2 entities with one 3-point shape each, plus one subsurvey holding 1
			// entity, 1 shape and 1 point, give totals 3, 3, 7, 1 and own counts 2, 2, 6, 1. The
			// recursion needs an acyclic sur_hie, and a subsurvey reachable by two paths is
			// counted twice.
			int[] subStatistics = getSurveyStatistics(db, subsurveyLinks.getLong(2));
			totalEntities += subStatistics[0];
			totalShapes += subStatistics[1];
			totalPoints += subStatistics[2];
			totalSubsurveys += subStatistics[3];
			totalAreas += subStatistics[4];
			subsurveyLinks.moveToNext();
		}
		subsurveyLinks.close();
		return new int[] {totalEntities, totalShapes, totalPoints, totalSubsurveys, totalAreas, entities, shapes, points, subsurveys, areas};
	}

	/**
	 * Backs up the currently stored icon of the survey, moves the new icon into the survey photo folder and stores its path.
	 */
	public static boolean storeIconOfSurvey(Context context, SQLiteDatabase db, ArrayList fileMoves, SurveyUnit survey)
	{
		String storedIcon = loadIconOfSurvey(db, survey);
		// Unlike the area and route versions the equality check runs first, so two empty icons
		// return true without touching the row.
		if (storedIcon.equals(survey.getIcon()))
			return true;
		if (!storedIcon.equals(""))
		{
			try
			{
				// The old icon moves to an empty temp file in filesDir/cache; the backup is
				// recorded at the head of fileMoves so a restore puts it back last.
				File backup = File.createTempFile("MTP", ".tmp", new File(context.getFilesDir() + File.separator + "cache"));
				if (!new File(storedIcon).renameTo(backup))
				{
					Log.e("MobileTopographerGIS","DataSourceCommon storeIconOfSurvey(): Error backing up already stored icon file to a temporary file.");
					return false;
				}
				fileMoves.add(0, new FileMove(storedIcon, backup.getAbsolutePath()));
			}
			catch (Exception e)
			{
				return false;
			}
		}
		// The stored icon is always filesDir/surveyphotos/<survey id>.jpg.
		File target = new File(context.getFilesDir() + File.separator + "surveyphotos" + File.separator
				+ ("" + survey.getId()).trim() + ".jpg");
		ContentValues contentValues = new ContentValues();
		if (!survey.getIcon().equals(""))
		{
			File source = new File(survey.getIcon());
			try
			{
				if (!source.renameTo(target))
				{
					Log.e("MobileTopographerGIS","DataSourceCommon storeIconOfSurvey(): Error moving file: " + source.toString() + " to: " + target.toString());
					return false;
				}
			}
			catch (Exception e)
			{
				Log.e("MobileTopographerGIS","DataSourceCommon storeIconOfSurvey(): Error moving file: " + source.toString() + " to: "
						+ target.toString() + " " + e.getMessage());
				return false;
			}
			// The move is appended at the tail, so a restore moves the new file back before it
			// restores the backup.
			fileMoves.add(new FileMove(source.getAbsolutePath(), target.getAbsolutePath()));
			contentValues.put("icon", target.getAbsolutePath());
		}
		else
			contentValues.put("icon", "");
		// The row is updated in both cases, and a missing survey row returns false after the files
		// were already moved.
		if (db.update("surveys", contentValues, "_id="+survey.getId(), null)==0)
		{
			Log.e("MobileTopographerGIS","DataSourceCommon storeIconOfSurvey(): Failed to update database ICON to: " + contentValues.get("icon"));
			return false;
		}
		// The object's icon is set from the written value, either the target path or "".
		survey.setIcon((String) contentValues.get("icon"));
		return true;
	}

	public static void deleteOrphanConLin(SQLiteDatabase db)
	{
		// Removes linepoint links of contours that no longer exist; run it after
		// deleteOrphanContours and before deleteOrphanLinepoints.
		db.execSQL("delete from con_lin where con_lin.cont_id not in (select _id from contours)");
	}

	public static ArrayList loadUnassignedAreas(SQLiteDatabase db, boolean attachContents)
	{
		ArrayList areas = new ArrayList();
		// Areas that no survey links to; each gets style values -1 and visibility true, and
		// contents only when attachContents is set.
		Cursor cursor = db.rawQuery("select * from areas where areas._id not in (select area_id from sur_are)", null);
		if (cursor!=null)
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				areas.add(new SurveyPlan(new ArItem(cursor.getLong(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getInt(4),cursor.getInt(5)),
										attachContents?loadMeaspointsOfArea(db,cursor.getLong(0)):null, attachContents?loadRefpointsOfArea(db,cursor.getLong(0)):null,
										attachContents?loadFacesOfArea(db,cursor.getLong(0)):null, attachContents?loadContoursOfArea(db,cursor.getLong(0),true,true):null, -1, -1, -1, true));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return areas;
	}

	/**
	 * Backs up the currently stored picture of the point, moves the new picture into the point photo folder and stores its path.
	 */
	public static boolean storePictureOfPoint(Context context, SQLiteDatabase db, ArrayList fileMoves, Point2 point)
	{
		String storedPicture = loadPictureOfPoint(db, point);
		// Same rules as storeIconOfSurvey, with the points table, the picture column and the
		// pointphotos folder.
		if (storedPicture.equals(point.getPicture()))
			return true;
		if (!storedPicture.equals(""))
		{
			try
			{
				File backup = File.createTempFile("MTP", ".tmp", new File(context.getFilesDir() + File.separator + "cache"));
				if (!new File(storedPicture).renameTo(backup))
				{
					Log.e("MobileTopographerGIS","DataSourceCommon storePictureOfPoint(): Error backing up already stored icon file to a temporary file.");
					return false;
				}
				// The old picture's backup goes to the head of fileMoves so a restore puts it back
				// after undoing the new move.
				fileMoves.add(0, new FileMove(storedPicture, backup.getAbsolutePath()));
			}
			catch (Exception e)
			{
				return false;
			}
		}
		// The stored picture is always filesDir/pointphotos/<point id>.jpg, so the point must
		// already have its row id.
		File target = new File(context.getFilesDir() + File.separator + "pointphotos" + File.separator
				+ ("" + point.getId()).trim() + ".jpg");
		ContentValues contentValues = new ContentValues();
		if (!point.getPicture().equals(""))
		{
			File source = new File(point.getPicture());
			try
			{
				if (!source.renameTo(target))
				{
					Log.e("MobileTopographerGIS","DataSourceCommon storePictureOfPoint(): Error moving file: " + source.toString() + " to: " + target.toString());
					return false;
				}
			}
			catch (Exception e)
			{
				Log.e("MobileTopographerGIS","DataSourceCommon storePictureOfPoint(): Error moving file: " + source.toString() + " to: "
						+ target.toString() + " " + e.getMessage());
				return false;
			}
			// The new move goes to the tail so a restore reverses it first.
			fileMoves.add(new FileMove(source.getAbsolutePath(), target.getAbsolutePath()));
			contentValues.put("picture", target.getAbsolutePath());
		}
		else
			contentValues.put("picture", "");
		// The points row is updated for a new path and for clearing alike; a missing row returns
		// false after the file moves.
		if (db.update("points", contentValues, "_id="+point.getId(), null)==0)
		{
			Log.e("MobileTopographerGIS","DataSourceCommon storePictureOfPoint(): Failed to update database PICTURE to: "
					+ contentValues.get("picture"));
			return false;
		}
		// The object's picture is set from the value just written, keeping object and row in step.
		point.setPicture((String) contentValues.get("picture"));
		return true;
	}

	public static boolean checkEntityShapeCompatibility(Entity entity, Shape shape)
	{
		if (entity.getType()==0)
			{Log.e("MobileTopographerGIS","DataSourceCommon.checkEntityShapeCompatibility(): Entity is of type UNKNOWN!"); return false;}
		// Shape types 1, 3 and 4 have entity rules and type 0 is refused; any other shape type
		// passes with any entity type other than 0.
		switch (shape.getType())
		{
		case 0:
			Log.e("MobileTopographerGIS","DataSourceCommon.checkEntityShapeCompatibility(): Shape is is of type UNKNOWN!");
			return false;
		case 1:
			// A shape of type 1 fits entity types 1 and 2.
			if (entity.getType()!=1 && entity.getType()!=2)
			{
				Log.e("MobileTopographerGIS","DataSourceCommon.checkEntityShapeCompatibility(): Shape of type POINTSHAPE is only compatible with entities of types INDIPOINT or MULTIPOINT.");
				return false;
			}
			break;
		case 3:
			if (entity.getType()!=3)
			{
				Log.e("MobileTopographerGIS","DataSourceCommon.checkEntityShapeCompatibility(): Shape of type POLYLINESHAPE is only compatible with entities of type POLYLINE.");
				return false;
			}
			break;
		case 4:
			if (entity.getType()!=4)
			{
				Log.e("MobileTopographerGIS","DataSourceCommon.checkEntityShapeCompatibility(): Shape of type RINGSHAPE is only compatible with entities of type POLYGON.");
				return false;
			}
			break;
		}
		return true;
	}

	public static void deleteOrphanContours(SQLiteDatabase db)
	{
		// Removes contours that no are_con row refers to; deleteAreaCalculatedValues calls it
		// after dropping the area's are_con links.
		db.execSQL("delete from contours where contours._id not in (select cont_id from are_con)");
	}

	public static Cursor queryUnassignedPoints(SQLiteDatabase dataSource)
	{
		// Returns points that no shape links to as an open cursor; the caller must close it.
		return dataSource.rawQuery("select * from points where points._id not in (select point_id from sha_poi)",null);
	}

	/**
	 * Checks recursively whether subsurveyId is a subsurvey, at any depth, of surveyId.
	 */
	public static boolean isSubsurvey(SQLiteDatabase db, long surveyId, long subsurveyId)
	{
		// A direct link answers at once without scanning children.
		Cursor linkCursor = db.query("sur_hie", null, "survey_id = "+surveyId+" and subsurvey_id = "+subsurveyId,
							  null, null, null, null);
		if (linkCursor.getCount()!=0)
		{
			linkCursor.close();
			return true;
		}
		linkCursor.close();
		// Otherwise each direct child is searched the same way, depth first; the recursion ends
		// because the hierarchy is kept acyclic by addSubsurveyPreCheck.
		Cursor childCursor = db.query("sur_hie", null, "survey_id = "+surveyId, null, null, null, null);
		childCursor.moveToFirst();
		while (!childCursor.isAfterLast())
		{
			if (isSubsurvey(db, childCursor.getLong(2), subsurveyId))
			{
				childCursor.close();
				return true;
			}
			childCursor.moveToNext();
		}
		childCursor.close();
		return false;
	}

	public static boolean copyContourWithContentsFromAreaToArea(SQLiteDatabase db, Contour2 source, ArItem sourceArea, ArItem targetArea)
	{
		Contour2 copy = new Contour2(source);
		loadContourLinepointLinks(db, new ArrayList(), copy.getContour());
		// createContourPreCheck only refuses a null contour.
		if (!createContourPreCheck(db, new AreaContourLink(-1L, targetArea, copy.getContour())))
		{
			Log.e("MobileTopographerGIS","DataSourceCommon.copyContourWithContentsFromAreaToArea(): Error in createContourPreCheck() of contour: "
					+ source.getContour().getId());
			return false;
		}
		// The contour's new row id overwrites the copy's id, so the link and the linepoints below
		// refer to the new contour.
		copy.getContour().setId(insertContourRecord(db, copy.getContour()));
		if (copy.getContour().getId() == -1L)
		{
			Log.e("MobileTopographerGIS","DataSourceCommon.copyContourWithContentsFromAreaToArea(): Error in createNewContourRecord() of contour: "
					+ source.getContour().getId());
			return false;
		}
		// The are_con link is written before the linepoints so the new contour is already part of
		// the target area.
		if (insertAreaContourLink(db, new AreaContourLink(-1L, targetArea, copy.getContour())) == -1L)
		{
			Log.e("MobileTopographerGIS","DataSourceCommon.copyContourWithContentsFromAreaToArea(): Error in createNewContourRecord() of area: "
					+ sourceArea.getId());
			return false;
		}
		// Linepoints are read from the source contour id and inserted, with their positions, under
		// the new contour.
		return copyLinepointsFromContourToContour(db, source.getContour(), copy.getContour());
	}

	public static void deleteOrphanEntities(SQLiteDatabase db)
	{
		// Removes entities no survey links to; deleteOrphanEntShapes and deleteOrphanShapes can
		// then clear what hung under them.
		db.execSQL("delete from entities where entities._id not in (select entity_id from sur_ent)");
	}

	public static long getLegIdOfLmeasPoint(SQLiteDatabase db, long measId)
	{
		// Returns the leg of the first leg_meas row for the measurement, or -1 when it is not
		// linked to any leg.
		Cursor cursor = db.query("leg_meas", new String[] {"leg_id"}, "meas_id = "+measId, null, null, null, null);
		cursor.moveToFirst();
		long legId = !cursor.isAfterLast() ? cursor.getLong(0) : -1L;
		cursor.close();
		return legId;
	}

	public static boolean copyContoursFromAreaToArea(SQLiteDatabase db, ArItem sourceArea, ArItem targetArea)
	{
		// Contours are loaded with their linepoints and copied one by one; the first failure stops
		// the loop with earlier copies kept.
		for (Contour2 contour : (ArrayList<Contour2>) loadContoursOfArea(db, sourceArea.getId(), true, true))
		{
			if (!copyContourWithContentsFromAreaToArea(db, contour, sourceArea, targetArea))
				return false;
		}
		return true;
	}

	public static void deleteOrphanEntShapes(SQLiteDatabase db)
	{
		// Removes shape links of entities that no longer exist; run it after deleteOrphanEntities
		// and before deleteOrphanShapes.
		db.execSQL("delete from ent_sha where ent_sha.entity_id not in (select _id from entities)");
	}

	public static ArrayList loadSurveysOfArea(SQLiteDatabase db, long areaId)
	{
		// Only survey_id is fetched; each id is turned into a SurveyUnit, which is null for a
		// dangling link.
		Cursor linksCursor = db.query("sur_are", new String[] {"survey_id"}, "area_id = "+areaId, null, null, null, null);
		linksCursor.moveToFirst();
		ArrayList surveys = new ArrayList();
		while (!linksCursor.isAfterLast())
		{
			surveys.add(loadSurveyById(db,linksCursor.getLong(0)));
			linksCursor.moveToNext();
		}
		linksCursor.close();
		return surveys;
	}

	/**
	 * Checks recursively whether surveyId is a subsurvey, at any depth, of possibleAncestorId.
	 */
	public static boolean isAncestorSurvey(SQLiteDatabase db, long surveyId, long possibleAncestorId)
	{
		ArrayList scanStack = new ArrayList();
		// Scans the direct children of the possible ancestor; a direct match returns at once.
		Cursor childIndex = db.query("sur_hie", null, "survey_id = "+possibleAncestorId, null, null, null, null);
		childIndex.moveToFirst();
		while (childIndex.isAfterLast()==false)
		{
			if (childIndex.getLong(2)==surveyId)
			{
				childIndex.close();
				return true;
			}
			// Child ids are collected and the cursor closed before recursing, so each level holds
			// no open cursor while deeper levels run.
			scanStack.add(childIndex.getLong(2));
			childIndex.moveToNext();
		}
		childIndex.close();
		for (Long childId : (ArrayList<Long>) scanStack)
		{
			// Depth-first search below each child; it ends because cycles are refused when
			// subsurveys are linked.
			if (isAncestorSurvey(db, surveyId, childId))
				return true;
		}
		return false;
	}

	public static boolean copyEntitiesFromSurveyToSurvey(Context context, SQLiteDatabase db, SurveyUnit sourceSurvey, SurveyUnit targetSurvey, ArrayList fileMoves)
	{
		// Unlike copySurveyEntityLinks, this makes new entity, shape and point rows for the target
		// survey, with their pictures moved and recorded in fileMoves.
		for (SurveyEntity entity : (ArrayList<SurveyEntity>) loadEntitiesOfSurveyDetailed(db, sourceSurvey.getId()))
		{
			if (!copyEntityToSurvey(context, db, entity, sourceSurvey, targetSurvey, fileMoves))
				return false;
		}
		return true;
	}

	public static void deleteOrphanFaces(SQLiteDatabase db)
	{
		// Removes faces that no are_fac row refers to; run it after the area's face links are
		// deleted.
		db.execSQL("delete from faces where faces._id not in (select face_id from are_fac)");
	}

	public static ArrayList loadSurveysOfEntity(SQLiteDatabase db, long entityId)
	{
		// Surveys linking the entity, one entry per sur_ent row; a dangling survey id adds null.
		Cursor linksCursor = db.query("sur_ent", new String[] {"survey_id"}, "entity_id = "+entityId, null, null, null, null);
		linksCursor.moveToFirst();
		ArrayList surveys = new ArrayList();
		while (!linksCursor.isAfterLast())
		{
			surveys.add(loadSurveyById(db,linksCursor.getLong(0)));
			linksCursor.moveToNext();
		}
		linksCursor.close();
		return surveys;
	}

	public static void deletePointById(SQLiteDatabase db, long id)
	{
		// Deletes only the points row; sha_poi links and any stored picture file are left in
		// place.
		db.delete("points", "_id = "+id, null);
	}

	public static void deleteRouteById(SQLiteDatabase db, long id)
	{
		// Deletes only the routes row; rou_leg links and legs are handled by deleteRouteLegs and
		// the orphan sweeps.
		db.delete("routes", "_id = "+id, null);
	}

	public static void deleteSurveyById(SQLiteDatabase db, long id)
	{
		// Deletes only the surveys row; the delete*Of methods below remove its links.
		db.delete("surveys", "_id = "+id, null);
	}

	public static boolean updateSurveyModifiedOf(SQLiteDatabase db, SurveyUnit survey, long mstime)
	{
		return updateSurveyModified(db, survey.getId(), mstime);
	}

	public static boolean removeAreaFromSurvey(SQLiteDatabase db, SurveyUnit survey, ArItem ref)
	{
		// Unlinks the area from the survey; true when a link was removed. The areas row stays and
		// can still be linked elsewhere.
		return db.delete("sur_are", "survey_id = "+survey.getId()+" and area_id = "+ref.getId(), null)!=0;
	}

	public static void deleteSurveyAreasOfArea(SQLiteDatabase db, long areaId)
	{
		// Detaches the area from every survey it belongs to.
		db.delete("sur_are", "area_id = "+areaId, null);
	}

	public static void deleteSurveyAreasOfSurvey(SQLiteDatabase db, long surveyId)
	{
		// Removes every area link of the survey without deleting the areas.
		db.delete("sur_are", "survey_id = "+surveyId, null);
	}

	public static ArrayList loadAreasOfSurveyDetailed(SQLiteDatabase db, long surveyId, boolean attachContents)
	{
		// Always loads the areas as visible.
		return loadAreasOfSurvey(db, surveyId, true, attachContents);
	}

	public static void deleteSurveyEntitiesOfSurvey(SQLiteDatabase db, long surveyId)
	{
		// Removes every entity link of the survey; deleteOrphanEntities can then delete entities
		// no other survey holds.
		db.delete("sur_ent", "survey_id = "+surveyId, null);
	}

	public static boolean removeEntityFromSurvey(SQLiteDatabase db, SurveyUnit survey, Entity ref)
	{
		// Unlinks one entity from one survey; true when a link was removed.
		return db.delete("sur_ent", "survey_id = "+survey.getId()+" and entity_id = "+ref.getId(), null)!=0;
	}

	public static ArrayList loadEntitiesOfSurveyDetailed(SQLiteDatabase db, long surveyId)
	{
		// Always loads the entities as visible.
		return loadEntitiesOfSurvey(db, surveyId, true);
	}

	public static boolean removeLegMeasLink(SQLiteDatabase db, Leg leg, Reading meas)
	{
		// Unlinks a measurement from a leg; the lmeaspoints row stays until deleted or swept.
		return db.delete("leg_meas", "leg_id = "+leg.getId()+" and meas_id = "+meas.getId(), null)!=0;
	}

	public static boolean removeMeasFromArea(SQLiteDatabase db, ArItem area, Reading meas)
	{
		// Unlinks a measpoint from an area; deleteOrphanMeasPoints can then remove the row if no
		// other area links it.
		return db.delete("are_meas", "area_id = "+area.getId()+" and meas_id = "+meas.getId(), null)!=0;
	}

	public static boolean removePointFromShape(SQLiteDatabase db, Shape shape, Point2 point)
	{
		// Removes the link only; positions of later points are not closed up here, which
		// shiftPositionsIntoShape with a negative increment can do.
		return db.delete("sha_poi", "shape_id = "+shape.getId()+" and point_id = "+point.getId(), null)!=0;
	}

	public static boolean removeShapeFromEntity(SQLiteDatabase db, Entity entity, Shape shape)
	{
		// Removes the link only; later shape positions are left unchanged.
		return db.delete("ent_sha", "entity_id = "+entity.getId()+" and shape_id = "+shape.getId(), null)!=0;
	}

	public static boolean removeSubsurvey(SQLiteDatabase db, SurveyUnit parent, SurveyUnit child)
	{
		// Removes the direct parent-to-child link; true when one existed.
		return db.delete("sur_hie", "survey_id = "+parent.getId()+" and subsurvey_id = "+child.getId(), null)!=0;
	}

	public static void deleteSubsurveyLinksOf(SQLiteDatabase db, long surveyId)
	{
		// Detaches the survey from every parent that lists it as a subsurvey.
		db.delete("sur_hie", "subsurvey_id = "+surveyId, null);
	}

	public static void deleteSurveyHierarchyOf(SQLiteDatabase db, long surveyId)
	{
		// Removes every link in which the survey is the parent, leaving its former subsurveys in
		// place.
		db.delete("sur_hie", "survey_id = "+surveyId, null);
	}

	public static void deleteAreaById(SQLiteDatabase db, long id)
	{
		// Deletes only the areas row; sur_are and area content links are removed by their own
		// methods.
		db.delete("areas", "_id = "+id, null);
	}

	public static void deleteLegById(SQLiteDatabase db, long id)
	{
		// Deletes only the legs row; its rou_leg, leg_meas and leg_ref links remain until removed.
		db.delete("legs", "_id = "+id, null);
	}

	public static boolean deleteLmeasPointById(SQLiteDatabase db, long id)
	{
		// True when a leg measurement row was deleted; its leg_meas link is not touched.
		return db.delete("lmeaspoints", "_id = "+id, null)!=0;
	}

	public static boolean deleteMeasPointById(SQLiteDatabase db, long id)
	{
		// True when a measpoint row was deleted; its are_meas link is not touched.
		return db.delete("measpoints", "_id = "+id, null)!=0;
	}

	public static boolean isAreaInSurveyOf(SQLiteDatabase db, SurveyUnit survey, ArItem area)
	{
		// Checks only the direct sur_are link between the two ids.
		return isAreaInSurvey(db, survey.getId(), area.getId());
	}

	public static boolean isSubsurveyOf(SQLiteDatabase db, SurveyUnit survey, SurveyUnit subsurvey)
	{
		// Searches the whole hierarchy below the survey, not just direct links.
		return isSubsurvey(db, survey.getId(), subsurvey.getId());
	}

	/**
	 * True if the parent survey already is a subsurvey, at any depth, of the child, so that linking them would create a cycle.
	 */
	public static boolean wouldCreateCycle(SQLiteDatabase db, SurveyUnit parent, SurveyUnit child)
	{
		// Argument order matters: this asks whether the parent already lies below the child.
		// Example: with links A to B and B to C, linking C as parent of A checks whether C lies
		// below A, which it does through B, so the link is refused.
		return isAncestorSurvey(db, parent.getId(), child.getId());
	}
}
