/*
 * Used through @Config by GT3ActivityTest, so the activity's five-argument queries reach the
 * provider in its Bundle form.
 */
package org.evnolix.gt3r;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part of a query: a phone's ContentResolver hands the five-argument query to the
 * provider in the Bundle form, which every DocumentsProvider needs; Robolectric's passes it as it is.
 */
@Implements(ContentResolver.class)
public class ShadowBundleQueryResolver extends ShadowContentResolver {

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        ContentProvider provider = getProvider(uri);
        // Selection, its arguments and the sort order are dropped, and an authority with no
        // provider gives null.
        return provider == null ? null : provider.query(uri, projection, null, null);
    }
}
