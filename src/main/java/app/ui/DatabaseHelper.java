/*
 * Keeps one row, id 1, of table tb_a in a prebuilt SQLite file that ships in assets, holding four
 * string values. copyIfMissing must run first so the asset copy exists at the database path. After
 * that, saveData, resetData and loadData write, blank or read that row, and each of them swallows
 * any error. onCreate and onUpgrade do nothing, so the schema comes only from the copied asset
 * file.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    public final Context context;
    public SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        // Version 2 is passed to the helper, but onUpgrade is empty, so a version change alters no
        // table.
        super(context, "data.db", null, 2);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // do nothing
    }

    public void saveData(String merchantId, String type, String token, String name) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("a", merchantId);
            values.put("b", type);
            values.put("c", token);
            values.put("d", name);
            // Only updates an existing row with id 1. If that row is missing, nothing is written
            // and no error is raised.
            db.update("tb_a", values, "id='1'", null);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Writes the string 0 into all four columns of row 1 instead of deleting the row. A later
     * loadData therefore returns 0 in each of the first four slots.
     */
    public void resetData() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("a", "0");
            values.put("b", "0");
            values.put("c", "0");
            values.put("d", "0");
            db.update("tb_a", values, "id='1'", null);
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    public synchronized void close() {
        // Only openDatabase sets database, so it can still be null here.
        if (database != null) {
            database.close();
        }
        super.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //do nothing
    }

    public String[] loadData() {
        // The array has six slots but only the first four are ever filled, so slots 4 and 5 are
        // always null. Slots 0 to 3 stay empty when the row is missing or the query fails.
        String[] data = {"", "", "", "", null, null};
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM tb_a WHERE id='1'", null);

            if (c.moveToFirst()) {
                // Reads columns 1 to 4 by position and skips column 0, so the result depends on
                // the column order of the table in the asset file.
                data[0] = c.getString(1);
                data[1] = c.getString(2);
                data[2] = c.getString(3);
                data[3] = c.getString(4);
            }

            c.close();
        } catch (Exception e) {
            // Do nothing
        }
        return data;
    }

    /**
     * Overwrites the file at the database path with the bundled asset, byte for byte. IOException
     * reaches the caller, and only SQLiteException is swallowed.
     */
    public final void copyDatabaseFromAssets() throws IOException {
        try {
            AssetManager manager = context.getAssets();
            InputStream input = manager.open("data.db");

            // Path to the just created empty db
            String outFileName = String.valueOf(context.getDatabasePath("data.db"));

            // Open the empty db as the output stream
            OutputStream output = new FileOutputStream(outFileName);

            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, and the loop also stops if it returns 0.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            // Close the streams
            output.flush();
            output.close();
            input.close();
        } catch (SQLiteException e) {
            // Do nothing
        }
    }

    /**
     * Copies the asset only when no database file exists yet. getReadableDatabase first makes the
     * helper create the file and its folder, close then releases it, and the copy overwrites it.
     * IOException from the copy is swallowed.
     */
    public void copyIfMissing() {
        String myPath = String.valueOf(context.getDatabasePath("data.db"));
        File f = new File(myPath);

        boolean dbexist = f.exists();

        if (!dbexist) {
            this.getReadableDatabase();
            try {
                this.close();
                this.copyDatabaseFromAssets();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Opens a separate read-only handle and keeps it in database, which close releases. If opening
     * fails, database is left as it was.
     */
    public void openDatabase() {
        try {
            String myPath = String.valueOf(context.getDatabasePath("data.db"));
            database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            // Do nothing
        }
    }
}
