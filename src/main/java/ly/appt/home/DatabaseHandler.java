/*
 * Appends each downloaded string as a row of one SQLite table, whose autoincremented id records
 * insertion order, and getAllResponses sorts on that id to return them newest first. Each method
 * opens and closes the database itself; the package-private constructor lets a subclass keep the
 * same table in another database file.
 */
package ly.appt.home;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every ad data response downloaded from the ad server. A response may be null (nothing
 * came back); it is stored as NULL and read back as null.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this makes onUpgrade drop the table, losing every stored response.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_RESPONSES = "responses";
    private static final String KEY_ID = "id";
    private static final String KEY_RESPONSE = "response";

    public DatabaseHandler(Context context) {
        this(context, "adsManager");
    }

    DatabaseHandler(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses an id, so sorting by id matches insertion order even after
        // rows are removed.
        db.execSQL("CREATE TABLE " + TABLE_RESPONSES + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_RESPONSE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESPONSES);
        onCreate(db);
    }

    public void addResponse(String response) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_RESPONSE, response);
        db.insert(TABLE_RESPONSES, null, values);
        db.close();
    }

    /**
     * All stored responses, the latest first.
     */
    public List<String> getAllResponses() {
        List<String> responses = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // An empty table gives an empty list, so a caller's get(0) then throws, which
        // ExitActivity's catch absorbs.
        Cursor cursor = db.query(TABLE_RESPONSES, new String[]{KEY_RESPONSE}, null, null, null, null, KEY_ID + " DESC");
        while (cursor.moveToNext()) {
            responses.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return responses;
    }
}
