/*
 * Builds the SQLite schema for gis.db at version 1 and rebuilds it on upgrade. onCreate makes data
 * tables (surveys, entities, shapes, points, areas with their point, face and contour tables,
 * routes and legs) and join tables that pair two ids, often with a position column that fixes
 * order. SQLiteOpenHelper calls onCreate when the file has no schema yet and onUpgrade when a
 * higher version is requested than the one stored. onUpgrade ignores both version numbers, so
 * every upgrade discards all stored rows.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Schema of gis.db; an upgrade drops every table and creates them again
public class GisDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The null factory selects the default cursor factory.
     */
    public GisDatabaseHelper(Context context) {
        // Raising this version number from 1 makes SQLiteOpenHelper run onUpgrade on existing
        // files, which wipes their data.
        super(context, "gis.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase con) {
        // Each row links a parent survey id to a subsurvey id, forming the survey tree.
        con.execSQL("create table sur_hie(_id integer primary key, survey_id integer, subsurvey_id integer);");
        con.execSQL("create index surhier_su on sur_hie(survey_id);");
        con.execSQL("create index surhier_ss on sur_hie(subsurvey_id);");
        // The unique pair index makes inserting the same parent and subsurvey link twice fail with
        // a constraint error.
        con.execSQL("create unique index surhier_pasu on sur_hie(survey_id, subsurvey_id);");
        con.execSQL("create table surveys(_id integer primary key, label text, icon text, created integer, modified integer, notes text);");
        // The marker and colour columns sit on the link row, so one entity can be styled
        // differently in each survey that lists it.
        con.execSQL("create table sur_ent(_id integer primary key, survey_id integer, entity_id integer, marker integer, markercolor integer, linecolor integer, fillcolor integer);");
        con.execSQL("create index surent_su on sur_ent(survey_id);");
        con.execSQL("create index surent_en on sur_ent(entity_id);");
        con.execSQL("create table entities(_id integer primary key, type integer, label text, notes text);");
        // Because _id is already unique on its own, this index can never reject a row; it orders
        // entities by type.
        con.execSQL("create unique index surent_ty_id on entities(type, _id);");
        // Links entities to shapes; position orders an entity's shapes.
        con.execSQL("create table ent_sha(_id integer primary key, entity_id integer, shape_id integer, position integer, container integer);");
        // Each entity holds at most one shape per position, so swapping positions 0 and 1 row by
        // row collides unless one row first moves to a free position.
        con.execSQL("create unique index entsha_en_ps on ent_sha(entity_id, position);");
        con.execSQL("create index entsha_en on ent_sha(entity_id);");
        con.execSQL("create index entsha_sh on ent_sha(shape_id);");
        con.execSQL("create table shapes(_id integer primary key, type integer, label text, notes text);");
        con.execSQL("create unique index shapes_ty_id on shapes(type, _id);");
        // Orders points within a shape; the unique index below keeps one point per shape and
        // position.
        con.execSQL("create table sha_poi(_id integer primary key, shape_id integer, point_id integer, position integer);");
        con.execSQL("create unique index shapoi_sh_ps on sha_poi(shape_id, position);");
        con.execSQL("create index shapoi_sh on sha_poi(shape_id);");
        con.execSQL("create index shapoi_po on sha_poi(point_id);");
        // Point rows carry coordinates, accuracy and dilution values, measurement counts, a
        // timestamp, a picture text and notes.
        con.execSQL("create table points(_id integer primary key, label text, phi real, lambda real, altitude real, height real, haccuracy real, vaccuracy real, hdop real, vdop real, timestamp integer, hmeasurements integer, vmeasurements integer, picture text, notes text);");
        // Same link shape as sur_ent, without a fill colour.
        con.execSQL("create table sur_are(_id integer primary key, survey_id integer, area_id integer, marker integer, markercolor integer, linecolor integer);");
        con.execSQL("create index surare_su on sur_are(survey_id);");
        con.execSQL("create index surare_ar on sur_are(area_id);");
        con.execSQL("create table areas(_id integer primary key, label text, notes text, icon text, prefmon integer, prefstep integer);");
        // This join table and the are_ref, are_fac and are_con tables below have no position
        // column, so stored order is whatever a query returns unless it sorts.
        con.execSQL("create table are_meas(_id integer primary key, area_id integer, meas_id integer);");
        con.execSQL("create index aremeas_ar on are_meas(area_id);");
        con.execSQL("create index aremeas_me on are_meas(meas_id);");
        // measpoints repeats the point measurement columns without label, counts, picture or
        // notes.
        con.execSQL("create table measpoints(_id integer primary key, phi real, lambda real, altitude real, height real, haccuracy real, vaccuracy real, hdop real, vdop real, timestamp integer);");
        con.execSQL("create table are_ref(_id integer primary key, area_id integer, ref_id integer);");
        con.execSQL("create index areref_ar on are_ref(area_id);");
        con.execSQL("create index areref_re on are_ref(ref_id);");
        // refpoints is the only point table here without a timestamp.
        con.execSQL("create table refpoints(_id integer primary key, phi real, lambda real, altitude real, height real, haccuracy real, vaccuracy real, hdop real, vdop real);");
        con.execSQL("create table are_fac(_id integer primary key, area_id integer, face_id integer);");
        con.execSQL("create index arefac_ar on are_fac(area_id);");
        con.execSQL("create index arefac_fa on are_fac(face_id);");
        // Each face row stores three corners, each as a lat, lon and z triple.
        con.execSQL("create table faces(_id integer primary key, lat1 real, lon1 real, z1 real, lat2 real, lon2 real, z2 real, lat3 real, lon3 real, z3 real);");
        con.execSQL("create table are_con(_id integer primary key, area_id integer, cont_id integer);");
        con.execSQL("create index arecon_ar on are_con(area_id);");
        con.execSQL("create index arecon_co on are_con(cont_id);");
        con.execSQL("create table contours(_id integer primary key, z real);");
        // Orders planar x,y line points within a contour; unique (cont_id, position) allows one
        // point per slot.
        con.execSQL("create table con_lin(_id integer primary key, cont_id integer, linepoint_id integer, position integer);");
        con.execSQL("create index conlin_co on con_lin(cont_id);");
        con.execSQL("create index conlin_li on con_lin(linepoint_id);");
        con.execSQL("create unique index conlin_co_po on con_lin(cont_id, position);");
        con.execSQL("create table linepoints(_id integer primary key, x real, y real);");
        // Unlike surveys, routes keep their marker and colours on the route row itself.
        con.execSQL("create table routes(_id integer primary key, label text, icon text, created integer, modified integer, notes text, marker integer, markercolor integer, linecolor integer);");
        // Orders legs within a route with the same one-per-position rule.
        con.execSQL("create table rou_leg(_id integer primary key, rou_id integer, leg_id integer, position integer);");
        con.execSQL("create index rouleg_ro on rou_leg(rou_id);");
        con.execSQL("create index rouleg_le on rou_leg(leg_id);");
        con.execSQL("create unique index rouleg_ro_po on rou_leg(rou_id, position);");
        con.execSQL("create table legs(_id integer primary key, label text, notes text);");
        con.execSQL("create table leg_meas(_id integer primary key, leg_id integer, meas_id integer);");
        con.execSQL("create index legmeas_le on leg_meas(leg_id);");
        con.execSQL("create index legmeas_me on leg_meas(meas_id);");
        con.execSQL("create table lmeaspoints(_id integer primary key, phi real, lambda real, altitude real, height real, haccuracy real, vaccuracy real, hdop real, vdop real, timestamp integer);");
        // Legs own measurement and reference points through leg_meas and leg_ref; lrefpoints,
        // unlike refpoints, keeps a timestamp.
        con.execSQL("create table leg_ref(_id integer primary key, leg_id integer, ref_id integer);");
        con.execSQL("create index legref_le on leg_ref(leg_id);");
        con.execSQL("create index legref_re on leg_ref(ref_id);");
        con.execSQL("create table lrefpoints(_id integer primary key, phi real, lambda real, altitude real, height real, haccuracy real, vaccuracy real, hdop real, vdop real, timestamp integer);");
    }

    /**
     * No foreign keys are declared, so drop order does not matter, and dropping a table also drops
     * its indexes, letting onCreate reuse the index names.
     */
    @Override
    public void onUpgrade(SQLiteDatabase con, int ver1, int ver2) {
        // IF EXISTS lets the upgrade proceed when a table was never created.
        con.execSQL("DROP TABLE IF EXISTS sur_hie");
        con.execSQL("DROP TABLE IF EXISTS surveys");
        con.execSQL("DROP TABLE IF EXISTS sur_ent");
        con.execSQL("DROP TABLE IF EXISTS entities");
        con.execSQL("DROP TABLE IF EXISTS ent_sha");
        con.execSQL("DROP TABLE IF EXISTS shapes");
        con.execSQL("DROP TABLE IF EXISTS sha_poi");
        con.execSQL("DROP TABLE IF EXISTS points");
        con.execSQL("DROP TABLE IF EXISTS sur_are");
        con.execSQL("DROP TABLE IF EXISTS areas");
        con.execSQL("DROP TABLE IF EXISTS are_meas");
        con.execSQL("DROP TABLE IF EXISTS measpoints");
        con.execSQL("DROP TABLE IF EXISTS are_ref");
        con.execSQL("DROP TABLE IF EXISTS refpoints");
        con.execSQL("DROP TABLE IF EXISTS are_fac");
        con.execSQL("DROP TABLE IF EXISTS faces");
        con.execSQL("DROP TABLE IF EXISTS are_con");
        con.execSQL("DROP TABLE IF EXISTS contours");
        con.execSQL("DROP TABLE IF EXISTS con_lin");
        con.execSQL("DROP TABLE IF EXISTS linepoints");
        con.execSQL("DROP TABLE IF EXISTS routes");
        con.execSQL("DROP TABLE IF EXISTS rou_leg");
        con.execSQL("DROP TABLE IF EXISTS legs");
        con.execSQL("DROP TABLE IF EXISTS leg_meas");
        con.execSQL("DROP TABLE IF EXISTS lmeaspoints");
        con.execSQL("DROP TABLE IF EXISTS leg_ref");
        con.execSQL("DROP TABLE IF EXISTS lrefpoints");
        // A table created in onCreate must also appear in the drop list above, or its create
        // statement fails here because the table still exists.
        onCreate(con);
    }
}
