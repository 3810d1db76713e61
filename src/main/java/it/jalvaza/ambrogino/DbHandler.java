/*
 * Stores app log lines in one SQLite table. addLog inserts a message and the column default stamps
 * the time; GetLogs reads every row newest first as string maps keyed "id", "timestamp" and
 * "message"; DeleteAllLogs empties the table. Each of these three methods opens the database and
 * closes it again before returning.
 */
package it.jalvaza.ambrogino;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class DbHandler extends SQLiteOpenHelper {

    private static final String TAG = "DictionaryDatabase";

    private static final String DATABASE_NAME = "AMBROGINO_LOCAL_DB";
    private static final String TABLE_LOGS = "LOGS";

    private static final String KEY_ID = "id";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TIMESTAMP = "timestamp";

    /**
     * Raising this number makes onUpgrade run on the next open, which drops the table and loses
     * every stored log.
     */
    private static final int DATABASE_VERSION = 1;

    private final Context helperContext;
    private SQLiteDatabase mDatabase;

    public DbHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        helperContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Inserts only supply the message: SQLite's CURRENT_TIMESTAMP default fills the timestamp,
        // and the AUTOINCREMENT id gives the insertion order that GetLogs sorts by.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_LOGS + "(" +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                KEY_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP," +
                KEY_MESSAGE + " TEXT)";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGS);
        onCreate(db);
    }

    public void addLog(String message) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cValues = new ContentValues();
        // No timestamp is put here, so the column default records the time of this insert.
        cValues.put(KEY_MESSAGE, message);
        db.insert(TABLE_LOGS, null, cValues);
        db.close();
    }

    public ArrayList<HashMap<String, String>> GetLogs() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<HashMap<String, String>> messageList = new ArrayList<>();
        // strftime rewrites the timestamp as day/month/year hours:minutes:seconds, and the alias
        // gives the column back the name "timestamp" so getColumnIndex still finds it; ordering by
        // id descending lists the newest entry first.
        String query = "SELECT " + KEY_ID + ", " + "strftime('%d/%m/%Y %H:%M:%S'," + KEY_TIMESTAMP + ") " + KEY_TIMESTAMP + ", " + KEY_MESSAGE + " FROM " + TABLE_LOGS + " ORDER BY " + KEY_ID + " DESC" ;
        Cursor cursor = db.rawQuery(query, null);
        // An empty table yields an empty list, never null.
        while (cursor.moveToNext()) {
            HashMap<String, String> message = new HashMap<>();
            message.put(KEY_ID, cursor.getString(cursor.getColumnIndex(KEY_ID)));
            message.put(KEY_TIMESTAMP, cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP)));
            message.put(KEY_MESSAGE, cursor.getString(cursor.getColumnIndex(KEY_MESSAGE)));
            messageList.add(message);
        }
        cursor.close();
        db.close();
        return messageList;
    }

    public void DeleteAllLogs() {
        SQLiteDatabase db = this.getWritableDatabase();
        Log.w(TAG, "Delete all logs");
        // Removes the rows but keeps the table, so AUTOINCREMENT goes on from the last id used
        // instead of starting again at 1.
        db.execSQL("DELETE FROM " + TABLE_LOGS);
        db.close();
    }
}
