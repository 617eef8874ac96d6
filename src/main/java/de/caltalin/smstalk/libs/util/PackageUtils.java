/*
 * Queries the package manager and system services about installed apps, this app's own metadata,
 * running services, the foreground app, usage access and the signing certificate. Most lookups
 * catch NameNotFoundException and return a sentinel (false, null, -1, "null" or a question-mark
 * icon) instead of throwing. Foreground detection runs through getTopActivity. On Lollipop and
 * later it needs usage access, checked by hasUsageStatsPermission and granted on the screen opened
 * by getUsageAccessIntent, and it yields a package name. Earlier it yields an activity class name,
 * so isTopActivity and isAnyTopActivity add prefix matching.
 */
package de.caltalin.smstalk.libs.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import de.caltalin.smstalkdemo.R;

import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

@SuppressWarnings("deprecation")
public class PackageUtils {

    @SuppressWarnings("deprecation")
    public static boolean isPackageInstalled(Context context, String packagename) {
        if (packagename == null) {
            return false;
        }
        try {
            // Only whether the lookup throws matters; the returned info is discarded.
            context.getPackageManager().getApplicationInfo(packagename, 0);
            SmsTalkSettings.logInfo("SMS Talk PackageUtils", packagename + " found.");
            return true;
        } catch (NameNotFoundException e) {
            SmsTalkSettings.logInfo("SMS Talk PackageUtils", packagename + " not found.");
            return false;
        }
    }

    public static boolean isDebuggable(Context ctx) {
        boolean debuggable = false;
        ApplicationInfo ai = ctx.getApplicationInfo();
        // The flag is set when the manifest marks the app debuggable.
        if ((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            debuggable = true;
        }

        return debuggable;
    }

    public static Intent getLaunchIntent(Context context, String packagename) {
        return context.getPackageManager().getLaunchIntentForPackage(packagename);
    }

    public static String findAppSourceDir(Context context) {
        String sourceDir = null;
        // Scans installed apps in package-manager order and keeps the first whose package name
        // contains the prefix, so variant packages also match and list order decides which wins;
        // gives null when none match.
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.contains("de.caltalin.smstalk")) {
                sourceDir = packageInfo.sourceDir;
                break;
            }
        }
        return sourceDir;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isAccessibilityServiceEnabled(Context context, String service) {
        // The secure setting is a colon-separated list of enabled service component names; each
        // entry is compared case-insensitively, so service must be given in the same
        // component-name form the setting stores.
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

        String settingValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // Null when the setting has never been written; that is reported as not enabled.
        if (settingValue != null) {
            colonSplitter.setString(settingValue);
            while (colonSplitter.hasNext()) {
                String accessibilityService = colonSplitter.next();
                if (accessibilityService.equalsIgnoreCase(service)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getInstallerPackage(Context context) {
        final PackageManager pkg = context.getPackageManager();
        Method pmGetInstallerPackage;
        try {
            // Resolves a one-String-argument PackageManager method by the name
            // ErrorFormatter.decode returns and calls it on this app's package name; the handled
            // failures and a null result all yield the literal string "null", not a null
            // reference.
            pmGetInstallerPackage = PackageManager.class.getMethod(ErrorFormatter.decode(""), String.class);
        } catch (NoSuchMethodException e) {
            return "null";
        }
        if (pmGetInstallerPackage == null) {
            return "null";
        }
        String str = "null";
        try {
            str = (String) pmGetInstallerPackage.invoke(pkg, context.getPackageName());
            if (str == null) str = "null";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;

    }

    public static int getVersionCode(Context context, String packagename) {
        SmsTalkSettings.logInfo("SMS Talk PackageUtils", "Getting Versionnumber from " + packagename);
        try {
            // Returns -1 when packagename is not installed.
            return context.getPackageManager().getPackageInfo(packagename, 0).versionCode;
        } catch (NameNotFoundException e) {
            SmsTalkSettings.logInfo("SMS Talk PackageUtils", "Could not get Versionnumber!");
            e.printStackTrace();
        }
        return -1;
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares the fully qualified service class name exactly.
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty result from getTopActivity (no usage access or no data) counts as not on top. From
     * Lollipop on, running is a package name, so a name that starts with it matches: running
     * "com.example.app" accepts "com.example.app.MainActivity".
     */
    public static boolean isTopActivity(Context context, String activityName) {
        String running = getTopActivity(context);
        SmsTalkSettings.logInfo("SMS Talk PackageUtils", "Current Top Activity: " + running);
        if (running.equals("")) {
            return false;
        } else if (activityName.equals(running)) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  // Needed because getRunningTasks()/UsageStats can now only access the left part of the activity name
            return activityName.startsWith(running);
        } else {
            return false;
        }
    }

    /**
     * Checks every name for an exact match or a trailing-"*" wildcard before running the Lollipop
     * prefix pass: "com.example.*" is stripped to "com.example." and matches any running name
     * starting with it.
     */
    public static boolean isAnyTopActivity(Context context, String[] activityNames) {
        String running = getTopActivity(context);
        SmsTalkSettings.logInfo("SMS Talk PackageUtils", "Current Top Activity: " + running);
        if (running.equals("")) {
            return false;
        } else {
            for (String name : activityNames) {
                if (name.equals(running)) {
                    return true;
                }
                if (name.endsWith("*")) {
                    if (running.startsWith(stripLastChar(name))) {
                        return true;
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  // Needed because getRunningTasks()/UsageStats can now only access the left part of the activity name
                for (String name : activityNames) {
                    if (name.startsWith(running)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static Drawable getAppIcon(Context context, String packagename) {
        return getAppIconOrFallback(context, packagename, null);
    }

    /**
     * Returns the icon of packagename if installed, else the icon of the first installed fallback
     * in array order, else the question-mark drawable; a null packagename or null fallbacks goes
     * straight to that default. Fallback icons come through getAppIcon with no further fallbacks,
     * so there is no chain.
     */
    public static Drawable getAppIconOrFallback(Context context, String packagename, String[] fallbacks) {
        if (packagename != null) {
            try {
                return context.getPackageManager().getApplicationIcon(packagename);
            } catch (NameNotFoundException e) {
                if (fallbacks != null) {
                    for (String fallback : fallbacks) {
                        if (isPackageInstalled(context, fallback)) {
                            return getAppIcon(context, fallback);
                        }
                    }
                }
            }
        }

        return ContextCompat.getDrawable(context, R.drawable.ic_question_mark);
    }

    public static String getDefaultSmsPackage(Context context) {
        // Before KitKat there is no default-SMS-app API, so a fixed package name is returned
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return "de.caltalin.smstalkdemo";
        }
        return Telephony.Sms.getDefaultSmsPackage(context);
    }

    /**
     * Needs a non-empty string; callers here only pass names ending in "*", so at least one
     * character is present.
     */
    private static String stripLastChar(String string) {
        return string.substring(0, string.length() - 1);
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    public static String getTopActivity(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without usage access this returns "", which the callers treat as unknown.
            if (!hasUsageStatsPermission(context)) {return "";}
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
            long time = System.currentTimeMillis();
            // Queries the last 5 hours: 1000 * 60 * 60 * 5 = 18,000,000 ms, which fits in int
            // before the long subtraction.
            List<UsageStats> appList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60 * 60 * 5, time);

            if (appList != null) {
                // Keyed by last-used time so lastKey is the most recent app; entries with equal
                // timestamps overwrite each other and the later one in list order is kept.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                for (UsageStats usageStats : appList) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (!mySortedMap.isEmpty()) {
                    // This is a package name, not an activity class, which is why the callers fall
                    // back to prefix matching.
                    return mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                }
            }
            return "";
        } else {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Before Lollipop, getRunningTasks(1) gives the front task, whose top activity is a
            // fully qualified class name.
            List<ActivityManager.RunningTaskInfo> services = activityManager.getRunningTasks(1);
            if (services == null) {
                return "";
            } else {
                return services.get(0).topActivity.getClassName();
            }
        }
    }

    @SuppressLint("NewApi")
    public static boolean hasUsageStatsPermission(Context context) {
        // Before Lollipop there is no usage-access app-op, so access is treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo;
            try {
                applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
                // Only MODE_ALLOWED counts; MODE_DEFAULT and any other mode are reported as not
                // granted.
                return (mode == AppOpsManager.MODE_ALLOWED);

            } catch (NameNotFoundException e) {
                return false;
            }
        } else {
            return true;
        }
    }

    @SuppressLint("InlinedApi")
    public static Intent getUsageAccessIntent(boolean forcesec) {
        // Null below Lollipop, where there is no usage-access screen; forcesec opens the general
        // security settings instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        if (forcesec) {
            return new Intent(Settings.ACTION_SECURITY_SETTINGS);
        } else {
            return new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        }
    }

    public static boolean hasPermission(Context context, String packageName, String permission) {
        return (context.getPackageManager().checkPermission(
                permission, packageName) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean signaturesMatch(Context context, String packageName, String otherPackageName) {
        // True only for SIGNATURE_MATCH; unsigned or unknown packages return other codes and so
        // give false.
        return context.getPackageManager().checkSignatures(packageName, otherPackageName) == PackageManager.SIGNATURE_MATCH;
    }

    @SuppressWarnings("WrongConstant")
    public static String getCertificateCheck(Context context) {
        final PackageManager pkg = context.getPackageManager();
        final String packageName = context.getPackageName();
        Method pmGetInstallerPackage;
        try {
            pmGetInstallerPackage = PackageManager.class.getMethod(ErrorFormatter.decode(""), String.class, int.class);
        } catch (NoSuchMethodException e) {
            return "null";
        }
        PackageInfo packageInfo=null;
        boolean success=true;
        if (pmGetInstallerPackage == null) {
            return "null";
        }
        try {
            packageInfo = (PackageInfo) pmGetInstallerPackage.invoke(pkg, packageName, PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            e.printStackTrace();
            return "null";
        }
        // Only the first signature is examined.
        byte[] signature = packageInfo.signatures[0].toByteArray();
        ByteArrayInputStream stream = new ByteArrayInputStream(signature);
        CertificateFactory cf=null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
            success=false;
        }
        X509Certificate cert=null;
        if (cf!=null) {
            try {
                cert = (X509Certificate) cf.generateCertificate(stream);
            }catch (CertificateException e){
                e.printStackTrace();
                success=false;
            }
        }
        // Stays the result when the factory or certificate parsing failed.
        String output = "ERROR FOR C-CHECK\n";
        String certName = ErrorFormatter.decode("");
        if (success) {
            boolean license = SmsTalkSettings.isLicensed();
            String outputpre;
            if (cert!=null && cert.getSubjectDN().toString().contains(certName)&&cert.getIssuerDN().toString().contains(certName)&&!license){outputpre = "CFORBY: 43\n";} else {outputpre = "CFORBY: null\n";}
            // getSerialNumber is a BigInteger, so concatenation gives its decimal form for the
            // comparison.
            if ((cert.getSerialNumber()+"").equals(context.getString(R.string.code))&&!license){output = outputpre + "CSN: 43\n";} else {output = outputpre + "CSN: null\n";}
        }
        return output;
    }
}
