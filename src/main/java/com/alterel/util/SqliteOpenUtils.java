/*
 * Opens an Android SQLite file, first read-only without localized collators, then read-write if
 * that attempt threw SQLException; returns null when both fail or when any other exception occurs.
 */
package com.alterel.util;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class SqliteOpenUtils {
    public static SQLiteDatabase OpenDatebaseProperly(String path) {
        SQLiteDatabase db = null;       
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
        } catch (SQLException e) {
            db = null;
        } catch (Exception e) {
            return null;
        }
        
        // The read-write retry runs when the read-only attempt ended in SQLException.
        if (db == null) {
            try {
                db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            } catch (SQLException e) {
                db = null;
            } catch (Exception e) {
                return null;
            }
        }
       return db;
    }
}
