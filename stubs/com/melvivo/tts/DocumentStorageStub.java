/*
 * Keeps each picked document as a cache-dir file, named by the URI's last path segment, so tests
 * read exactly what the plugin wrote.
 */
package com.melvivo.tts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's document storage that the picker's content:// URIs point at: keeps
 * each document as a file in the cache dir, opens it in the mode asked for and answers the delete
 * call that DocumentsContract.deleteDocument makes.
 */
public class DocumentStorageStub extends ContentProvider {
    public static final String AUTHORITY = "com.melvivo.tts.documents";

    public static File file(Context context, Uri document) {
        return new File(context.getCacheDir(), document.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(getContext(), uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("android:deleteDocument".equals(method)) file(getContext(), extras.getParcelable("uri")).delete();
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
