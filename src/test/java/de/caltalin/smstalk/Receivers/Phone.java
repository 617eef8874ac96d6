package de.caltalin.smstalk.Receivers;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.util.PermissionUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the phone and the apps the starts listen to: the app's state as the user leaves
 * it, and content providers of the phone or of other apps (contacts, SMS inbox, K-9's messages)
 * that answer every query with fixed rows and record the last update.
 */
public class Phone extends ContentProvider {
    private String[] columns;
    private Object[][] rows;
    String updated;

    /** The main preferences the screens write, set to "always" active after the tutorial, with the required permissions granted. */
    static SharedPreferences activeAlways() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtils.toPermissionStrings(PermissionUtils.getMissingPermissions(app)));
        new PreferenceStore(app, 0).putBooleans(new int[]{63, 33}, new boolean[]{false, true});
        return app.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
    }

    /** The phone's SMS service, so that SmsManager sends (Robolectric records what is sent). */
    static void smsService() {
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder")
                        ? new Binder() : ReflectionHelpers.defaultValueForType(method.getReturnType().getName())));
    }

    /** Installs a provider under the given authority that answers every query with these rows. */
    static Phone provider(String authority, String[] columns, Object[]... rows) {
        Phone provider = Robolectric.setupContentProvider(Phone.class, authority);
        provider.columns = columns;
        provider.rows = rows;
        return provider;
    }

    /** The next service the app started, checked to be of the given class. */
    static Intent nextService(Class<?> service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        updated = selection + " " + values;
        return 1;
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
}
