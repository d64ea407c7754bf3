/*
 * Base SQLite open helper for cloud databases that routes opening, closing and reference counting
 * through a ref holder built from the context and database name. getWritableDatabase opens the
 * database and runs an overridable index-building hook inside a transaction. Version changes in
 * either direction go through onVersionChange. An upgrade wipes the database and recreates it via
 * onCreate, while a downgrade does nothing unless overridden.
 */
package com.alterel.cleancloud.core.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.alterel.cleancloud.core.util.KDBUtils;

public abstract class CleanCloudDbOpenHelper extends SQLiteOpenHelper implements IMyDBRefOpenHelper {
    
    protected SQLiteDBRefHolder mDbRefHolder;
	public CleanCloudDbOpenHelper(Context context, String name, int version) {
        super(context, name, null, version);
        mDbRefHolder = new SQLiteDBRefHolder(context, name);
    }
	
	private boolean bIndexBuild = false;
	protected void myBuildIndex(SQLiteDatabase db){
	}
	
	
	protected void onCreateBuildIndex(SQLiteDatabase db){
		if (bIndexBuild)
    		return;
		myBuildIndex(db);
	}
	
	protected void buildIndex(SQLiteDatabase db){
		if (bIndexBuild)
    		return;
    	
    	if (null == db)
    		return;
    	// Exceptions and Errors are both printed and swallowed, so a failed index build rolls back
    	// without failing the open.
    	try {
    		db.beginTransaction();
    		myBuildIndex(db);
            db.setTransactionSuccessful();
        } catch(Exception ex) {
            ex.printStackTrace();
        } catch(Error er){
        	er.printStackTrace();
        }
        finally {
            try {
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
        }
	}
	
	protected void onVersionChange(SQLiteDatabase db, int oldVersion, int newVersion) {
	    if (oldVersion > newVersion) {
    		realDowngrade(db, oldVersion, newVersion);
    	}
    	else if (oldVersion < newVersion) {
    		realUpgrade(db, oldVersion, newVersion);
    	}
	}
	
	protected void realUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // Upgrades discard all existing tables and data rather than migrating them.
	    KDBUtils.clearDatabase(db);
    	this.onCreate(db);
	}
	
	protected void realDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    onVersionChange(db, oldVersion, newVersion);
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    onVersionChange(db, oldVersion, newVersion);
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = null;		
		// A SQLiteException yields null instead of propagating, so callers must check the result.
		try {
			db = super.getWritableDatabase();		
			buildIndex(db);
		} catch (SQLiteException e) {
		}
		return db;
	}
	
	@Override
    public SQLiteDatabase myGetWritableDatabase() {
	    return mDbRefHolder.myGetWritableDatabase(this);
	}
	
	@Override
	public SQLiteDatabase myGetReadableDatabase() {
	    return mDbRefHolder.myGetReadableDatabase(this);
	}
	
	@Override
	public void myClose() {
	    mDbRefHolder.myClose(this);
	}
	
	@Override
	public void acquireReference() {
	    mDbRefHolder.acquireReference(this);
	}
	
	@Override
	public void releaseReference() {
	    mDbRefHolder.releaseReference(this);
	}
	
}
