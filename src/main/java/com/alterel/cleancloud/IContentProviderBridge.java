/*
 * Lets a host ContentProvider hand each operation to the cloud query databases. Every result type
 * pairs a handled flag with the value. When handled is false, the URI is not one of this library's
 * and the host processes the call itself.
 */
package com.alterel.cleancloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * 宿主ContentProvider转给云端查询库的接口。返回null表示不是自己的URI, 宿主自行处理
 */
public interface IContentProviderBridge {
	public static class QueryResult {
		public boolean handled;
		public Cursor result;
	}

	public static class GetTypeResult {
		public boolean handled;
		public String result;
	}

	public static class InsertResult {
		public boolean handled;
		public Uri result;
	}

	public static class DeleteResult {
		public boolean handled;
		public int result;
	}

	public static class UpdateResult {
		public boolean handled;
		public int result;
	}

	public static class BulkInsertResult {
		public boolean handled;
		public int result;
	}

	public QueryResult query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);
	public GetTypeResult getType(Uri uri);
	public InsertResult insert(Uri uri, ContentValues values);
	public DeleteResult delete(Uri uri, String selection, String[] selectionArgs);
	public UpdateResult update(Uri uri, ContentValues values, String selection, String[] selectionArgs);
	public BulkInsertResult bulkInsert(Uri uri, ContentValues[] values);
}
