/*
 * Stores analytics sessions, activities (screen visits), app events and error reports in one
 * SQLite file, and reads them back in batches for upload. Every text value goes through
 * AesCipher.encrypt before it is written and through AesCipher.decrypt when read, and parameter
 * maps are stored as blobs by serializeMap and deserializeMap. The single instance opens the file,
 * creates or upgrades the schema to version 8, and then routes every insert, update and delete
 * through executeWrite, each in its own transaction. Readers drop rows that fail to decode. Before
 * activity, event and error inserts the oldest rows are trimmed when the file is over a size
 * limit.
 */
package com.pingan.pad.skyeye.data.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.provider.BaseColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**************************************************************************
 * 功能：数据库模块，内部存取所有的数据
 ***************************************************************************/
final class SkyEyeDatabase extends Module {

    /**
     * Holds the session table's schema helpers; the column order in columns is the order the read
     * code indexes by position.
     */
    final static class SessionTable implements BaseColumns {
        /**
         * Index positions matter: loadSessions reads session_id at 1, start_time at 2, duration at
         * 3, is_launch at 4, interval at 5 and is_connected at 6.
         */
        static final String[] columns = new String[] { "_id", "session_id", "start_time", "duration", "is_launch",
                "interval", "is_connected", "retain_1", "retain_2", "retain_3" };

        /**
         * Every column but _id is declared, yet the write code stores AesCipher output as text in
         * each of them, so the declared LONG and INTEGER types do not describe the stored values.
         */
        static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE session (_id INTEGER PRIMARY KEY autoincrement,session_id TEXT,start_time LONG,"
                    + "duration INTEGER,is_launch INTEGER,interval LONG, is_connected INTEGER, retain_1 TEXT, retain_2 TEXT, retain_3 TEXT)");
        }

        static final void dropTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS session");
        }

        /**
         * Runs one step for each version between oldVersion (inclusive) and newVersion
         * (exclusive). For example, from 6 to 8 it runs step 6 and then step 7; from 7 it runs
         * only step 7; from 5 step 5 matches nothing.
         */
        static final void upgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {

            // Each step adds the columns that belong to that version, so a database several
            // versions behind replays every missing step in order.
            for (int i = oldVersion; i < newVersion; i++) {
                switch (i) {
                case 6:
                    upgradeV6(db);
                    break;
                case 7:
                    addRetainColumns(db);
                default:
                    break;
                }
            }
        }

        /**
         * ALTER TABLE fails if a column already exists, so this must run only on a table created
         * before version 8.
         */
        private static final void addRetainColumns(SQLiteDatabase db) {
            db.execSQL("alter table " + "session" + " add column " + "retain_1" + " TEXT");
            db.execSQL("alter table " + "session" + " add column " + "retain_2" + " TEXT");
            db.execSQL("alter table " + "session" + " add column " + "retain_3" + " TEXT");
        }

        private static final void upgradeV6(SQLiteDatabase db) {

        }

    }

    /**
     * Schema helpers for the activity table; the positions in columns are the indexes used by
     * getActivityValues and loadActivities.
     */
    final static class ActivityTable implements BaseColumns {
        /**
         * Positions used by the read code: name 1, start_time 2, duration 3, session_id 4, refer
         * 5, realtime 6, paramap 7, account_id 8, account_type 9.
         */
        static final String[] columns = new String[] { "_id", "name", "start_time", "duration", "session_id", "refer",
                "realtime", "paramap", "account_id", "account_type", "retain_1", "retain_2", "retain_3" };

        static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE activity (_id INTEGER PRIMARY KEY autoincrement,name TEXT,start_time LONG,"
                    + "duration INTEGER,session_id TEXT,refer TEXT,realtime LONG,paramap BLOB,account_id TEXT,account_type TEXT,"
                    + "retain_1 TEXT, retain_2 TEXT, retain_3 TEXT)");
        }

        static final void dropTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS activity");
        }

        /**
         * Same version loop as the session table: one step per version from oldVersion up to
         * newVersion minus one, so step 7 adds the account and retain columns.
         */
        static final void upgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {

            for (int i = oldVersion; i < newVersion; i++) {
                switch (i) {
                case 6:
                    upgradeV6(db);
                    break;
                case 7:
                    addActivityColumns(db);
                default:
                    break;
                }
            }
        }

        /**
         * Added columns leave existing rows with null values, except account_type, whose default
         * keeps old rows decodable by the Integer.parseInt in loadActivities.
         */
        private static final void addActivityColumns(SQLiteDatabase db) {
            db.execSQL("alter table " + "activity" + " add column " + "paramap" + " BLOB");
            db.execSQL("alter table " + "activity" + " add column " + "account_id" + " TEXT");
            // The default is built at upgrade time from AesCipher.encrypt("0"), so old rows hold
            // the same stored form that new rows get for user type 0.
            db.execSQL("alter table " + "activity" + " add column " + "account_type" + " TEXT default '"
                    + AesCipher.encrypt("0") + "'");
            db.execSQL("alter table " + "activity" + " add column " + "retain_1" + " TEXT");
            db.execSQL("alter table " + "activity" + " add column " + "retain_2" + " TEXT");
            db.execSQL("alter table " + "activity" + " add column " + "retain_3" + " TEXT");
        }

        private static final void upgradeV6(SQLiteDatabase db) {

        }
    }

    /**
     * Schema helpers for app_event; columns gives event_id 1, event_label 2, session_id 3,
     * occurtime 4, paramap 5, occurtime_s 6, account_id 7, account_type 8, as read by loadEvents.
     */
    final static class AppEventTable implements BaseColumns {
        static final String[] columns = new String[] { "_id", "event_id", "event_label", "session_id", "occurtime",
                "paramap", "occurtime_s", "account_id", "account_type", "retain_1", "retain_2", "retain_3" };

        static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE app_event (_id INTEGER PRIMARY KEY autoincrement" + ",event_id TEXT"
                    + ",event_label TEXT" + ",session_id TEXT" + ",occurtime LONG" + ",paramap BLOB"
                    + ",occurtime_s LONG" + ",account_id TEXT" + ",account_type TEXT" + ",retain_1 TEXT"
                    + ",retain_2 TEXT" + ",retain_3 TEXT" + ")");
        }

        static final void dropTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS app_event");
        }

        /**
         * Unlike the other tables, step 6 here adds a column (occurtime_s) and step 7 adds the
         * account and retain columns; from version 6 both run in that order.
         */
        static final void upgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {

            for (int i = oldVersion; i < newVersion; i++) {
                switch (i) {
                case 6:
                    addOccurtimeS(db);
                    break;
                case 7:
                    addAccountColumns(db);
                default:
                    break;
                }
            }
        }

        private static final void addOccurtimeS(SQLiteDatabase db) {
            db.execSQL("alter table " + "app_event" + " add column " + "occurtime_s" + " LONG");
        }

        /**
         * account_type gets the stored form of "0" as its default so pre-existing events still
         * parse in loadEvents instead of being deleted as undecodable.
         */
        private static final void addAccountColumns(SQLiteDatabase db) {
            db.execSQL("alter table " + "app_event" + " add column " + "account_id" + " TEXT");
            db.execSQL("alter table " + "app_event" + " add column " + "account_type" + " TEXT default '"
                    + AesCipher.encrypt("0") + "'");
            db.execSQL("alter table " + "app_event" + " add column " + "retain_1" + " TEXT");
            db.execSQL("alter table " + "app_event" + " add column " + "retain_2" + " TEXT");
            db.execSQL("alter table " + "app_event" + " add column " + "retain_3" + " TEXT");
        }
    }

    /**
     * Schema helpers for error_report; findDuplicateError and loadErrorReports read error_time at
     * 1, message at 2, repeat at 3 and shorthashcode at 4.
     */
    final static class ErrorReportTable implements BaseColumns {
        static final String[] columns = new String[] { "_id", "error_time", "message", "repeat", "shorthashcode",
                "retain_1", "retain_2", "retain_3" };

        static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE error_report (_id INTEGER PRIMARY KEY autoincrement" + ",error_time LONG"
                    + ",message BLOB" + ",repeat INTERGER" + ",shorthashcode TEXT" +

                    ",retain_1 TEXT" + ",retain_2 TEXT" + ",retain_3 TEXT)");
        }

        static final void dropTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS error_report");
        }

        /**
         * Version loop as in the other tables; only step 7 changes the schema, adding the three
         * retain columns.
         */
        static final void upgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {

            for (int i = oldVersion; i < newVersion; i++) {
                switch (i) {
                case 6:
                    upgradeV6(db);
                    break;
                case 7:
                    addRetainColumns(db);
                default:
                    break;
                }
            }
        }

        private static final void upgradeV6(SQLiteDatabase db) {

        }

        private static final void addRetainColumns(SQLiteDatabase db) {
            db.execSQL("alter table " + "error_report" + " add column " + "retain_1" + " TEXT");
            db.execSQL("alter table " + "error_report" + " add column " + "retain_2" + " TEXT");
            db.execSQL("alter table " + "error_report" + " add column " + "retain_3" + " TEXT");
        }
    }

    /**
     * The holder class is first loaded on this call, so the database is opened the first time any
     * caller asks for the instance.
     */
    static SkyEyeDatabase getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Remembered by openDatabase so the size checks can measure the file without rebuilding the
     * path.
     */
    private File dbFile;

    /**
     * Static and shared by all callers; null means not open, and every query and write method
     * checks it and returns an empty or zero result when it is null.
     */
    private static SQLiteDatabase database;

    /**
     * Operation codes for executeWrite's switch; they are compile-time constants, which is why
     * they can serve as case labels.
     */
    private final int opInsert = 1;
    private final int opUpdate = 2;
    private final int opDelete = 3;

    /**
     * Private so only SingletonHolder creates it; opening happens in the constructor, so
     * construction needs SdkConfig.appContext to be set already or the database stays null.
     */
    private SkyEyeDatabase() {
        initialize();
    }

    /**
     * A second attempt follows a failed open. When the first open threw SQLiteException,
     * openDatabase has already deleted the file, so the retry creates a fresh database.
     */
    private void initialize() {
        if (!openDatabase()) {
            openDatabase();
        }
    }

    /**
     * Opens or creates the database file once and prepares its schema, returning whether database
     * is open. It does nothing when there is no app context or the database is already open, and
     * then only reports the current state.
     */
    private boolean openDatabase() {
        try {
            if (SdkConfig.appContext != null && database == null) {

                File file = new File(SdkConfig.appContext.getFilesDir(), "SkyEyeHRXskyEye.db");

                // Checked before opening because CREATE_IF_NECESSARY creates the file, after which
                // exists() would always be true and the new-file branch would never run.
                boolean isExists = file.exists();
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                dbFile = file;
                // NO_LOCALIZED_COLLATORS skips the locale collation setup, and CREATE_IF_NECESSARY
                // lets a missing file be created here.
                database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE
                        | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                // Only on API 16 and later, which is where this call is available.
                if (StringUtils.isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                    database.disableWriteAheadLogging();
                }

                // A file over 16384000 bytes at open time is wiped: all tables are dropped and
                // created empty, so every stored row is lost. The version is set to 8 by both
                // helpers.
                if (file.length() > 16384000L) {
                    dropAllTables();
                    createAllTables();
                }

                // Note that the oversize branch above can run for an existing file, and then the
                // else branch below still checks the version, which dropAllTables has already set
                // to 8.
                if (!isExists) {
                    createAllTables();

                    // On a brand-new database a first session is saved with the device id as its
                    // session id. It then gets launch status 2 and connectivity 1, or -1 when
                    // there is no network.
                    String deviceId = PrefStore.getDeviceId();
                    int isConnected = -1;
                    if ((SdkConfig.appContext != null) && NetworkTypeInfo.connected) {
                        isConnected = 1;
                    }

                    if (deviceId != null) {
                        long currentTime = System.currentTimeMillis();
                        PrefStore.getFirstTimeStamp();
                        // The interval column gets a timestamp 30000 milliseconds before now, not
                        // a duration. For example, at 1700000030000 it stores 1700000000000.
                        saveSession(deviceId, currentTime, currentTime - 30000L, isConnected);
                        // Marks the seeded session launched (is_launch stored as 2), which
                        // loadSessions then maps to status 2 or 3 depending on duration.
                        updateSessionLaunch(deviceId);
                    }

                } else {
                    // Any stored version below 8 triggers the per-table upgrade steps; a version
                    // of 8 or more is left as is.
                    int v = database.getVersion();
                    if (8 > v) {
                        upgradeTables();
                    }
                }
            }

        } catch (Throwable e) {
            SkyLog.logError(e);

            // Only SQLite errors count as a damaged file. The file is deleted, which also closes
            // and nulls database, so initialize's retry starts from nothing; other throwables are
            // only logged.
            if (e instanceof SQLiteException) {
                boolean deleteResult = deleteDatabaseFile();
                SkyLog.logMessage("DB文件已损坏无法打开，尝试删除DB文件 -> " + deleteResult);
                database = null;
            }
        }
        return ((database != null) ? true : false);
    }

    /**
     * The limit is the smaller of 16384000 bytes and the free space on the file's volume. For
     * example, with 5000000 bytes free, a 6000000-byte file counts as over the limit. A missing
     * file, or any error, counts as not over.
     */
    private boolean isOverSizeLimit() {
        try {
            if (null == dbFile) {
                return false;
            }
            if (!dbFile.exists()) {
                return false;
            }

            // getUsableSpace reports the free space of the partition holding the file.
            long usableSpace = dbFile.getUsableSpace();
            long maxLimit = Math.min(16384000L, usableSpace);
            if (dbFile.length() <= maxLimit) {
                return false;
            }

            return true;
        } catch (Throwable t) {
            SkyLog.logError(t);
        }

        return false;
    }

    /**
     * Called before each activity, event and error insert. When the file is over the limit, the
     * 100 lowest _id rows of that table are deleted, and the method returns true even if fewer or
     * none were removed.
     */
    private boolean trimOldRows(String tableName) {
        // 如果不超出阈值，则返回
        if (!isOverSizeLimit()) {
            return false;
        }

        // 否则删去表中的旧信息

        long beforeSize = dbFile.length();

        // Lowest _id rows are the oldest inserted, because _id is autoincrement.
        long deleteCount = deleteRowsByIds(tableName, loadRowIds(tableName, 100));

        // SQLite normally reuses freed pages instead of shrinking the file, so afterSize may equal
        // beforeSize; the check repeats on every later insert while the file stays over the limit.
        long afterSize = dbFile.length();
        SkyLog.logInfo("Sqlite size exceed threshold value, delete " + tableName + " old rows: " + deleteCount
                + " before : " + beforeSize + " " + " after : " + afterSize + " usableSpace: " + dbFile.getUsableSpace());

        return true;
    }

    /**
     * The version is read before it is overwritten with 8, so each table's upgrade loop sees the
     * real starting version.
     */
    private static void upgradeTables() {
        if (null == database) {
            return;
        }
        int oldVersion = database.getVersion();
        int newVersion = 8;
        // The version is stored before the ALTER statements run and outside any transaction, so if
        // a step throws, the file still reports 8 and openDatabase's catch decides what happens
        // next.
        database.setVersion(newVersion);

        SessionTable.upgrade(database, oldVersion, newVersion);
        ActivityTable.upgrade(database, oldVersion, newVersion);
        AppEventTable.upgrade(database, oldVersion, newVersion);
        ErrorReportTable.upgrade(database, oldVersion, newVersion);
    }

    /**
     * Sets the version to 8 and drops all four tables; createAllTables must follow, or the write
     * and read methods will fail on missing tables.
     */
    private static void dropAllTables() {
        if (null == database) {
            return;
        }
        database.setVersion(8);
        SessionTable.dropTable(database);
        ActivityTable.dropTable(database);
        AppEventTable.dropTable(database);
        ErrorReportTable.dropTable(database);
    }

    /**
     * Creates all four tables at schema version 8; the CREATE statements fail if a table already
     * exists, so this runs only on a new file or after dropAllTables.
     */
    private void createAllTables() {
        if (null == database) {
            return;
        }
        database.setVersion(8);
        SessionTable.createTable(database);
        ActivityTable.createTable(database);
        AppEventTable.createTable(database);
        ErrorReportTable.createTable(database);
    }

    /**************************************************************************
     * function:从头开始重启SkyEyeDatabase
     **************************************************************************/
    @Override
    public void recreate() {
        // Deleting the file first closes and nulls database, which lets openDatabase pass its null
        // check and build a new file.
        this.deleteDatabaseFile();
        initialize();
    }

    /**************************************************************************
     * function: 删除数据库文件
     **************************************************************************/
    public boolean deleteDatabaseFile() {
        // Returns false when the file did not exist or deletion failed; the open database is
        // closed in every case, so callers must reopen it with initialize or recreate.
        boolean result = false;
        try {
            closeDatabase();
            File filePath = new File(SdkConfig.appContext.getFilesDir(), "SkyEyeHRXskyEye.db");
            if (filePath.exists()) {
                // From API 16, SQLiteDatabase.deleteDatabase also removes the journal and related
                // files next to the database; older APIs delete only the main file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    result = SQLiteDatabase.deleteDatabase(filePath);
                } else {
                    result = filePath.delete();
                }
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
        return result;
    }

    /**
     * Nulling the static field is what marks the database closed for every other method.
     */
    private void closeDatabase() {
        if (null != database) {
            database.close();
            database = null;
        }
    }

    /**
     * Single write path for all tables: runs one insert, update or delete in its own transaction.
     * It returns the insert's row id, or the number of rows changed, or 0 when the table name is
     * empty, the database is closed, the code is unknown, or the write throws.
     */
    private long executeWrite(String tableName, ContentValues contentValues, String whereClause, String[] whereArgs,
            int operate) {
        long resultCode = 0;

        String label = "";
        if (StringUtils.isEmpty(tableName) || database == null) {
            return resultCode;
        }

        // If the operation throws, setTransactionSuccessful is skipped, so endTransaction rolls
        // the change back and the method returns the value resultCode had before the failed call.
        database.beginTransaction();

        try {
            switch (operate) {
            case opInsert:
                resultCode = database.insert(tableName, null, contentValues);
                SkyLog.logQuiet(label + " insert " + tableName + " : rowId = " + resultCode);
                break;
            case opUpdate:
                resultCode = database.update(tableName, contentValues, whereClause, whereArgs);
                SkyLog.logQuiet(label + " update " + tableName + " : rows = " + resultCode);
                break;
            case opDelete:
                resultCode = database.delete(tableName, whereClause, whereArgs);
                SkyLog.logQuiet(label + " delete " + tableName + " : rows = " + resultCode);
                break;
            default:
                break;
            }
            // Marking success here and ending in finally commits each write alone; callers that
            // issue several writes get no atomicity across them.
            database.setTransactionSuccessful();
        } catch (Throwable e) {
            SkyLog.logError(e);
        } finally {
            database.endTransaction();
        }

        return resultCode;
    }

    /**
     * Inserts one session row with duration 0 and launch status 0, every field stored as AesCipher
     * output. It returns the new row id, or -1 or 0 on failure.
     */
    @Override
    long saveSession(String sessionId, long startTime, long interval, int isConnected) {

        SkyLog.logQuiet("[Save Session] ", "sessionId: " + sessionId, ", startTime: " + startTime);

        ContentValues contentVals = new ContentValues();
        contentVals.put("session_id", AesCipher.encrypt(sessionId));
        contentVals.put("start_time", AesCipher.encrypt(String.valueOf(startTime)));
        contentVals.put("duration", AesCipher.encrypt(String.valueOf(0)));
        contentVals.put("is_launch", AesCipher.encrypt(String.valueOf(0)));
        contentVals.put("interval", AesCipher.encrypt(String.valueOf(interval)));
        contentVals.put("is_connected", AesCipher.encrypt(String.valueOf(isConnected)));

        return executeWrite("session", contentVals, null, null, opInsert);
    }

    /**
     * Sets is_launch to 2 for every row whose stored session_id equals the encrypted argument, and
     * returns the number of rows changed.
     */
    @Override
    long updateSessionLaunch(String sessionId) {

        SkyLog.logQuiet("[Update Session Launch Status] ", "sessionId:" + sessionId, ", status:" + String.valueOf(2));

        ContentValues contentVals = new ContentValues();
        contentVals.put("is_launch", AesCipher.encrypt(String.valueOf(2)));

        // The row is matched by comparing the stored text with AesCipher.encrypt(sessionId), so
        // only rows holding exactly that encrypted form are updated.
        return executeWrite("session", contentVals, "session_id=?", new String[] { AesCipher.encrypt(sessionId) },
                opUpdate);
    }

    /**
     * Stores a new duration for the matching session row or rows; a non-zero duration makes
     * loadSessions report status 3.
     */
    @Override
    long updateSessionDuration(String sessionId, int duration) {

        SkyLog.logQuiet("[Update Session Duration] ", "sessionId:" + sessionId, ", duration:" + duration);

        ContentValues contentVals = new ContentValues();
        contentVals.put("duration", AesCipher.encrypt(String.valueOf(duration)));

        return executeWrite("session", contentVals, "session_id=?", new String[] { AesCipher.encrypt(sessionId) },
                opUpdate);
    }

    /**
     * Removes only the session rows; its events and activities need deleteEventsBySession and
     * deleteActivitiesBySession.
     */
    @Override
    long deleteSession(String sessionId) {

        SkyLog.logQuiet("[Delete Session By Id] ", "sessionId:" + sessionId);

        return executeWrite("session", null, "session_id=?", new String[] { AesCipher.encrypt(sessionId) }, opDelete);
    }

    /**
     * Deletes one row of any table by its numeric _id; the read methods use it to discard rows
     * that fail to decode.
     */
    private long deleteRowById(String tableName, long id) {
        SkyLog.logQuiet("[Delete Table By Id] ", tableName + " _id: " + id);

        return executeWrite(tableName, null, "_id=?", new String[] { String.valueOf(id) }, opDelete);
    }

    /**
     * Takes the session id already in stored (encrypted) form, so it can be passed straight from a
     * cursor without decrypting.
     */
    private long deleteEventsBySessionId(String encryptSessionId) {
        SkyLog.logQuiet("[Delete Event By sessionId] ", " encryptSessionId: " + encryptSessionId);

        return executeWrite("app_event", null, "session_id=?", new String[] { encryptSessionId }, opDelete);
    }

    /**
     * Like deleteEventsBySessionId, the argument must already be the stored encrypted form.
     */
    private long purgeActivitiesBySessionId(String encryptSessionId) {
        SkyLog.logQuiet("[Delete Activity By sessionId] ", " encryptSessionId: " + encryptSessionId);

        return executeWrite("activity", null, "session_id=?", new String[] { encryptSessionId }, opDelete);
    }

    /**
     * Returns at most ten sessions, oldest _id first. Any row that fails to decrypt or parse is
     * deleted along with the events and activities that carry the same stored session_id, and it
     * is left out of the result.
     */
    @Override
    List<DataModels.SessionRecord> loadSessions() {

        List<DataModels.SessionRecord> records = new ArrayList<DataModels.SessionRecord>();

        if (database == null) {
            return records;
        }

        Cursor cursor = null;
        try {
            // Ordering by _id with limit "10" means later sessions wait until earlier ones are
            // removed.
            cursor = database.query("session", SessionTable.columns, null, null, null, null, "_id", "10");

            if (!cursor.moveToFirst()) {
                return records;
            }

            while (!cursor.isAfterLast()) {
                DataModels.SessionRecord record = new DataModels.SessionRecord();
                try {

                    String session_id = cursor.getString(1);
                    String start_time = cursor.getString(2);
                    String duration = cursor.getString(3);
                    String is_launch = cursor.getString(4);

                    record.sessionId = AesCipher.decrypt(session_id);

                    record.startTime = Long.parseLong(AesCipher.decrypt(start_time));
                    SkyLog.logQuiet(record.sessionId + " session Start: " + record.startTime);
                    record.duration = Integer.parseInt(AesCipher.decrypt(duration));

                    String status = AesCipher.decrypt(is_launch);

                    // Status mapping: a stored launch flag of 0 gives 1. Any other flag gives 2
                    // when duration is 0 and 3 otherwise; a missing or "null" flag follows the
                    // same duration rule.
                    if ((status == null) || ("null".equalsIgnoreCase(status))) {
                        record.status = (0 != record.duration) ? 3 : 2;
                    } else {
                        // Example: flag "2" with duration 0 gives status 2; flag "2" with duration
                        // 45 gives 3; flag "0" gives 1 whatever the duration.
                        record.status = (0 == Integer.parseInt(status)) ? 1
                                : ((0 != record.duration) ? 3 : 2);
                    }
                    record.interval = Long.parseLong(AesCipher.decrypt(cursor.getString(5)));
                    record.isConnected = Integer.parseInt(AesCipher.decrypt(cursor.getString(6)));
                } catch (Throwable e) {
                    SkyLog.logError(e);
                    // 异常中删除记录跟 session id 相关的所有数据，包括此 session 对应的 event、activity
                    deleteRowById("session", cursor.getInt(0));
                    // The raw cursor value is reused so the cascade deletes match the exact stored
                    // form even though decryption just failed.
                    String session_id = cursor.getString(1);
                    deleteEventsBySessionId(session_id);
                    purgeActivitiesBySessionId(session_id);
                    cursor.moveToNext();
                    continue;
                }
                records.add(record);

                cursor.moveToNext();
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return records;
    }

    /**
     * Trims old activity rows first if the file is over the size limit, then inserts one activity.
     * The account fields are taken from SdkConfig at the moment of the call.
     */
    @Override
    long saveActivity(String sessionId, String name, long startTime, int duration, String refer, long realtime,
            Map<String, Object> paramap) {
        trimOldRows("activity");

        ContentValues contentVals = new ContentValues();
        contentVals.put("session_id", AesCipher.encrypt(sessionId));
        contentVals.put("name", AesCipher.encrypt(name));
        contentVals.put("start_time", AesCipher.encrypt(String.valueOf(startTime)));
        contentVals.put("duration", AesCipher.encrypt(String.valueOf(duration)));
        contentVals.put("refer", AesCipher.encrypt(refer));
        contentVals.put("realtime", AesCipher.encrypt(String.valueOf(realtime)));
        // An empty or null map stores a null blob. Non-numeric values are always transformed by a
        // StringUtils helper here, since isForceInput is false.
        contentVals.put("paramap", serializeMap(paramap, false));
        contentVals.put("account_id", AesCipher.encrypt(SdkConfig.userId));
        contentVals.put("account_type", AesCipher.encrypt(SdkConfig.userType + ""));

        return executeWrite("activity", contentVals, null, null, opInsert);
    }

    /**
     * Reads one activity by _id into a small bag with keys "time", "data", "accountId" and
     * "accountType". Missing keys mean empty columns, and if decoding throws, the row is deleted
     * and whatever was collected so far is returned.
     */
    ContentValues getActivityValues(long id) {
        ContentValues contentValues = new ContentValues();

        if (null == database) {
            return contentValues;
        }

        Cursor cursor = null;

        try {
            String selection = "_id=?";
            String[] selectionArgs = { String.valueOf(id) };
            cursor = database.query("activity", ActivityTable.columns, selection, selectionArgs, null, null, "_id");
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                // Index 6 is realtime, not start_time, so "time" holds the realtime value that
                // updateActivity uses as the start of the duration.
                String startTime = cursor.getString(6);
                if (!StringUtils.isEmpty(startTime)) {
                    startTime = AesCipher.decrypt(startTime);
                    if (!StringUtils.isEmpty(startTime)) {
                        contentValues.put("time", Long.parseLong(startTime));
                    }
                }
                // The blob is passed on undecoded; updateActivity decodes it with deserializeMap.
                contentValues.put("data", cursor.getBlob(7));
                String accountId = cursor.getString(8);
                if (!StringUtils.isEmpty(accountId)) {
                    contentValues.put("accountId", AesCipher.decrypt(accountId));
                }
                String accountType = cursor.getString(9);
                if (!StringUtils.isEmpty(accountType)) {
                    accountType = AesCipher.decrypt(accountType);
                    if (!StringUtils.isEmpty(accountType)) {
                        contentValues.put("accountType", Integer.parseInt(accountType));
                    }
                }
            }

        } catch (Throwable e) {
            // A row that fails here is deleted, so the following updateActivity on the same id
            // updates no rows.
            deleteRowById("activity", id);
            SkyLog.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contentValues;
    }

    /**
     * Merges new parameters into the stored ones, computes the duration in whole seconds from the
     * stored realtime to endTime, and writes both back, filling the account fields only if the row
     * had none. It returns the number of rows updated.
     */
    @Override
    long updateActivity(long id, long endTime, Map<String, Object> paramap) {

        Map<String, Object> newMap = paramap;
        ContentValues activityContentVals = this.getActivityValues(id);
        byte[] byteDatas = activityContentVals.getAsByteArray("data");
        if (byteDatas != null) {
            Map<String, Object> dbMap = deserializeMap(byteDatas);
            if (dbMap != null) {
                // Stored text is turned back into plain text, as serializeMap below encodes it
                // again. Keys in paramap override stored keys; a null paramap keeps the stored ones.
                // Stored numeric values come back as Double, so unchanged numbers are rewritten in
                // that form.
                for (Map.Entry<String, Object> entry : dbMap.entrySet()) {
                    if (entry.getValue() instanceof String) {
                        entry.setValue(StringCipher.decrypt((String) entry.getValue()));
                    }
                }
                if (paramap != null) {
                    Iterator<String> keys = paramap.keySet().iterator();
                    String key;
                    while (keys.hasNext()) {
                        key = keys.next();
                        dbMap.put(key, paramap.get(key));
                    }
                }
                newMap = dbMap;
            }
        }

        // Duration stays 1 when there is no start time or either time is 0 or negative.
        long duration = 1;
        Long startTime = activityContentVals.getAsLong("time");

        if ((null != startTime) && (0 < endTime) && (0 < startTime)) {
            final long millisPerSecond = 1000l;
            // Rounded up to whole seconds. For example, start 1000 and end 2500 give 1500 / 1000 =
            // 1.5, rounded to 2. An end equal to or before the start gives 0 or less, which is
            // then raised to 1.
            duration = (long) Math.ceil((endTime - startTime) / (float) millisPerSecond);
        }

        int minDuration = 1;
        if (duration <= 0) {
            duration = minDuration;
        }

        SkyLog.logInfo(String.format(Locale.CHINA, "[Update Activity] - activityId: %d, leaveTime:%d - startTime:%d / 1000 = %d", id, endTime, startTime, duration));

        ContentValues contentVals = new ContentValues();
        contentVals.put("duration", AesCipher.encrypt(String.valueOf(duration)));
        contentVals.put("paramap", serializeMap(newMap, false));
        // Rows written before an account was known get the current SdkConfig user; rows that
        // already have an account keep it.
        if (StringUtils.isEmpty(activityContentVals.getAsString("accountId"))) {
            contentVals.put("account_id", AesCipher.encrypt(SdkConfig.userId));
            contentVals.put("account_type", AesCipher.encrypt(SdkConfig.userType + ""));
        }

        return executeWrite("activity", contentVals, "_id=?", new String[] { String.valueOf(id) }, opUpdate);
    }

    /**
     * Finds activities of a session still stored with duration "0", returning each one's _id and
     * decoded realtime. Rows whose realtime cannot be parsed are deleted.
     */
    List<ContentValues> loadUnfinishedActivities(String sessionId) {
        List<ContentValues> contentValuesList = new ArrayList<ContentValues>();

        if (database == null) {
            return contentValuesList;
        }

        Cursor cursor = null;

        try {
            // Both values are compared in their encrypted form, so "duration = encrypt("0")"
            // selects rows never given a real duration.
            String selection = "session_id=? and duration =?";
            String[] selectionArgs = { AesCipher.encrypt(sessionId), AesCipher.encrypt("0") };
            cursor = database.query("activity", new String[] { "_id", "realtime" }, selection, selectionArgs, null,
                    null, "_id");
            if (!cursor.moveToFirst()) {
                return contentValuesList;
            }

            while (!cursor.isAfterLast()) {
                try {
                    ContentValues contentValues = new ContentValues();
                    int id = cursor.getInt(0);
                    long realtime = Long.parseLong(AesCipher.decrypt(cursor.getString(1)));
                    contentValues.put("_id", Integer.valueOf(id));
                    contentValues.put("realtime", realtime);
                    contentValuesList.add(contentValues);
                } catch (Throwable e) {
                    deleteRowById("activity", cursor.getInt(0));
                    SkyLog.logError(e);
                }
                cursor.moveToNext();
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contentValuesList;
    }

    /**
     * Closes every activity of the session still at duration 0 by setting its duration from
     * realtime to leaveTime, using the same rounding and minimum of 1 second as updateActivity. It
     * returns how many activities were found, not how many writes succeeded.
     */
    @Override
    long fixActivityDurations(String sessionId, long leaveTime) {

        List<ContentValues> activities = loadUnfinishedActivities(sessionId);

        try {
            for (ContentValues contentValues : activities) {
                int id = contentValues.getAsInteger("_id");
                long realtime = contentValues.getAsLong("realtime");

                final long millisPerSecond = 1000l;
                long duration = 1;
                if (0 < realtime && 0 < leaveTime) {
                    duration = (long) Math.ceil((leaveTime - realtime) / (float) millisPerSecond);
                }
                int minDuration = 1;
                if (duration <= 0) {
                    duration = minDuration;
                }

                SkyLog.logInfo(String.format(Locale.CHINA,
                        "[Update Activity Fix] - activityId: %d, leaveTime:%d - startTime:%d / 1000 = %d", id,
                        leaveTime, realtime, duration));

                // The same ContentValues is reused as the update payload, so _id and realtime are
                // removed first to leave only the duration column being written.
                contentValues.put("duration", AesCipher.encrypt(String.valueOf(duration)));
                contentValues.remove("realtime");
                contentValues.remove("_id");
                executeWrite("activity", contentValues, "_id=?", new String[] { String.valueOf(id) }, opUpdate);
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        }

        return activities.size();
    }

    /**
     * The trailing space in the where clause does not affect matching; rows are matched by the
     * encrypted session id.
     */
    @Override
    long deleteActivitiesBySession(String sessionId) {

        return executeWrite("activity", null, "session_id=? ", new String[] { AesCipher.encrypt(sessionId) }, opDelete);
    }

    /**
     * Returns finished activities of a session (stored duration not "0") in _id order until the
     * running size passes limitSize. It reports the running total in retSize[0] and whether every
     * row fit in hasAll[0]; rows that fail to decode are deleted and skipped.
     */
    @Override
    List<DataModels.ActivityRecord> loadActivities(String sessionId, long limitSize, long[] retSize, boolean[] hasAll) {

        List<DataModels.ActivityRecord> records = new ArrayList<DataModels.ActivityRecord>();
        if (null == database) {
            return records;
        }

        Cursor cursor = null;

        boolean getAll = true;
        long totalActivitiesSize = 0;
        try {
            // Activities still at duration 0 are left out, so unfinished ones are not returned
            // until fixActivityDurations or updateActivity sets them.
            String selection = "session_id=? AND duration !=? ";
            String[] selectionArgs = new String[] { AesCipher.encrypt(sessionId), AesCipher.encrypt("0") };

            cursor = database.query("activity", ActivityTable.columns, selection, selectionArgs, null, null, "_id");

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    DataModels.ActivityRecord record = new DataModels.ActivityRecord();
                    try {
                        record.id = cursor.getInt(0) + "";
                        record.name = AesCipher.decrypt(cursor.getString(1));
                        record.startTime = Long.parseLong(AesCipher.decrypt(cursor.getString(2)));
                        record.duration = Integer.parseInt(AesCipher.decrypt(cursor.getString(3)));
                        record.refer = AesCipher.decrypt(cursor.getString(5));
                        byte[] byteDatas = cursor.getBlob(7);
                        record.params = deserializeMap(byteDatas);
                        record.accountId = AesCipher.decrypt(cursor.getString(8));
                        record.accountType = Integer.parseInt(AesCipher.decrypt(cursor.getString(9)));
                        // Size per row is record.getSize() plus the raw blob length, added before
                        // the limit check.
                        totalActivitiesSize += (record.getSize() + ((null == byteDatas) ? 0 : byteDatas.length));

                        // The row that crosses the limit is counted in retSize but not returned.
                        // For example, with limit 100 and rows of 60 and 50, only the first is
                        // returned, retSize becomes 110 and hasAll false.
                        if (totalActivitiesSize > limitSize) {
                            getAll = false;
                            break;
                        }
                    } catch (Throwable e) {
                        deleteRowById("activity", cursor.getInt(0));
                        SkyLog.logError(e);
                        cursor.moveToNext();
                        continue;
                    }

                    records.add(record);
                    cursor.moveToNext();
                }
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The arrays act as out-parameters; a null or empty array is simply not written.
        if (hasAll != null) {
            if (hasAll.length > 0) {
                hasAll[0] = getAll;
            }
        }
        if (retSize != null) {
            if (retSize.length > 0) {
                retSize[0] = totalActivitiesSize;
            }
        }
        return records;
    }

    /**
     * Trims old event rows if the file is over the size limit, then inserts one event with the
     * current SdkConfig account and both millisecond and whole-second occurrence times.
     */
    @Override
    long saveEvent(String sessionId, String eventId, String eventLabel, long occurTime, Map<String, Object> paramap) {
        trimOldRows("app_event");

        ContentValues eventContentVals = new ContentValues();
        eventContentVals.put("event_id", AesCipher.encrypt(eventId));
        eventContentVals.put("event_label", AesCipher.encrypt(eventLabel));
        eventContentVals.put("session_id", AesCipher.encrypt(sessionId));
        eventContentVals.put("occurtime", AesCipher.encrypt(String.valueOf(occurTime)));
        // Only the exact pair eventId "$SupplyEvent$Features$Data" with label "$SupplyEvent"
        // stores parameter strings untransformed; every other event goes through the StringUtils
        // helper in serializeMap.
        eventContentVals
                .put("paramap", serializeMap(paramap, "$SupplyEvent$Features$Data".equals(eventId) && "$SupplyEvent"
                        .equals(eventLabel)));
        eventContentVals.put("account_id", AesCipher.encrypt(SdkConfig.userId));
        eventContentVals.put("account_type", AesCipher.encrypt(SdkConfig.userType + ""));
        // Integer division drops the milliseconds; for example 1700000001999 becomes 1700000001.
        eventContentVals.put("occurtime_s", AesCipher.encrypt(String.valueOf(occurTime / 1000L)));

        return executeWrite("app_event", eventContentVals, null, null, opInsert);
    }

    @Override
    long deleteEventsBySession(String sessionId) {

        return executeWrite("app_event", null, "session_id=? ", new String[] { AesCipher.encrypt(sessionId) }, opDelete);
    }

    /**
     * Deletes rows of any table whose _id is in the list, building an IN clause from the non-empty
     * entries. It returns the number deleted, or 0 when the list is null, empty or holds only
     * empty strings.
     */
    @Override
    long deleteRowsByIds(String tableName, List<String> ids) {

        if ((ids == null) || (ids.size() == 0)) {
            return 0;
        }

        StringBuilder buffer = new StringBuilder();
        int len;
        buffer.append("(");
        int idNumber = 0;
        len = ids.size();

        for (int i = 0; i < len; i++) {
            String id = ids.get(i);
            // Empty ids are skipped; for example ["3", "", "7"] becomes "(3,7)".
            if (StringUtils.isEmpty(id)) {
                continue;
            }

            buffer.append(id);
            buffer.append(",");
            idNumber++;
        }

        if (0 == idNumber) {
            return 0;
        }

        // Removes the comma after the last id before closing the parenthesis.
        int lastIndex = buffer.length() - 1;
        buffer.deleteCharAt(lastIndex);
        buffer.append(")");

        String selection = buffer.toString();

        SkyLog.logQuiet("[Delete ", tableName , " _id in LIST : ", selection);

        // The ids are placed in the SQL text as they are, so callers must pass numeric _id strings
        // such as those from loadRowIds or loadEvents.
        return executeWrite(tableName, null, "_id in " + selection, null, opDelete);
    }

    /**
     * Returns events of a session in query order until the running size passes limitSize. Each
     * visited row's _id is appended to the caller's ids list, and the out arrays get the size
     * total and the all-fitted flag, as in loadActivities.
     */
    @Override
    List<DataModels.EventRecord> loadEvents(String sessionId, long limitSize, long[] retSize, List<String> ids, boolean[] hasAll) {
        long totalEventsSize = 0;
        List<DataModels.EventRecord> records = new ArrayList<DataModels.EventRecord>();
        if (null == database) {
            return records;
        }

        Cursor cursor = null;

        boolean getAll = true;
        try {
            String[] selectionArgs = null;
            String selection = null;
            String encryptSessionId = AesCipher.encrypt(sessionId);
            selection = "session_id = ?";
            selectionArgs = new String[] { encryptSessionId };

            // No ORDER BY is given, so the rows come back in whatever order SQLite chooses.
            cursor = database.query("app_event", AppEventTable.columns, selection, selectionArgs, null, null, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    DataModels.EventRecord record = new DataModels.EventRecord();
                    try {
                        record.type = 1;

                        int id = cursor.getInt(0);
                        // The id is added before decoding and the limit check, so ids also
                        // receives rows that are then deleted as undecodable and the row that
                        // crosses the limit. ids must not be null.
                        ids.add(String.valueOf(id));
                        String event_id = cursor.getString(1);
                        String event_label = cursor.getString(2);
                        cursor.getString(4);
                        String occurTime = cursor.getString(4);
                        byte[] byteDatas = cursor.getBlob(5);
                        String accountId = cursor.getString(7);
                        String accountType = cursor.getString(8);

                        // Any decrypt or parse failure below sends the row to the catch, which
                        // deletes it from app_event.
                        record.occurTime = Long.parseLong(AesCipher.decrypt(occurTime));
                        record.eventId = AesCipher.decrypt(event_id);
                        record.eventLabel = AesCipher.decrypt(event_label);
                        record.params = deserializeMap(byteDatas);
                        record.accountId = AesCipher.decrypt(accountId);
                        record.accountType = Integer.parseInt(AesCipher.decrypt(accountType));

                        totalEventsSize += (record.getSize() + ((null == byteDatas) ? 0 : byteDatas.length));

                        // As in loadActivities, the crossing row is counted in the total but left
                        // out of records.
                        if (totalEventsSize > limitSize) {
                            getAll = false;
                            break;
                        }
                    } catch (Throwable e) {
                        deleteRowById("app_event", cursor.getInt(0));
                        SkyLog.logError(e);
                        cursor.moveToNext();
                        continue;
                    }

                    records.add(record);
                    cursor.moveToNext();
                }
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (null != retSize) {
            if (retSize.length > 0) {
                retSize[0] = totalEventsSize;
            }
        }
        if (null != hasAll) {
            if (hasAll.length > 0) {
                hasAll[0] = getAll;
            }
        }

        return records;
    }

    /**
     * Returns the _id values of the first rowNumber rows in ascending _id order, as strings ready
     * for deleteRowsByIds; trimOldRows uses it to pick the oldest rows.
     */
    private List<String> loadRowIds(String tableName, int rowNumber) {
        List<String> rowIds = new ArrayList<String>();
        if (null == database) {
            return rowIds;
        }

        Cursor cursor = null;

        try {
            String idColumn = "_id";
            String selection = null;

            // The LIMIT is appended to the ORDER BY text because this query overload takes no
            // separate limit argument.
            cursor = database.query(tableName, new String[] { idColumn }, selection, null, null, null, idColumn
                    + " ASC LIMIT " + rowNumber);
            if (!cursor.moveToFirst()) {
                return rowIds;
            }

            while (!cursor.isAfterLast()) {
                try {
                    int id = cursor.getInt(0);
                    rowIds.add(id + "");
                } catch (Throwable e) {
                    SkyLog.logError(e);
                    cursor.moveToNext();
                    continue;
                }
                cursor.moveToNext();
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rowIds;
    }

    /**
     * Looks for a stored error whose first three "\r\n"-separated lines equal those of the new
     * message and returns that row's _id, or 0 when none matches. It appends a hash of those three
     * lines to shortHashCode and leaves the matching row's decoded fields in record for saveError.
     */
    long findDuplicateError(String newErrorMessage, DataModels.ErrorRecord record, StringBuffer shortHashCode) {

        if (null == database) {
            return 0;
        }

        Cursor cursor = null;

        try {
            String selection = null;

            cursor = database.query("error_report", ErrorReportTable.columns, selection, null, null, null, "_id");

            String half = "\r\n";
            // Messages with fewer than three lines return 0 before any hash is appended, so they
            // are always stored as new errors and their shorthashcode stays empty.
            String[] messages = newErrorMessage.split(half);
            String shortMessage = null;
            // For example, "A\r\nB\r\nC\r\nD" gives the key "A\r\nB\r\nC"; any stored message
            // starting with those three lines is treated as the same error.
            if ((messages != null) && (messages.length >= 3)) {
                shortMessage = messages[0] + half + messages[1] + half + messages[2];
                shortHashCode.append(StringUtils.hash(shortMessage));
            } else {
                return 0;
            }

            // An empty table returns 0 after the hash has been appended, so the new row still gets
            // its shorthashcode.
            if (!cursor.moveToFirst()) {
                return 0;
            }

            while (!cursor.isAfterLast()) {

                try {
                    // record is overwritten for every row visited, so only the values of the
                    // matching row remain when the method returns its id.
                    record.errorTime = Long.parseLong(AesCipher.decrypt(cursor.getString(1)));
                    record.message = cursor.getBlob(2);
                    record.repeat = Integer.parseInt(AesCipher.decrypt(cursor.getString(3)));
                } catch (Throwable e) {
                    deleteRowById("error_report", cursor.getInt(0));
                    SkyLog.logError(e);
                    cursor.moveToNext();
                    continue;
                }

                String cursorString = new String(record.message, "UTF-8");
                // A stored message shorter than the key cannot share its three lines, so it is
                // skipped without splitting.
                if (cursorString.length() < shortMessage.length()) {
                    cursor.moveToNext();
                    continue;
                }
                // Stored messages with fewer than three lines never match.
                String[] itemCache = cursorString.split(half);
                if ((null == itemCache) || (itemCache.length < 3)) {
                    cursor.moveToNext();
                    continue;
                }

                String tmp = itemCache[0] + half + itemCache[1] + half + itemCache[2];
                // A match ends the scan at the first, lowest _id, row.
                if (tmp.equals(shortMessage)) {

                    return cursor.getLong(0);
                } else {
                    cursor.moveToNext();
                }
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;

    }

    /**
     * Stores an error report, merging repeats. A new message is inserted with repeat 1; a
     * duplicate of an existing one only has error_time and repeat updated, leaving its first
     * message text in place. It returns the new row id or the updated row count.
     */
    @Override
    long saveError(long errorTime, String cacheString) {
        // Trimming runs before the duplicate search, so an oversize file may delete the very row
        // that the new message would have matched.
        trimOldRows("error_report");

        SkyLog.logQuiet("[Save Error] ", "errorTime:" + errorTime, ", data:" + cacheString);
        // 这里去重操作
        long result = 0;
        ContentValues errorContentVals = new ContentValues();
        errorContentVals.put("error_time", AesCipher.encrypt(String.valueOf(errorTime)));
        DataModels.ErrorRecord errorRecord = new DataModels.ErrorRecord();
        StringBuffer shortErrorHashCode = new StringBuffer("");
        try {
            // shortErrorHashCode is filled by the search and then stored only when the message is
            // inserted as new.
            long duplicateId = findDuplicateError(cacheString, errorRecord, shortErrorHashCode);
            if (0 == duplicateId) {
                errorContentVals.put("message", cacheString.getBytes("UTF-8"));
                errorContentVals.put("repeat", AesCipher.encrypt(String.valueOf(1)));
                errorContentVals.put("shorthashcode", AesCipher.encrypt(shortErrorHashCode.toString()));
                result = executeWrite("error_report", errorContentVals, null, null, opInsert);
            } else {
                // The count comes from the matching row read by findDuplicateError; for example, a
                // stored repeat of 3 becomes 4.
                errorContentVals.put("repeat", AesCipher.encrypt(String.valueOf(errorRecord.repeat + 1)));
                result = executeWrite("error_report", errorContentVals, "_id=?",
                        new String[] { String.valueOf(duplicateId) }, opUpdate);
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
        return result;
    }

    /**
     * Returns all error reports in _id order as upload items of type 3, each tagged with the app's
     * current version code, until the running size passes limitSize. hasAll[0] tells whether all
     * fitted; undecodable rows are deleted.
     */
    @Override
    List<DataModels.UploadItem> loadErrorReports(long limitSize, boolean[] hasAll) {

        List<DataModels.UploadItem> records = new ArrayList<DataModels.UploadItem>();
        if (null == database) {
            return records;
        }

        long totalErrorsSize = 0;
        boolean getAll = true;
        Cursor cursor = null;

        try {
            // The retain columns are not read, so positions 0 to 4 match this array rather than
            // ErrorReportTable.columns.
            String[] cloum = new String[] { "_id", "error_time", "message", "repeat", "shorthashcode" };
            cursor = database.query("error_report", cloum, null, null, null, null, "_id");
            if (cursor.moveToFirst()) {
                // Looked up once per call and put on every record, so each report carries the
                // installed version code at upload time, not at the time of the error.
                String versionCode = "";
                if (SdkConfig.appContext != null) {
                    long temp = PackageInfoCache.getInstance().getVersionCode(SdkConfig.appContext);
                    versionCode = String.valueOf(temp);
                }
                while (!cursor.isAfterLast()) {
                    DataModels.UploadItem item = new DataModels.UploadItem();
                    try {
                        item.type = 3;
                        DataModels.ErrorRecord record = new DataModels.ErrorRecord();
                        record.id = cursor.getInt(0) + "";
                        record.errorTime = Long.parseLong(AesCipher.decrypt(cursor.getString(1)));
                        byte[] data = cursor.getBlob(2);
                        record.message = data;
                        record.repeat = Integer.parseInt(AesCipher.decrypt(cursor.getString(3)));
                        record.shortHashCode = AesCipher.decrypt(cursor.getString(4));
                        record.versionCode = versionCode;
                        item.data = record;
                        // Unlike events and activities, only record.getSize() is added; the
                        // message blob length is not counted separately here.
                        totalErrorsSize += record.getSize();
                        // The crossing item is counted but not returned, and hasAll[0] becomes
                        // false.
                        if (totalErrorsSize > limitSize) {
                            getAll = false;
                            break;
                        }
                    } catch (Throwable e) {
                        deleteRowById("error_report", cursor.getInt(0));
                        SkyLog.logError(e);
                        cursor.moveToNext();
                        continue;
                    }
                    records.add(item);
                    cursor.moveToNext();
                }
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (hasAll != null) {
            if (hasAll.length > 0) {
                hasAll[0] = getAll;
            }
        }
        return records;
    }

    /**
     * Encodes a map as an int entry count followed by each entry's UTF key, an int type tag, and
     * the value. It returns null for a null or empty map, or if writing fails.
     */
    private byte[] serializeMap(Map<String, Object> paramap, boolean isForceInput) {

        // Callers store the null as an empty blob column, which deserializeMap later reads back as
        // a null map.
        if ((null == paramap) || (paramap.size() == 0)) {
            return null;
        }

        int maplen = paramap.size();
        OutputStream output = null;
        DataOutputStream dataOut = null;

        try {
            output = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(output);
            // The count is written up front because deserializeMap reads exactly that many
            // entries; a map changed during iteration would leave count and entries out of step.
            dataOut.writeInt(maplen);

            Map.Entry<String, Object> entry = null;
            Iterator<Map.Entry<String, Object>> iter = paramap.entrySet().iterator();

            while (iter.hasNext()) {
                entry = iter.next();
                dataOut.writeUTF(entry.getKey());
                Object valueObject = entry.getValue();
                // number
                if (valueObject instanceof Number) {
                    // Tag 'B' marks a number, stored as a double, so integers come back as Double;
                    // every other value gets tag 'X' and its toString() text.
                    dataOut.writeInt('B');
                    dataOut.writeDouble(((Number) valueObject).doubleValue());
                } else {
                    dataOut.writeInt('X');
                    // Unless isForceInput is set, the text goes through a StringUtils helper
                    // before writing, and deserializeMap returns that stored form as is. A null
                    // value throws here and makes the whole map null.
                    if (!isForceInput) {
                        dataOut.writeUTF(StringUtils.obfuscate(valueObject.toString()));
                    } else {
                        dataOut.writeUTF(valueObject.toString());
                    }
                }
            }

            // The DataOutputStream writes straight into the byte array stream, so its contents are
            // complete at this point.
            return ((ByteArrayOutputStream) output).toByteArray();

        } catch (Throwable e) {

            // Any failure, including a string too long for writeUTF, discards the entire map.
            return null;

        } finally {
            closeQuietly(output);
            closeQuietly(dataOut);
        }
    }

    /**
     * Reverses serializeMap: reads the count, then for each entry a key, a type tag and a Double
     * or String value, into a HashMap. It returns null for null or empty input, an unknown tag, or
     * truncated data, so one bad entry loses the whole map.
     */
    private Map<String, Object> deserializeMap(byte[] data) {

        if ((null == data) || (data.length == 0)) {
            return null;
        }

        Map<String, Object> resultMap = null;
        InputStream input = null;
        DataInputStream dataInput = null;

        try {
            resultMap = new java.util.HashMap<String, Object>();
            input = new ByteArrayInputStream(data);
            dataInput = new DataInputStream(input);
            // A corrupt count larger than the entries present ends in an EOFException, which the
            // catch turns into null.
            int j = dataInput.readInt();
            for (int i = 0; i < j; i++) {
                String str = dataInput.readUTF();
                int type = dataInput.readInt();
                Object value = null;

                switch (type) {

                case 'B':
                    value = Double.valueOf(dataInput.readDouble());
                    break;

                case 'X':
                    value = dataInput.readUTF();
                    break;

                // An unknown tag returns null at once, since the byte position of any later entry
                // can no longer be known.
                default:
                    return null;
                }
                resultMap.put(str, value);
            }
            return resultMap;
        } catch (Throwable e) {
            return null;
        } finally {
            closeQuietly(input);
            closeQuietly(dataInput);
        }
    }

    /**
     * Closes a stream and only logs failures, so cleanup in the finally blocks can never replace a
     * method's result.
     */
    private void closeQuietly(Closeable closeable) {
        try {
            if (null != closeable) {
                closeable.close();
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
    }

    /**
     * The instance is built when this nested class is first used, which happens in getInstance;
     * class loading makes that construction run only once.
     */
    static class SingletonHolder {
        public static final SkyEyeDatabase instance = new SkyEyeDatabase();
    }
}
