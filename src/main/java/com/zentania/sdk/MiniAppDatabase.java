/*
 * Persists mini apps in one SQLite table, one row per app id, and rebuilds each row as an
 * AnalyticsEvent wrapping a ZentaniaMiniApp subclass chosen by the stored type. The Column enum is
 * the single schema definition: onCreate builds the table from it, onUpgrade appends its newer
 * columns, and reads fetch cells by each column's fixed index. Writes go through toContentValues
 * and reads through cursorToMiniApp, which turn the bundle, intent, dates, vibration pattern and
 * filters into blobs, strings and numbers and back again. Each insert, update, query and delete
 * method takes the static DB_LOCK, opens the database, does its work and closes it before
 * releasing the lock.
 */
package com.zentania.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/*package*/
class MiniAppDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "ZentaniaDatabase";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on the next open;
     * onUpgrade migrates in place only from versions 7 to 9.
     */
    private static final int DB_VERSION = 10;

    private static final String TABLE_NAME = "MiniApps";

    /**
     * Used to report errors and to supply the class loader for reading stored bundles.
     */
    private Context context;
    /**
     * Static, so every helper instance in the process runs its open, work and close on the same
     * monitor; onCreate and onUpgrade take it too, which is re-entrant when getWritableDatabase
     * triggers them inside a method already holding it.
     */
    private static final Object DB_LOCK = new Object();

    /**
     * Columns in table order: columnIndex must equal the column's position, because reads look
     * values up by it. getAllMiniApps uses SELECT *, so the table's physical order must match as
     * well; onUpgrade appends columns 25 to 28 in index order, which keeps upgraded tables in the
     * same order as new ones.
     */
    enum Column {
        /**
         * NUMERIC rather than INTEGER, so this key is not a rowid alias; duplicates are still
         * refused by the key constraint, and updateMiniApp finds the row to replace by this id.
         */
        APP_ID(0, "NUMERIC PRIMARY KEY"),
        CLASS_NAME(1, "TEXT"),
        ICON(2, "BLOB"),
        APP_DATA(3, "BLOB"),
        PACKAGE_NAME(4, "TEXT"),
        MINI_APP_TYPE(5, "INTEGER"),
        NOTIFICATION_BADGE_NUM(6, "INTEGER"),
        CONTENT_TITLE(7, "TEXT"),
        CONTENT_TEXT(8, "TEXT"),
        DATE_WHEN(9, "NUMERIC"),
        LED_ARGB(10, "INTEGER"),
        LED_OFF_MS(11, "INTEGER"),
        LED_ON_MS(12, "INTEGER"),
        SOUND(13, "TEXT"),
        VIBRATE(14, "TEXT"),
        NOTIFICATION_ID(15, "INTEGER"),
        DATE_ADDED(16, "NUMERIC"),
        DATE_LAST_NOTIFIED(17, "NUMERIC"),
        IS_VISIBLE_ON_FULL_SCREEN(18, "INTEGER"),
        IS_DISMISSIBLE(19, "INTEGER"),
        FILTER_LIST_TYPE(20, "INTEGER"),
        FILTERS(21, "TEXT"),
        BUBBLE_BACKGROUND_COLOR(22, "INTEGER"),
        NOTIFICATION_TEXT(23, "TEXT"),
        CONTENT_INTENT(24, "TEXT"),
        ICON_OPACITY(25, "INTEGER"),
        BUBBLE_SIZE(26, "INTEGER"),
        LOCK_SCREEN_AVAILABILITY(27, "INTEGER"),
        NOTIFICATION_SNOOZE_DURATION(28, "NUMERIC");

        /**
         * Position of the column in query results; equal to ordinal() for every constant, running
         * 0 to 28.
         */
        private int columnIndex;
        /**
         * SQLite type clause placed after the column name in both CREATE TABLE and ALTER TABLE.
         */
        private String sqlType;

        Column(int columnIndex, String sqlType) {
            this.columnIndex = columnIndex;
            this.sqlType = sqlType;
        }
    }

    /**
     * The database file is opened or created only on the first getReadableDatabase or
     * getWritableDatabase call, not here.
     */
    public MiniAppDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    // create db
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the column list from each constant's name and type, giving APP_ID NUMERIC PRIMARY
        // KEY,CLASS_NAME TEXT,... ; count tracks the 1-based position so no comma follows the 29th
        // column.
        String colNamesAndTypes = "";
        int count = 1;
        for (Column c : Column.values()) {
            colNamesAndTypes += (c + " " + c.sqlType);
            if (Column.values().length != count) {
                colNamesAndTypes += ",";
            }
            count++;
        }
        String createTable = "CREATE TABLE " + TABLE_NAME + "(" + colNamesAndTypes + ")";
        synchronized (DB_LOCK) {
            db.execSQL(createTable);
        }
    }

    // this will only really be called if it exists on the device.
    // if they just installed there will be nothing
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        synchronized (DB_LOCK) {
            logInfo("<379>");
            // Worked case: from version 7 all three blocks run, adding ICON_OPACITY, BUBBLE_SIZE,
            // LOCK_SCREEN_AVAILABILITY and NOTIFICATION_SNOOZE_DURATION; from 8 only the last two;
            // from 9 only the snooze column. Existing rows hold NULL in added columns, which the
            // SQLite cursor reads back as 0.
            if (oldVersion >= 7 && oldVersion <= 9) {
                // Within the 7 to 9 range this holds only for version 7.
                if (oldVersion <= 7) {
                    db.execSQL("ALTER TABLE " + TABLE_NAME
                            + " ADD COLUMN " + Column.ICON_OPACITY.name() + " "
                            + Column.ICON_OPACITY.sqlType);
                    db.execSQL("ALTER TABLE " + TABLE_NAME
                            + " ADD COLUMN " + Column.BUBBLE_SIZE.name() + " "
                            + Column.BUBBLE_SIZE.sqlType);
                }
                if (oldVersion <= 8) {
                    db.execSQL("ALTER TABLE " + TABLE_NAME
                            + " ADD COLUMN " + Column.LOCK_SCREEN_AVAILABILITY.name() + " "
                            + Column.LOCK_SCREEN_AVAILABILITY.sqlType);
                }
                if (oldVersion <= 9) {
                    db.execSQL("ALTER TABLE " + TABLE_NAME
                            + " ADD COLUMN " + Column.NOTIFICATION_SNOOZE_DURATION.name() + " "
                            + Column.NOTIFICATION_SNOOZE_DURATION.sqlType);
                }
            } else {
                // Reached when oldVersion is below 7, and all stored mini apps are lost.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                // Recreates the table at the current schema, so no ALTER steps follow.
                onCreate(db);
            }
        }
    }

    /*package*/
    void insertMiniApp(AnalyticsEvent attrs) {
        synchronized (DB_LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();

            // The returned row id is not used; with a duplicate APP_ID insert returns -1 instead
            // of throwing and the stored row stays as it was.
            db.insert(TABLE_NAME, null, toContentValues(attrs));

            // Each call closes the handle, so the next one reopens it; the held lock keeps the
            // other methods here from using the shared handle while it is closed.
            db.close();
        }
    }

    /*package*/
    void updateMiniApp(AnalyticsEvent attrs) {
        int updateCount;
        synchronized (DB_LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();

            // Rewrites the app's row from toContentValues; columns that method leaves out (null
            // extras, when or dates, empty filters) keep their previous values rather than
            // becoming NULL.
            updateCount = db.update(TABLE_NAME,
                    toContentValues(attrs),
                    Column.APP_ID.name() + " = ?",
                    new String[]{String.valueOf(attrs.miniApp.appId)}
            );

            db.close();
        }

        // Zero rows means no row has this id, so the app is inserted instead; this runs after the
        // lock is released and insertMiniApp takes it again.
        if (updateCount == 0) {
            insertMiniApp(attrs);
        }
    }

    /*package*/
    int updateBadgeCount(long appId, int badgeCount) {
        int updateCount;
        synchronized (DB_LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(Column.NOTIFICATION_BADGE_NUM.name(), badgeCount);

            // Touches only the badge column and returns the rows changed, 0 when no app has this
            // id; unlike updateMiniApp it never inserts.
            updateCount = db.update(TABLE_NAME,
                    cv,
                    Column.APP_ID.name() + " = ?",
                    new String[]{String.valueOf(appId)}
            );

            db.close();
        }

        return updateCount;
    }


    /*package*/
    AnalyticsEvent getMiniApp(long appId) {
        // Requests every column in columnIndex order, so cursor position i holds the column whose
        // columnIndex is i, as cursorToMiniApp expects.
        String[] columns = new String[Column.values().length];
        for (Column c : Column.values()) {
            columns[c.columnIndex] = c.name();
        }

        AnalyticsEvent attrs = null;
        synchronized (DB_LOCK) {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(
                    TABLE_NAME,
                    columns,
                    Column.APP_ID + "=?",
                    new String[]{String.valueOf(appId)},
                    null,
                    null,
                    null,
                    null
            );

            // APP_ID is the primary key, so at most one row matches; with none the method returns
            // null.
            if (cursor.moveToFirst()) {
                attrs = cursorToMiniApp(cursor);
            }

            cursor.close();
            db.close();
        }

        return attrs;
    }

    /*package*/
    ArrayList<AnalyticsEvent> getAllMiniApps() {
        ArrayList<AnalyticsEvent> results = new ArrayList<>();
        synchronized (DB_LOCK) {

            SQLiteDatabase db = this.getReadableDatabase();

            // SELECT * yields columns in table order, which matches columnIndex for both newly
            // created and upgraded tables.
            String selectQuery = "SELECT  * FROM " + TABLE_NAME;

            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and add to list
            AnalyticsEvent attrs;
            // An empty table gives an empty list, never null.
            if (cursor.moveToFirst()) {
                do {
                    attrs = cursorToMiniApp(cursor);
                    results.add(attrs);

                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }

        return results;
    }


    /*package*/
    ArrayList<AnalyticsEvent> getSpecialMiniApps() {
        ArrayList<AnalyticsEvent> results = new ArrayList<>();

        String[] columns = new String[Column.values().length];
        for (Column c : Column.values()) {
            columns[c.columnIndex] = c.name();
        }


        synchronized (DB_LOCK) {
            SQLiteDatabase db = this.getReadableDatabase();
            // Selects rows of type 3 or 6, which cursorToMiniApp builds as
            // ZentaniaPersistentMiniApp and ZentaniaHomeMiniApp; deleteNonSpecialMiniApps uses the
            // complementary condition.
            Cursor cursor = db.query(
                    TABLE_NAME,
                    columns,
                    Column.MINI_APP_TYPE + " IN( ?, ?)",
                    new String[]{
                            String.valueOf(3),
                            String.valueOf(6)
                    },
                    null,
                    null,
                    null,
                    null
            );

            if (cursor.moveToFirst()) {
                do {
                    results.add(cursorToMiniApp(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }

        return results;
    }

    /*package*/
    void deleteMiniApp(long appId) {
        synchronized (DB_LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();

            String whereClause = Column.APP_ID + " = ?";
            String[] whereArgs = new String[]{String.valueOf(appId)};

            // An id that is not stored removes nothing and raises no error.
            db.delete(TABLE_NAME, whereClause, whereArgs);

            db.close();
        }
    }


    /*package*/
    int deleteNonSpecialMiniApps() {
        int deleteCount;
        synchronized (DB_LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();

            // Removes every row whose type is neither 3 nor 6. Under SQL rules NOT IN yields NULL
            // for a row whose MINI_APP_TYPE is NULL, so such a row is kept.
            String whereClause = Column.MINI_APP_TYPE + " NOT IN( ?, ?)";
            String[] whereArgs = new String[]{
                    String.valueOf(3),
                    String.valueOf(6)
            };
            deleteCount = db.delete(TABLE_NAME, whereClause, whereArgs);

            db.close();
        }

        return deleteCount;
    }

    /*package*/
    int deleteAllMiniApps() {
        int deleteCount;
        synchronized (DB_LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();

            // A null where clause removes every row; the returned count is how many were removed.
            deleteCount = db.delete(TABLE_NAME, null, null);

            db.close();
        }

        return deleteCount;
    }

    /**
     * Maps one event onto the table's columns. Optional values (extras, when, createdAt,
     * updatedAt, filters) are put only when present, so an insert leaves them NULL and an update
     * keeps the old values.
     */
    private ContentValues toContentValues(AnalyticsEvent event) {
        ContentValues cv = new ContentValues();

        cv.put(Column.APP_ID.name(), event.miniApp.appId);
        cv.put(Column.CLASS_NAME.name(), event.miniApp.className);
        cv.put(Column.ICON.name(), event.miniApp.icon);
        cv.put(Column.BUBBLE_BACKGROUND_COLOR.name(), event.miniApp.bubbleBackgroundColor);
        // Stored one higher than the in-memory value and lowered by one on read: an opacity of 80
        // is stored as 81, and a NULL cell, read as 0, comes back as -1.
        cv.put(Column.ICON_OPACITY.name(), event.miniApp.iconOpacity + 1);
        cv.put(Column.BUBBLE_SIZE.name(), event.miniApp.bubbleSize);

        if (event.miniApp.extras != null) {
            // Flattens the bundle with writeToParcel and Parcel.marshall into a byte blob;
            // cursorToMiniApp reverses this with unmarshall and readBundle.
            ByteArrayOutputStream appDataStream = new ByteArrayOutputStream();
            Parcel parcel = Parcel.obtain();
            event.miniApp.extras.writeToParcel(parcel, 0);
            try {
                appDataStream.write(parcel.marshall());
                parcel.recycle();
            } catch (IOException e) {
                CrashReporter.reportNonFatal(context, e);
                // Reported and rethrown as ZentaniaException, so no ContentValues are returned and
                // nothing is written.
                throw new ZentaniaException("Error reading mini app data", e);
            }
            cv.put(Column.APP_DATA.name(), appDataStream.toByteArray());
        }
        // URI_INTENT_SCHEME matches parseUri on read. A null contentIntent throws here.
        cv.put(Column.CONTENT_INTENT.name(), event.miniApp.contentIntent.toUri(Intent.URI_INTENT_SCHEME));
        cv.put(Column.PACKAGE_NAME.name(), event.miniApp.packageName);
        cv.put(Column.MINI_APP_TYPE.name(), event.miniApp.kind);
        cv.put(Column.NOTIFICATION_BADGE_NUM.name(), event.miniApp.notificationBadgeNumber);
        // CharSequence values are stored through toString, so any styling spans are dropped and
        // they come back as plain String.
        cv.put(Column.CONTENT_TITLE.name(), event.miniApp.contentTitle == null ? null : event.miniApp.contentTitle.toString());
        cv.put(Column.CONTENT_TEXT.name(), event.miniApp.contentText == null ? null : event.miniApp.contentText.toString());
        cv.put(Column.NOTIFICATION_TEXT.name(), event.miniApp.notificationText == null ? null : event.miniApp.notificationText.toString());
        // A null when leaves DATE_WHEN unset; cursorToMiniApp treats a read value of 0 as no date.
        if (event.miniApp.when != null) {
            cv.put(Column.DATE_WHEN.name(), event.miniApp.when.getTime());
        }
        cv.put(Column.LED_ARGB.name(), event.miniApp.ledArgb);
        cv.put(Column.LED_OFF_MS.name(), event.miniApp.ledOffMs);
        cv.put(Column.LED_ON_MS.name(), event.miniApp.ledOnMs);

        cv.put(Column.SOUND.name(), event.miniApp.sound == null ? null : event.miniApp.sound.toString());
        // A pattern such as {0, 250, 100} is stored as 0,250,100; a null pattern stores NULL.
        cv.put(Column.VIBRATE.name(), joinLongs(event.miniApp.vibrationPattern));

        cv.put(Column.NOTIFICATION_ID.name(), event.miniApp.notificationId);
        if (event.createdAt != null) {
            cv.put(Column.DATE_ADDED.name(), event.createdAt.getTime());
        }
        if (event.updatedAt != null) {
            cv.put(Column.DATE_LAST_NOTIFIED.name(), event.updatedAt.getTime());
        }
        cv.put(Column.IS_VISIBLE_ON_FULL_SCREEN.name(), event.miniApp.isVisibleOnFullScreen);
        cv.put(Column.IS_DISMISSIBLE.name(), event.miniApp.userDismissible);
        cv.put(Column.LOCK_SCREEN_AVAILABILITY.name(), event.miniApp.getLockScreenAvailability());

        // Filter columns are written only for a non-null, non-empty list; a NULL FILTERS cell
        // makes cursorToMiniApp leave filterList null.
        if (event.miniApp.filterList != null && event.miniApp.filterList.filters.size() > 0) {
            cv.put(Column.FILTER_LIST_TYPE.name(), event.miniApp.filterList.mode);
            cv.put(Column.FILTERS.name(), joinStrings(event.miniApp.filterList.filters));
        }
        cv.put(Column.NOTIFICATION_SNOOZE_DURATION.name(), event.miniApp.notificationSnoozeDuration);
        return cv;
    }

    /**
     * Rebuilds one event from the cursor's current row, reading each value by columnIndex, so the
     * cursor must expose columns in Column order. An IllegalStateException partway through is
     * reported and the partly filled event is still returned.
     */
    private AnalyticsEvent cursorToMiniApp(Cursor cursor) {
        AnalyticsEvent event = new AnalyticsEvent();

        try {
            int dbMiniAppType = cursor.getInt(Column.MINI_APP_TYPE.columnIndex);
            // Type 5 has no case and, like any unlisted number, falls to the default branch.
            switch (dbMiniAppType) {
                case 1:
                    event.miniApp = new ZentaniaPopOutMiniApp();
                    break;
                case 2:
                    event.miniApp = new ZentaniaNotificationMiniApp();
                    break;
                case 3:
                    event.miniApp = new ZentaniaPersistentMiniApp();
                    break;
                case 4:
                    event.miniApp = new MiniAppLauncher();
                    break;
                case 6:
                    event.miniApp = new ZentaniaHomeMiniApp();
                    break;
                // An unknown type is reported and read as the plain base type.
                default:
                    CrashReporter.reportException(context, new RuntimeException("imat - type: " + dbMiniAppType));
                    event.miniApp = new ZentaniaMiniApp();
                    break;
            }
            // The stored number is kept even when the default branch built the base type, so
            // writing the app back preserves it.
            event.miniApp.kind = dbMiniAppType;

            event.miniApp.appId = cursor.getLong(Column.APP_ID.columnIndex);
            // The id is copied onto both the event and its mini app.
            event.appId = cursor.getLong(Column.APP_ID.columnIndex);
            event.miniApp.className = cursor.getString(Column.CLASS_NAME.columnIndex);
            event.miniApp.icon = cursor.getBlob(Column.ICON.columnIndex);
            event.miniApp.bubbleBackgroundColor = cursor.getInt(Column.BUBBLE_BACKGROUND_COLOR.columnIndex);
            event.miniApp.iconOpacity = cursor.getInt(Column.ICON_OPACITY.columnIndex) - 1;
            event.miniApp.bubbleSize = cursor.getInt(Column.BUBBLE_SIZE.columnIndex);

            // NULL APP_DATA, written when extras were null, leaves extras unset.
            if (cursor.getBlob(Column.APP_DATA.columnIndex) != null) {
                Parcel parcel = Parcel.obtain();

                byte[] bytes = cursor.getBlob(Column.APP_DATA.columnIndex);
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0); // This is extremely important!
                // The app's class loader lets readBundle resolve custom Parcelable classes held in
                // the bundle.
                event.miniApp.extras = parcel.readBundle(context.getClassLoader());
                parcel.recycle();
            }
            try {
                String uri = cursor.getString(Column.CONTENT_INTENT.columnIndex);
                // Rebuilds the intent from the URI_INTENT_SCHEME string written by
                // toContentValues; a malformed string becomes a ZentaniaException, which the
                // IllegalStateException handler below does not catch.
                event.miniApp.contentIntent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                // no action stored in the uri: clear the action on the parsed intent
                if (!uri.contains(";action=")) {
                    event.miniApp.contentIntent.setAction(null);
                }
            } catch (URISyntaxException e) {
                throw new ZentaniaException("Error reading content intent from db", e);
            }

            event.miniApp.packageName = cursor.getString(Column.PACKAGE_NAME.columnIndex);
            event.miniApp.notificationBadgeNumber = cursor.getInt(Column.NOTIFICATION_BADGE_NUM.columnIndex);
            event.miniApp.contentTitle = cursor.getString(Column.CONTENT_TITLE.columnIndex);
            event.miniApp.contentText = cursor.getString(Column.CONTENT_TEXT.columnIndex);
            event.miniApp.notificationText = cursor.getString(Column.NOTIFICATION_TEXT.columnIndex);

            long dateWhen = cursor.getLong(Column.DATE_WHEN.columnIndex);
            // 0 stands for no date, matching the unset DATE_WHEN written when when is null.
            if (dateWhen != 0) {
                event.miniApp.when = new Date(dateWhen);
            }

            event.miniApp.ledArgb = cursor.getInt(Column.LED_ARGB.columnIndex);
            event.miniApp.ledOffMs = cursor.getInt(Column.LED_OFF_MS.columnIndex);
            event.miniApp.ledOnMs = cursor.getInt(Column.LED_ON_MS.columnIndex);

            if (cursor.getString(Column.SOUND.columnIndex) != null) {
                event.miniApp.sound = Uri.parse(cursor.getString(Column.SOUND.columnIndex));
            }
            // A NULL cell gives a null pattern; a non-numeric part makes Long.parseLong throw
            // NumberFormatException, which is not caught here.
            event.miniApp.vibrationPattern = splitLongs(cursor.getString(Column.VIBRATE.columnIndex));
            event.miniApp.notificationId = cursor.getInt(Column.NOTIFICATION_ID.columnIndex);

            // No zero check here, so a missing DATE_ADDED or DATE_LAST_NOTIFIED yields a Date at
            // epoch 0 rather than null.
            event.createdAt = new Date(cursor.getLong(Column.DATE_ADDED.columnIndex));
            event.updatedAt = new Date(cursor.getLong(Column.DATE_LAST_NOTIFIED.columnIndex));

            event.miniApp.isVisibleOnFullScreen = cursor.getInt(Column.IS_VISIBLE_ON_FULL_SCREEN.columnIndex) != 0;
            event.miniApp.userDismissible = cursor.getInt(Column.IS_DISMISSIBLE.columnIndex) != 0;

            int lockScreenAvailability = cursor.getInt(Column.LOCK_SCREEN_AVAILABILITY.columnIndex);
            // a stored 0 falls back to the default availability
            if(lockScreenAvailability == 0) {
                lockScreenAvailability = ZentaniaMiniApp.FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN;
            }

            event.miniApp.setLockScreenAvailability(lockScreenAvailability);

            event.miniApp.notificationSnoozeDuration = cursor.getLong(Column.NOTIFICATION_SNOOZE_DURATION.columnIndex);

            // Filters are rebuilt only when FILTERS holds a string; FILTER_LIST_TYPE picks the
            // list class and is also copied into mode, so an unknown mode gets a BrowserFilter
            // that still carries that number.
            if (cursor.getString(Column.FILTERS.columnIndex) != null) {
                int listType = cursor.getInt(Column.FILTER_LIST_TYPE.columnIndex);
                switch (listType) {
                    case BrowserFilter.FilterMode.MODE_WHITE_LIST:
                        event.miniApp.filterList = new ZentaniaApplicationFilterList.WhiteList();
                        break;
                    case BrowserFilter.FilterMode.MODE_BLACK_LIST:
                        event.miniApp.filterList = new ZentaniaApplicationFilterList.BlackList();
                        break;
                    case BrowserFilter.FilterMode.MODE_URL_WHITE_LIST:
                        event.miniApp.filterList = new ThreeFilter();
                        break;
                    case BrowserFilter.FilterMode.MODE_URL_BLACK_LIST:
                        event.miniApp.filterList = new FourFilter();
                        break;
                    default:
                        event.miniApp.filterList = new BrowserFilter();
                        break;
                }

                event.miniApp.filterList.mode = listType;
                event.miniApp.filterList.filters = splitStrings(cursor.getString(Column.FILTERS.columnIndex));
            }
        } catch (IllegalStateException e) {
            CrashReporter.reportException(context, e);
        }
        return event;
    }


    /**
     * Joins with commas and no trailing separator: {100, 200} gives 100,200, an empty array gives
     * an empty string and null stays null; splitLongs reverses each case.
     */
    private String joinLongs(long[] longArray) {
        String returnString = null;
        if (longArray != null) {
            returnString = "";
            for (int i = 0; i < longArray.length; i++) {
                returnString += longArray[i];
                if (i < longArray.length - 1) {
                    returnString += ",";
                }
            }
        }
        return returnString;
    }

    /**
     * Same joining as joinLongs for strings: [a, b] gives a,b; toContentValues calls it only with
     * non-empty lists.
     */
    private String joinStrings(ArrayList<String> strings) {
        String returnString = null;
        if (strings != null) {
            returnString = "";
            for (int i = 0; i < strings.size(); i++) {
                returnString += strings.get(i);
                if (i < strings.size() - 1) {
                    returnString += ",";
                }
            }
        }
        return returnString;
    }


    /*package*/
    long[] splitLongs(String longString) {
        // An empty string gives an empty array, as joinLongs stores one.
        long[] longArray = null;
        if (longString != null) {
            // String.split would turn an empty string into one empty element, on which parseLong
            // would throw, so the empty case is handled first.
            String[] strings = longString.isEmpty() ? new String[0] : longString.split(",");
            longArray = new long[strings.length];
            for (int i = 0; i < strings.length; i++) {
                longArray[i] = Long.parseLong(strings[i]);
            }
        }
        return longArray;
    }

    /*package*/
    ArrayList<String> splitStrings(String stringString) {
        // a,b gives a new mutable list [a, b]; String.split drops trailing empty elements, and
        // NULL gives null.
        return stringString != null ? new ArrayList<>(Arrays.asList(stringString.split(","))) : null;
    }

    // ----------------------------------------------------------------------------
    // Logging

    void logInfo(String msg) {
        CommonUtils.logMessage("<380>", msg);
    }

    static void logDebug(String msg) {
        CommonUtils.logDebug("<380>", msg);
    }

    static void logError(String msg, Throwable e) {
        CommonUtils.logError("<380>", msg, e);
    }
}
