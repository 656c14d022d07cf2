/*
 * Stores a medical rep's doctors, products, managers and visits in a local SQLite database and
 * answers the queries the app runs on them. Doctors are split by kind: kind 0 feeds the PM lists,
 * coverage report and class visit quotas, and kind 1 feeds the AM lists. The nearby-doctor queries
 * combine a squared latitude/longitude threshold from calcDist with a check that CoverageDate is
 * not today's date. UpdateLastVisit writes today's date in the same pattern, so a covered doctor
 * drops out of those lists until the day changes. UpdateDoctorVisitCount and deleteLastVisit raise
 * and lower vCount, which drives the quotas in the PM filter, getCoverage and getCoveragePer.
 */
package com.dornetia.repdoctorvisits2.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dornetia.repdoctorvisits2.Class.DataTable;
import com.dornetia.repdoctorvisits2.Class.Global_Variables;

import java.util.Date;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class VisitDB extends SQLiteOpenHelper {

    public static final String dbName = "miniScfDB";
    static final int dbVersion = 1;


    /**
     * Column names of the Doctor table in the order onCreate declares them.
     */
    public static final String[] DoctorHeader = {"code","name","spCode","spName","line","class","area","vCount","lat","lng","CoverageDate","lastVisitDate", "kind"};
    /**
     * AllProd columns; its length of 3 is also the stride InsertMedicineByLineOnly uses to walk
     * its flat input array.
     */
    public static final String[] allProdHeader = {"code", "des", "line"};
    public static final String[] ManagerHeader = { "code",   "name",   "kind",    "kindDes" };
    /**
     * Visit columns; InsertVisit reads them by index (1 to 16) and skips index 0, because id is
     * assigned by AUTOINCREMENT.
     */
    public static final String[] VisitHeader = {"id", "doctorCode", "repCode",  "area",  "line",  "prod1",  "prod2",  "prod3",  "prod4",  "lat",  "lng",  "dte",  "hr",  "min",  "kind",  "emp",  "VisitFeedback"};

    /**
     * Copied once when the class is initialised, so later changes to
     * Global_Variables.CoverageRange are not seen unless this field is reassigned.
     */
    public static int DoctorDistance = Global_Variables.CoverageRange;

    public VisitDB(Context context){
        super(context,dbName,null,dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Doctor.lat and lng are TEXT but are used in arithmetic by the distance filters; SQLite
        // converts numeric text when it computes, so they must hold plain decimal numbers.
        String createTable =
        "CREATE TABLE Doctor ("
        + "code      TEXT PRIMARY KEY , "
        + "name      TEXT, "
        + "spCode    TEXT, "
        + "spName    TEXT , "
        + "line      TEXT, "
        + "class     TEXT,  "
        + "area      TEXT,  "
        + "vCount    INTEGER, "
        + "lat       TEXT,  "
        + "lng       TEXT ,"
        + "CoverageDate TEXT ,"
        + "lastVisitDate TEXT ,"
        + "kind INTEGER  "
        + ")";
        sqLiteDatabase.execSQL(createTable);

        // AllProd has no key, so repeated inserts add duplicate rows; the product queries use
        // DISTINCT to hide them.
        createTable =
        "CREATE TABLE AllProd ("
        + "code \tTEXT , "
        + "des \t\tTEXT, "
        + "line\t\tTEXT "
        + ")";
        sqLiteDatabase.execSQL(createTable);

        createTable =
        "CREATE TABLE Visit ("
        + "id \t\t\tINTEGER  PRIMARY KEY AUTOINCREMENT, "
        + "doctorCode \tTEXT, "
        + "repCode \t\tTEXT  , "
        + "area \t\tTEXT, "
        + "line\t \t\tTEXT  , "
        + "prod1 \t\tTEXT  , "
        + "prod2 \t\tTEXT , "
        + "prod3 \t\tTEXT, "
        + "prod4\t \tTEXT, "
        + "lat \t\t\tFloat, "
        + "lng \t\t\tFloat, "
        + "dte \t\t\tTEXT  , "
        + "hr \t\t\tTEXT  , "
        + "min\t \t\tTEXT   ,"
        + "kind\t \t\tTEXT   ,"
        + "emp\t \t\tTEXT   ,"
        + "VisitFeedback\t \t\tTEXT   "
        + ")";
        sqLiteDatabase.execSQL(createTable);

        createTable =
        "CREATE TABLE Manager ("
        + "code \t\tTEXT , "
        + "name \t\tTEXT, "
        + "kind\t\t    TEXT, "
        + "kindDes\t\tTEXT "
        + ")";
        sqLiteDatabase.execSQL(createTable);


    }

    /**
     * Any version change drops all four tables and rebuilds them empty, so local doctors,
     * products, managers and visits are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Doctor");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS AllProd");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Visit");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Manager");

        onCreate(sqLiteDatabase);
    }

    /**
     * Same drop-and-recreate as onUpgrade but can be called on demand; every stored row in all
     * four tables is erased.
     */
    public void Upgrade(){

    SQLiteDatabase db = getWritableDatabase();
    db.execSQL("DROP TABLE IF EXISTS Doctor");
    db.execSQL("DROP TABLE IF EXISTS AllProd");
    db.execSQL("DROP TABLE IF EXISTS Visit");
    db.execSQL("DROP TABLE IF EXISTS Manager");

    onCreate(db);
    }

    /**
     * Inserts into any table by name; any exception is swallowed, and the database is closed only
     * when no exception is thrown.
     */
    public void InsertRow(String tableName, ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.insert(tableName, null, values);
            db.close();
        }catch (Exception e){}
    }

    /**
     * Counts kind 0 doctors that are within range, still under their class visit quota and not
     * covered today. It runs the same filter as getDoctorsPM.
     */
    public int getDoctorsCountPM(String Lat, String Lon ){

        Date currentTimeStamp = new Date ();
        String currentDate ;
        try{
            // Day and month without leading zeros; UpdateLastVisit writes CoverageDate with this
            // pattern, so the inequality below only matches when the formats agree.
            currentDate = android.text.format.DateFormat.format("d/M/yyyy", currentTimeStamp).toString();
        }catch (Exception e2){
            currentDate = android.text.format.DateFormat.format("dd/MM/yyyy", currentTimeStamp).toString();

        }


        SQLiteDatabase db = this.getReadableDatabase();
        // Quotas per class: A++ needs 4 visits, A+ 3, A 2, B 1. A doctor of another class never
        // passes, nor does one whose vCount has reached its quota.
        String sql =
        "Select * from Doctor " +
        "where  ( (" + Lat + "  -  lat) * (" + Lat + "  -  lat)) + ( (" + Lon + " - lng) * (" + Lon + " - lng) )  <  " + calcDist(DoctorDistance) + " " +
        "and (  ( class = 'A++' and vCount < 4 )  or  ( class = 'A+' and vCount < 3 )  or  ( class = 'A' and vCount < 2 )  or  ( class = 'B' and vCount < 1 )  )  " +
        "and CoverageDate != '" + currentDate + "' and kind  = 0";

        Cursor set = null;
        try{
            set = db.rawQuery(sql, null);
        }catch (Exception e){
            e.printStackTrace();
        }
        // A failed query counts no doctors.
        int rt = set == null ? 0 : set.getCount();

        if (set != null) set.close();
        return rt;
    }
    /**
     * Returns the great-circle distance in metres from the given position to the doctor's stored
     * coordinates.
     */
    public float getDoctorDistance (String myLat ,String myLon ,String doctorCode){
        SQLiteDatabase db = this.getReadableDatabase();
        String sql =
                "Select lat , lng from Doctor " +
                        "where code  = ?";

        double distance = 0;

        try{
            Cursor set = db.rawQuery(sql, new String[]{doctorCode});
            DataTable dtSet = new DataTable(set);

            double lat1 = Double.parseDouble(myLat);
            // Reads the first row only; doctor code is the table's primary key, so at most one row
            // matches.
            double lat2 =  Double.parseDouble(dtSet.GetField("lat")[0]);

            double lon1 =  Double.parseDouble(myLon);
            double lon2 =  Double.parseDouble(dtSet.GetField("lng")[0]);

            // Haversine distance in miles
            double R = 3958.75;
            double dLat = Math.toRadians(lat2 - lat1);
            double dLng = Math.toRadians(lon2 - lon1);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                            Math.sin(dLng / 2) * Math.sin(dLng / 2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            // Example: a 0.001-degree latitude difference is about 1.745e-5 radians, times 3958.75
            // gives about 0.0691 miles, which becomes about 111 metres below.
            distance = R * c;
        }catch (Exception e){
            e.printStackTrace();
            // Any exception while reading or parsing returns here before distance is set, so the
            // result is 0.
            return (int)distance;
        }
        // miles to meters
        distance = distance * 1609;
        return (float) distance;

    }
    /**
     * Like getDoctorsCountPM but for kind 1 doctors, with no class quota check: only range and
     * today's coverage date filter them.
     */
    public int getDoctorsCountAM(String Lat, String Lon ){
        SQLiteDatabase db = this.getReadableDatabase();

        Date currentTimeStamp = new Date ();
        String currentDate ;
        try{
            currentDate = android.text.format.DateFormat.format("d/M/yyyy", currentTimeStamp).toString();
        }catch (Exception e2){
            currentDate = android.text.format.DateFormat.format("dd/MM/yyyy", currentTimeStamp).toString();

        }
        String sql =
        "Select * from Doctor " +
        "where  ( (" + Lat + "  -  lat) * (" + Lat + "  -  lat)) + ( (" + Lon + " - lng) * (" + Lon + " - lng) )  <  " + calcDist(DoctorDistance) + " " +
        "and CoverageDate != '" + currentDate + "' and kind  = 1 " ;

        // If rawQuery throws, set stays null and the count is 0.
        Cursor set = null;
        try{
            set = db.rawQuery(sql, null);
        }catch (Exception e){
            e.printStackTrace();
        }
        int rt = set == null ? 0 : set.getCount();
        if (set != null) set.close();
        return rt;
    }

    /**
     * Returns an open cursor, or null if the query failed; the caller must close it.
     */
    public Cursor getAllDoctors(String period){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor set =null;
        try {
            // The query lists all doctors of the kind regardless of distance.
            String q = "SELECT * FROM Doctor";
            // Any value other than "PM" selects kind 1. A null period throws inside the try and
            // null is returned.
            if (period.equals("PM"))
                q = q + " where  kind  = 0 ";
            else
                q = q + " where kind  = 1 ";

            q = q + " order by name ";

            set = db.rawQuery(q, new String[]{});
        }catch (Exception e){
            e.printStackTrace();
            Log.i("MAH", e.toString());
        }
        return set;
    }
    /**
     * Returns the rows that getDoctorsCountPM counts, or null if the query throws; the caller owns
     * and closes the cursor.
     */
    public Cursor getDoctorsPM(String Lat, String Lon){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor set =null;
        Date currentTimeStamp = new Date ();
        String currentDate ;
        try{
            currentDate = android.text.format.DateFormat.format("d/M/yyyy", currentTimeStamp).toString();
        }catch (Exception e2){
            currentDate = android.text.format.DateFormat.format("dd/MM/yyyy", currentTimeStamp).toString();

        }
        try {
            String q = "SELECT * FROM Doctor " +
                    "where  ( (" + Lat + "  -  lat) * (" + Lat + "  -  lat)) + ( (" + Lon + " - lng) * (" + Lon + " - lng) )  < "+ calcDist(DoctorDistance) + " " +
                    "and (  ( class = 'A++' and vCount < 4 )  or  ( class = 'A+' and vCount < 3 )  or  ( class = 'A' and vCount < 2 )  or  ( class = 'B' and vCount < 1 )  )  "
                    + "and CoverageDate != '" + currentDate + "' and kind  = 0 " ;


            set = db.rawQuery(q, new String[]{});
        }catch (Exception e){
            e.printStackTrace();
            Log.i("MAH", e.toString());
        }
        return set;
    }

    /**
     * Returns the rows getDoctorsCountAM counts, with the same null-on-failure and caller-closes
     * rules as getDoctorsPM.
     */
    public Cursor getDoctorsAM(String Lat, String Lon){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor set =null;
        Date currentTimeStamp = new Date ();
        String currentDate ;
        try{
            currentDate = android.text.format.DateFormat.format("d/M/yyyy", currentTimeStamp).toString();
        }catch (Exception e2){
            currentDate = android.text.format.DateFormat.format("dd/MM/yyyy", currentTimeStamp).toString();

        }
        try {
            String q = "SELECT * FROM Doctor " +
                    "where  ( (" + Lat + "  -  lat) * (" + Lat + "  -  lat)) + ( (" + Lon + " - lng) * (" + Lon + " - lng) )  < "+ calcDist(DoctorDistance) + " and CoverageDate != '" + currentDate + "' and kind  = 1 " ;


            set = db.rawQuery(q, new String[]{});
        }catch (Exception e){
            e.printStackTrace();
            Log.i("MAH", e.toString());
        }
        return set;
    }

    // Squared-degree threshold for the coverage range, compared against squared lat/lng differences
    private float calcDist (int current){

        // Example: with current = 90, rt = (90 + 10) * 2.1 = 210 and the result is 2.5e-11 * 44100
        // = 1.1025e-6, so a doctor passes when the squared differences of latitude and longitude
        // sum below that.
        float  rt = (((float) current) + 10 ) * 2.1F;
        float var = 2.5e-11F * rt * rt;

        return var;

    }
    /**
     * Lists kind 0 doctors of class A++, A+, A or B that still need visits (vNeed above 0),
     * ordered by vOrder and then name. The cursor is the caller's to close.
     */
    public Cursor getCoverage(){

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor set =null;
        try {
            // vOrder puts unvisited doctors first, larger quotas first: A+ with vCount 0 needs 3
            // and sorts 0, while A+ with vCount 1 needs 2 and sorts 3. A++ needs 4 (as in the PM
            // doctor list) and sorts with the largest quota of its group.
            String sql =
            "SELECT code, name ,spName,class,vCount, " +
            "\t\tCase when  CoverageDate = '1/1/2013' then lastVisitDate " +
            "else CoverageDate " +
            "end as lastVisitDate, " +
            " Case when class = 'A++' then 4 when class = 'A+' then 3 " +
            " when class = 'A' then 2 " +
            " when class = 'B' then 1 " +
            " else 9 " +
            "end as vTotal , Case when class = 'A++' then 4-vCount when class = 'A+' then 3-vCount " +
            " when class = 'A' then 2-vCount " +
            " when class = 'B' then 1-vCount " +
            " else 9 " +
            "end as vNeed, Case when vCount  = 0 " +
            " then Case case when class = 'A++' then 4-vCount when class = 'A+' then 3-vCount " +
            " when class = 'A' then 2-vCount " +
            " when class = 'B' then 1-vCount " +
            " else 9 " +
            "end when 4 then 0 when 3 then 0   " +
            "\t\t\t when 2 then 1\t  \t\t\t when 1 then 2 end " +
            " else \tCase case when class = 'A++' then 4-vCount when class = 'A+' then 3-vCount " +
            " when class = 'A' then 2-vCount " +
            " when class = 'B' then 1-vCount " +
            " else 9 " +
            "end when 3 then 3 when 2 then 3   " +
            "\t\t\t when 1 then 4\t  \t\t\t when 0 then 5 end end as vOrder " +
            "FROM Doctor where  kind  = 0  and class <> 'C' \t" +
            "and Case when class = 'A++' then 4-vCount when class = 'A+' then 3-vCount  " +
            "\t\t\t when class = 'A' then 2-vCount  " +
            "\t\t\t when class = 'B' then 1-vCount  \t\t\t else 9 end  " +
            "> 0 order by vOrder,name";

            set = db.rawQuery(sql, new String[]{});
        }catch (Exception e){
            e.printStackTrace();
            Log.i("MAH", e.toString());
        }
        return set;

    }
    /**
     * Returns one row with the total required visits (vTotal) and the visits done (vDone) over
     * kind 0 doctors. Example: one A++ with vCount 1 and one B with vCount 0 give vTotal 5 and
     * vDone 1. With no matching doctors, SQL sum returns NULL for both.
     */
    public Cursor getCoveragePer(){

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor set =null;
        try {
            String sql =
            "SELECT sum( " +
            "Case when class = 'A++' then 4 when class = 'A+' then 3 " +
            " when class = 'A' then 2 " +
            " when class = 'B' then 1 " +
            " else 0 " +
            "end ) as vTotal ,sum( Case when class in ('A++','A+','A','B') then vCount " +
            " else 0 " +
            "end) as vDone  " +
            "FROM Doctor where  kind  = 0  and class <> 'C' ";

            set = db.rawQuery(sql, new String[]{});
        }catch (Exception e){
            e.printStackTrace();
            Log.i("MAH", e.toString());
        }
        return set;

    }


    /**
     * Reads every row of the named table, for example one of the four created in onCreate; returns
     * null if the query fails.
     */
    public Cursor getTable (String table){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor set =null;
        try {
            set = db.rawQuery("SELECT * FROM " + table, new String[]{});
        }catch (Exception e){
            e.printStackTrace();
            Log.i("MAH", e.toString());
        }
        return set;
    }
    /**
     * Passing "code" as the null-column hack lets an empty ContentValues still insert a row; a
     * duplicate code violates the primary key, so the insert returns -1 and no row is added.
     */
    public void InsertDoctor(ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("Doctor", "code", values);
        db.close();
    }
    /**
     * Reads the doctor's vCount, adds one and writes it back, returning the number of rows
     * updated. If no row matches both code and spCode, total goes from 0 to 1, nothing is updated
     * and 0 is returned.
     */
    public  int UpdateDoctorVisitCount (String docCode ,String docSpCode ){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cvs = new ContentValues();
        Cursor set =null;
        int total = 0  ;
        String sql = "SELECT vCount FROM Doctor where code = ? and spCode = ?";
        set =  db.rawQuery(sql, new String[]{docCode, docSpCode});
        int colIndex = set.getColumnIndex("vCount");
        // code is the primary key, so at most one row is read; total keeps the value of the last
        // row seen.
        for (set.moveToFirst(); !set.isAfterLast() ; set.moveToNext()){
            total = set.getInt(colIndex) ;
        }
        set.close();
        ++total ;
        cvs.put("vCount", total);
        int cursorUpdate = db.update("Doctor", cvs, "code=? and spCode=?", new String[]{docCode, docSpCode });
        return cursorUpdate;
    }
    /**
     * Marks the doctor as covered today, which removes it from the nearby-doctor lists for the
     * rest of the day. vCount is changed separately by UpdateDoctorVisitCount. Returns false if
     * the statement throws.
     */
    public boolean UpdateLastVisit (String docCode){
        String currentDate ;
        Date currentTimeStamp = new Date ();

        try{
            currentDate = android.text.format.DateFormat.format("d/M/yyyy", currentTimeStamp).toString();
        }catch (Exception e2){
            currentDate = android.text.format.DateFormat.format("dd/MM/yyyy", currentTimeStamp).toString();

        }
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "UPDATE Doctor set CoverageDate = '" + currentDate +"'  where code = ?";
        try {
            db.execSQL(sql, new Object[]{docCode});
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

    }
    /**
     * Undoes a visit on the Doctor row: lowers vCount by one and sets CoverageDate to the literal
     * getCoverage treats as having no coverage date. The Visit row itself is removed by
     * DeleteVisit.
     */
    public boolean deleteLastVisit (String docCode){
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "UPDATE Doctor set CoverageDate = '1/1/2013', vCount = vCount-1 where code = ?";
        try {
            db.execSQL(sql, new Object[]{docCode});
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Products of one line, with duplicate code/description pairs collapsed and rows whose code is
     * '0' left out, sorted by description.
     */
    public Cursor getMedicineByLineOnly(String line){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor set =db.rawQuery(
                "select DISTINCT " +
                        "code , des " +
                        "from AllProd " +
                        "where line = ? " +
                        "and code != '0'  " +
                        "order by des"
                , new String[]{line});
        return set;
    }
    /**
     * Runs the same query as getMedicineByLineOnly.
     */
    public Cursor getAllProd(String line){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor set =db.rawQuery(
                "select DISTINCT " +
                        "code , des " +
                        "from AllProd " +
                        "where line = ? " +
                        "and code != '0'  " +
                        "order by des"
                , new String[]{line});
        return set;
    }
    /**
     * Inserts one AllProd row for each complete triple in mcodes. Example: 7 elements give max = 2
     * rows, and the seventh element is ignored.
     */
    public void InsertMedicineByLineOnly(String[] mcodes) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // flat array of code, des, line triples
        int max  = mcodes.length / allProdHeader.length ;
        for (int i = 0; i < max; i++) {
            int pos = i * allProdHeader.length;
            // The same ContentValues is reused, which works because all three keys are overwritten
            // before each insert.
            values.put(allProdHeader[0], mcodes[pos]);
            values.put(allProdHeader[1], mcodes[pos+1]);
            values.put(allProdHeader[2], mcodes[pos+2]);
            db.insert("AllProd", null, values);
        }
        db.close();
    }
    public void InsertAllProd(ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("AllProd", null, values);
        db.close();
    }
    /**
     * Managers whose kind column equals the given string; returns null if the query throws.
     */
    public Cursor getManager (String kind){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor set =null;
        try {
            set = db.rawQuery("SELECT * from Manager where kind =  ?", new String[]{kind});
        }catch (Exception e){
            e.printStackTrace();
            Log.i("MUP", e.toString());
        }
        return set;
    }

    // Visit
    public int getVisitsCount() {
        // Counts all stored visits; 0 if the query throws.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor set =null;
        int rt = 0;
        try {
            set = db.rawQuery("SELECT * from Visit", new String[]{});
            rt = set.getCount();
            set.close();
        }catch (Exception e){
            e.printStackTrace();
            Log.i("MUP", e.toString());
        }
        return rt;
    }
    /**
     * Returns every visit row, or null on failure; the caller closes the cursor.
     */
    public Cursor getAllVisits() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor set =null;
        try {
            set = db.rawQuery("SELECT * from Visit", new String[]{});

        }catch (Exception e){
            e.printStackTrace();
            Log.i("MUP", e.toString());
        }
        return set;
    }
    public Cursor getLine(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor set =null;
        try {
            // SQLite column names are case-insensitive, so "Line" reads the line column of
            // AllProd.
            set = db.rawQuery("SELECT Distinct Line from AllProd ", new String[]{});

        }catch (Exception e){
            e.printStackTrace();
            Log.i("MUP", e.toString());
        }
        return set;
    }
    /**
     * Builds one Visit row. The date, hour and minute come from the VisitDate milliseconds,
     * formatted by Joda in the default time zone. Returns the string "true" when no exception is
     * thrown, otherwise "false".
     */
    public String InsertVisit(String repCode, String doctorCode, String area, String line, String mCode1, String mCode2, String mCode3, String mCode4, String Lat, String Lon, Date dte, long VisitDate, String kind, String managerCode, String feedBack) {

        // Visit dates are stored as zero-padded month/day/year, not in the d/M/yyyy form used for
        // Doctor.CoverageDate.
        DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("MM/dd/yyyy").withLocale(Locale.ENGLISH);
        // HH gives a 24-hour, zero-padded hour.
        DateTimeFormatter hourFormatter = DateTimeFormat.forPattern("HH").withLocale(Locale.ENGLISH);
        DateTimeFormatter minuteFormatter = DateTimeFormat.forPattern("mm").withLocale(Locale.ENGLISH);

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cvs = new ContentValues();
        String da = dateFormatter.print(VisitDate);
        String hr = hourFormatter.print(VisitDate);
        String min = minuteFormatter.print(VisitDate);
        try {
            cvs.put(VisitHeader[1], doctorCode);// doctor code
            cvs.put(VisitHeader[2], repCode);   // rep code
            cvs.put(VisitHeader[3], area);  // area
            cvs.put(VisitHeader[4], line);
            cvs.put(VisitHeader[5], mCode1);
            cvs.put(VisitHeader[6], mCode2);
            cvs.put(VisitHeader[7], mCode3);
            cvs.put(VisitHeader[8], mCode4);
            cvs.put(VisitHeader[9], Lat);
            cvs.put(VisitHeader[10], Lon);
            cvs.put(VisitHeader[11], da);
            cvs.put(VisitHeader[12], hr);
            cvs.put(VisitHeader[13], min);
            cvs.put(VisitHeader[14], kind);
            cvs.put(VisitHeader[15], managerCode);
            cvs.put(VisitHeader[16], feedBack);
            // SQLiteDatabase.insert reports a failure by returning -1 rather than throwing, so the
            // "true" below only means no exception was thrown.
            db.insert("Visit", "id", cvs);
            db.close();
            return "true";
        }catch (Exception e){
            e.printStackTrace();
            Log.i("MUP", e.toString());
            return "false";
        }
    }
    /**
     * Removes one visit by its id; the Doctor counters are reverted separately by deleteLastVisit.
     */
    public void DeleteVisit(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Visit", "id = ?" , new String[] { id } );
        db.close();
    }
    public void FixVisit(String rep){
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // No WHERE clause: every stored visit gets the given rep code.
            db.execSQL(" UPDATE Visit set repCode = ?", new Object[]{rep});
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
