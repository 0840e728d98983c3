/*
 * Checks the OAID lookup on a Robolectric device in two cases. In the first, no service answers,
 * and the call must block for roughly three to six seconds of wall time and then return an empty
 * string. In the second, the manufacturer field is set and a content provider is registered under
 * that maker's authority, and the lookup must return the value the provider serves.
 */
package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The OAID, empty within about 3.2 s when no service answers, else from the maker's lookup. */
@RunWith(RobolectricTestRunner.class)
public class OaidTest {

    /** The id provider of a device whose maker serves the OAID through a content provider. */
    public static class MakerIdProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns the same single-column, single-row cursor, whatever URI,
            // projection or selection it is given.
            MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
            cursor.addRow(new Object[]{"0f1e2d3c4b5a6978"});
            return cursor;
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void emptyWhenNoServiceAnswersElseTheMakersId() {
        // The advertising-id service binds here but never answers while the main thread waits.
        Application app = RuntimeEnvironment.getApplication();
        // Wall-clock time is used because getOaid blocks the calling thread itself. The bounds of
        // 3000 to 6000 ms accept a timeout of about 3.2 s and reject both an instant return and
        // one that never ends.
        long start = System.currentTimeMillis();
        assertEquals("", OaidHelper.getOaid(app));
        long waited = System.currentTimeMillis() - start;
        assertTrue("waited " + waited, waited >= 3000 && waited < 6000);

        // The manufacturer has to be changed before the provider is registered and before getOaid
        // runs, because it picks which lookup is used.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "meizu");
        Robolectric.setupContentProvider(MakerIdProvider.class, "com.meizu.flyme.openidsdk");
        // The result is exactly the row that MakerIdProvider.query returns.
        assertEquals("0f1e2d3c4b5a6978", OaidHelper.getOaid(app));
    }
}
