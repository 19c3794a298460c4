/*
 * Opens the SQLite file that holds the single reports table. The table is created on first open
 * and is dropped and recreated on a version upgrade, which discards every stored row.
 */
package analytics.store;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import logging.Logger;
import logging.LoggerFactory;

public class ReportsDbHelper extends SQLiteOpenHelper {
    public static final Logger logger = LoggerFactory.getLogger(ReportsDbHelper.class);
    /**
     * Raising this number triggers onUpgrade, which wipes all stored events.
     */
    private static final int DB_VERSION = 68;
    private static final String DB_NAME = "GB.db";
    /**
     * The session and counter primary key makes a second insert of the same pair fail. The date
     * column fills in automatically and drives deleteOldEntries.
     */
    private static final String CREATE_TABLE = "CREATE TABLE reports ( session TEXT,counter INTEGER,metadata BLOB,attrs TEXT,snapshot BLOB,date DATETIME DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY ( session,counter ) )";

    public ReportsDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            logger.log('d', "On create database %s with create statement %s", DB_NAME, CREATE_TABLE);
            db.execSQL(CREATE_TABLE);
        } catch (SQLException e) {
            // Errors are logged and not rethrown, so opening continues even if the table was not
            // created.
            logger.logThrowable('e', "Invalid sql statement", e);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            logger.log('w', "On upgrade from %d to %d", oldVersion, newVersion);
            db.execSQL("DROP TABLE IF EXISTS reports");
            this.onCreate(db);
        } catch (SQLException e) {
            logger.logThrowable('e', "Invalid sql statement", e);
        }

    }
}
