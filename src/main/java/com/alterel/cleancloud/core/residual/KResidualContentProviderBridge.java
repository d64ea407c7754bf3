/*
 * Routes content-provider calls to one of two SQLite caches, one for directories and one for
 * packages, by matching the request URI against base URIs built from the glue's provider
 * authorities. The URI list and the wrapper list are filled in the same order, so the URI at index
 * i selects the wrapper at index i. Each operation returns null when no base URI matches, meaning
 * the call was not handled here. Otherwise it forwards to the matched wrapper and returns that
 * result with handled set to true.
 */
package com.alterel.cleancloud.core.residual;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.alterel.cleancloud.IContentProviderBridge;
import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.core.base.KDBUriUtils;
import com.alterel.cleancloud.core.base.ProviderDBWrapper;

import java.util.ArrayList;

public class KResidualContentProviderBridge implements IContentProviderBridge {
    /**
     * Wrapper for the directory cache. It differs from the package wrapper only in the database
     * file it opens.
     */
    static class ProviderDirCacheDB extends ProviderDBWrapper {
        KResidualCacheDb mDb;

        public ProviderDirCacheDB(Context ctx, KCleanCloudGlue glue) {
            super(ctx);
            // Switches this wrapper's inserts to replace mode before the database is created.
            super.setInsertUseReplaceMode(true);
            // Each cache has its own database file, so directory and package rows never share a
            // database.
            mDb = new KResidualCacheDb(ctx, glue, "residual_dircache.db");
        }

        @Override
        public SQLiteDatabase getDatabase() {
            return mDb.getDatabase();
        }

        @Override
        public String getTable(Uri uri) {
            return KDBUriUtils.getTable(uri);
        }
    }

    static class ProviderPkgCacheDB extends ProviderDBWrapper {
        KResidualCacheDb mDb;

        public ProviderPkgCacheDB(Context ctx, KCleanCloudGlue glue) {
            super(ctx);
            super.setInsertUseReplaceMode(true);
            mDb = new KResidualCacheDb(ctx, glue, "residual_pkgcache.db");
        }

        @Override
        public SQLiteDatabase getDatabase() {
            return mDb.getDatabase();
        }

        @Override
        public String getTable(Uri uri) {
            return KDBUriUtils.getTable(uri);
        }
    }

    /**
     * Kept parallel to mUriList: both are filled in the constructor, in the same order, and
     * getProvider pairs them by index.
     */
    private ArrayList<ProviderDBWrapper> mProviderDBList = new ArrayList<ProviderDBWrapper>(2);
    private ArrayList<Uri> mUriList = new ArrayList<Uri>(2);

    public KResidualContentProviderBridge(Context ctx, KCleanCloudGlue glue) {
        // Stays null when glue is null, and KResidualUriUtils then returns null for both base
        // URIs.
        String strProviderAuthorities = null;
        
        if (null != glue) {
        	strProviderAuthorities = glue.getDBProviderAuthorities();
        }

        // The order here must match the URI additions below: directory first, then package.
        mProviderDBList.add(new ProviderDirCacheDB(ctx,glue));
        mProviderDBList.add(new ProviderPkgCacheDB(ctx,glue));

        mUriList.add(KResidualUriUtils.getDirCacheBaseUri(strProviderAuthorities));
        mUriList.add(KResidualUriUtils.getPkgCacheBaseUri(strProviderAuthorities));
    }

    /**
     * Scans the base URIs in order, and the first match wins. For example, a package-cache URI
     * fails at index 0 and matches at index 1, so it returns the package wrapper. Returns null if
     * nothing matches.
     */
    public ProviderDBWrapper getProvider(Uri uri) {
        ProviderDBWrapper result = null;
        int idx = 0;
        for (Uri it : mUriList) {
            if (KDBUriUtils.isMyUri(it, uri)) {
                result = mProviderDBList.get(idx);
                break;
            }

            idx++;
        }

        return result;
    }

    public boolean isMyUri(Uri uri) {
        for (Uri it : mUriList) {
            if (KDBUriUtils.isMyUri(it, uri)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public QueryResult query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        QueryResult result = null;

        ProviderDBWrapper db = getProvider(uri);
        // A null result, not an empty one, tells the caller the URI belongs to neither cache.
        if (null == db)
            return result;

        result = new QueryResult();
        result.result = db.query(uri, projection, selection, selectionArgs, sortOrder);
        result.handled = true;
        return result;
    }

    @Override
    public GetTypeResult getType(Uri uri) {
        GetTypeResult result = null;
        ProviderDBWrapper db = getProvider(uri);
        if (null == db)
            return result;

        result = new GetTypeResult();
        result.result = db.getType(uri);
        result.handled = true;

        return result;
    }

    @Override
    public InsertResult insert(Uri uri, ContentValues values) {
        InsertResult result = null;
        ProviderDBWrapper db = getProvider(uri);
        if (null == db)
            return result;

        result = new InsertResult();
        result.result = db.insert(uri, values);
        result.handled = true;

        return result;
    }

    @Override
    public DeleteResult delete(Uri uri, String selection, String[] selectionArgs) {
        DeleteResult result = null;
        ProviderDBWrapper db = getProvider(uri);
        if (null == db)
            return result;

        result = new DeleteResult();
        result.result = db.delete(uri, selection, selectionArgs);
        result.handled = true;

        return result;
    }

    @Override
    public UpdateResult update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        UpdateResult result = null;
        ProviderDBWrapper db = getProvider(uri);
        if (null == db)
            return result;

        result = new UpdateResult();
        result.result = db.update(uri, values, selection, selectionArgs);
        result.handled = true;

        return result;
    }

    @Override
    public BulkInsertResult bulkInsert(Uri uri, ContentValues[] values) {
        BulkInsertResult result = null;
        ProviderDBWrapper db = getProvider(uri);
        // isMyUri applies the same match test as getProvider, so when it passes, db is the matched
        // wrapper and not null.
        if (!isMyUri(uri))
            return result;

        result = new BulkInsertResult();
        result.result = db.bulkInsert(uri, values);
        result.handled = true;

        return result;
    }
}
