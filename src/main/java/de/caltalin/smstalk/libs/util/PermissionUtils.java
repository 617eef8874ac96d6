/*
 * Lists the permissions the app asks for in the Permission enum and answers three questions: are
 * all required ones granted, are the ones that are neither required nor optional granted, and
 * which are still missing. Each entry carries a permission string, a required flag, an optional
 * flag tied to a companion package, and the minimum SDK from which it is requested.
 * getMissingPermissions returns entries in enum order, and toPermissionStrings turns them into a
 * String array.
 */
package de.caltalin.smstalk.libs.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtils {

    public static boolean hasRequiredPermissions(Context context) {
        // Below Marshmallow permissions are granted at install time, so there is nothing to check
        // at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (Permission permission : Permission.values()) {
            // Required entries are checked whatever their minSdkVersion says.
            if (permission.required && ContextCompat.checkSelfPermission(context, permission.permissionName) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasOptionalPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (Permission permission : Permission.values()) {
            // Checks only entries that are neither required nor optional and whose minSdkVersion
            // is reached; on an Oreo device ANSWER_PHONE_CALLS is checked while READ_CALL_LOG
            // (Pie) is skipped.
            if (!permission.required && !permission.optional && permission.minSdkVersion <= Build.VERSION.SDK_INT && ContextCompat.checkSelfPermission(context, permission.permissionName) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike the two checks above, this has no early return below Marshmallow; it filters by
     * minSdkVersion and companion package instead.
     */
    public static ArrayList<Permission> getMissingPermissions(Context context) {
        ArrayList<Permission> missingpermissions = new ArrayList<>();
        for (Permission permission : Permission.values()) {
            boolean request = permission.minSdkVersion <= Build.VERSION.SDK_INT;
            // Optional entries are custom permissions declared by another app and exist only while
            // that app is installed, so they are requested only if appPackage is present.
            if (permission.optional && !PackageUtils.isPackageInstalled(context, permission.appPackage)) {
                request = false;
            }

            if (request && ContextCompat.checkSelfPermission(context, permission.permissionName) == PackageManager.PERMISSION_DENIED) {
                missingpermissions.add(permission);
            }
        }
        return missingpermissions;
    }


    public static String[] toPermissionStrings(ArrayList<Permission> permissionsList){
        // A null list gives an empty array rather than null.
        if (permissionsList==null){return new String[0];}

        String[] permissions = new String[permissionsList.size()];

        for(int i = 0; i < permissionsList.size(); i++){
            permissions[i] = permissionsList.get(i).permissionName;
        }
        return permissions;
    }


    /**
     * The constructor takes, in order, the permission string, required, optional, the companion
     * package (null unless optional) and the minimum SDK level.
     */
    public enum Permission {
                    PROCESS_OUTGOING_CALLS(Manifest.permission.PROCESS_OUTGOING_CALLS, true, false, null, Build.VERSION_CODES.BASE),
                    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE, true, false, null, Build.VERSION_CODES.BASE),
                    SEND_SMS(Manifest.permission.SEND_SMS, true, false, null, Build.VERSION_CODES.BASE),
                    ACCESS_NETWORK_STATE(Manifest.permission.ACCESS_NETWORK_STATE, true, false, null, Build.VERSION_CODES.BASE),
                    RECEIVE_SMS(Manifest.permission.RECEIVE_SMS, true, false, null, Build.VERSION_CODES.BASE),
                    READ_CONTACTS(Manifest.permission.READ_CONTACTS, true, false, null, Build.VERSION_CODES.BASE),
                    MODIFY_AUDIO_SETTINGS(Manifest.permission.MODIFY_AUDIO_SETTINGS, true, false, null, Build.VERSION_CODES.BASE),
                    BLUETOOTH(Manifest.permission.BLUETOOTH, true, false, null, Build.VERSION_CODES.BASE),
                    RECEIVE_BOOT_COMPLETED(Manifest.permission.RECEIVE_BOOT_COMPLETED, true, false, null, Build.VERSION_CODES.BASE),
                    WAKE_LOCK(Manifest.permission.WAKE_LOCK, true, false, null, Build.VERSION_CODES.BASE),
                    BROADCAST_STICKY(Manifest.permission.BROADCAST_STICKY, true, false, null, Build.VERSION_CODES.BASE),
                    READ_SMS(Manifest.permission.READ_SMS, true, false, null, Build.VERSION_CODES.BASE),
                    READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE, true, false, null, Build.VERSION_CODES.JELLY_BEAN),
                    K9_READ_MESSAGE("com.fsck.k9.permission.READ_MESSAGES", false, true, "com.fsck.k9", Build.VERSION_CODES.BASE),
                    KAITEN_READ_MESSAGE("com.kaitenmail.permission.READ_MESSAGES", false, true, "com.kaitenmail", Build.VERSION_CODES.BASE),
                    ANSWER_PHONE_CALLS("android.permission.ANSWER_PHONE_CALLS", false, false, null, Build.VERSION_CODES.O),
                    READ_CALL_LOG(Manifest.permission.READ_CALL_LOG, false, false, null, Build.VERSION_CODES.P),
                    KAITEN_FREE_READ_MESSAGE("com.kaitenmail.adsupported.permission.READ_MESSAGES", false, true, "com.kaitenmail.adsupported", Build.VERSION_CODES.BASE);

        final String permissionName;
        final boolean required;
        final boolean optional;
        final String appPackage;
        final int minSdkVersion;

        Permission(String permissionName, boolean required, boolean optional, String packageName, int minSdkVersion) {
            this.permissionName = permissionName;
            this.required = required;
            this.optional = optional;
            appPackage = packageName;
            this.minSdkVersion = minSdkVersion;
        }

    }
}
