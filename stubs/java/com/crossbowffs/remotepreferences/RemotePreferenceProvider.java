/*
 * Stand-in for com.crossbowffs.remotepreferences, which no registry serves: a ContentProvider
 * that serves the values of the SharedPreferences files it is made with, one key per query,
 * at content://AUTHORITY/FILE/KEY. Only what this app calls is here.
 */
package com.crossbowffs.remotepreferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RemotePreferenceProvider extends ContentProvider {
    private final String mAuthority;
    private final List<String> mPrefFileNames;

    public RemotePreferenceProvider(String authority, String[] prefFileNames) {
        mAuthority = authority;
        mPrefFileNames = Arrays.asList(prefFileNames);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** One row with the key's value as text, or no row when the key is not stored. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (!mAuthority.equals(uri.getAuthority()) || path.size() != 2 || !mPrefFileNames.contains(path.get(0))) {
            throw new IllegalArgumentException("Not a served preference: " + uri);
        }
        Map<String, ?> values = getContext().getSharedPreferences(path.get(0), Context.MODE_PRIVATE).getAll();
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        if (values.get(path.get(1)) != null) {
            cursor.addRow(new Object[]{String.valueOf(values.get(path.get(1)))});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
