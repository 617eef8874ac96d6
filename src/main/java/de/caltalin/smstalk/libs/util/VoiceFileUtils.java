package de.caltalin.smstalk.libs.util;

import android.os.Environment;

import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.io.File;

public class VoiceFileUtils {

    public static String findLatestVoiceFileUri() {
        SmsTalkSettings.logInfo("SMS Talk ContentProviderUtils", "Searching WA Voice File");
        // These paths start with "/" because fileExists appends them to the external storage root.
        boolean exists = fileExists("/WhatsApp/Media/WhatsApp Voice Notes/");
        boolean waplusexists = fileExists("/GBWhatsApp/Media/GBWhatsApp Voice Notes/");
        SmsTalkSettings.logInfo("SMS Talk ContentProviderUtils", "WA exists: "+exists+", WAPlus exists: "+waplusexists);

        if (!exists && !waplusexists) {SmsTalkSettings.logInfo("SMS Talk ContentProviderUtils", "Neither WA nor WAP exists"); return null;}
        File WA = null;File WAP = null;
        if (exists) {WA = findLatestVoiceFile(false);}
        if (waplusexists) {WAP = findLatestVoiceFile(true);}

        if (WA != null) {
            if (WAP == null) {
                SmsTalkSettings.logInfo("SMS Talk ContentProviderUtils", "Found WA file, WAP is null");
                return "file://" + WA.getAbsolutePath();
            } else {
                SmsTalkSettings.logInfo("SMS Talk ContentProviderUtils", "Found WA and WAP file!");
                // On equal timestamps newerOf returns its second argument, the WAP file.
                return "file://" + newerOf(WA, WAP).getAbsolutePath();
            }
        } else if (WAP != null) {
            SmsTalkSettings.logInfo("SMS Talk ContentProviderUtils", "Found WAP file, WA is null");
            return "file://" + WAP.getAbsolutePath();
        } else {SmsTalkSettings.logInfo("SMS Talk ContentProviderUtils", "Both locations are null, exiting"); return null;}
    }

    private static File newerOf(File a, File b) {
        // Strictly greater, so a tie goes to b.
        if (a.lastModified() > b.lastModified()) {
            return a;
        } else {
            return b;
        }
    }

    private static File findLatestVoiceFile(boolean whatsappPlus) {
        SmsTalkSettings.logInfo("SMS Talk ContentProviderUtils", "Finding last WA Voice File");
        String waDirPath = whatsappPlus ? "/GBWhatsApp/Media/GBWhatsApp Voice Notes/" : "/WhatsApp/Media/WhatsApp Voice Notes/"; if (whatsappPlus) {SmsTalkSettings.logInfo("SMS Talk ContentProviderUtils", "Checking WA Plus now");}
        File waDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + waDirPath);
        if (!waDir.exists()) {SmsTalkSettings.logInfo("SMS Talk ContentProviderUtils", waDir.getAbsolutePath() + " does not exist."); return null;}
        // Picks the newest subfolder first and only then the newest file in it, so a newer file
        // sitting in an older subfolder is not found.
        File mostRecentDir = findLatestFileIn(waDir, true);
        if (mostRecentDir == null) {SmsTalkSettings.logInfo("SMS Talk ContentProviderUtils", "Most recent Dir = null"); return null;}
        File mostRecentFile = findLatestFileIn(mostRecentDir, false);
        if (mostRecentFile == null) {SmsTalkSettings.logInfo("SMS Talk ContentProviderUtils", "Most recent file = null"); return null;}
        SmsTalkSettings.logInfo("SMS Talk ContentProviderUtils", "Found a file! " + mostRecentFile.getAbsolutePath());
        return mostRecentFile;
    }

    private static File findLatestFileIn(File voiceDir, boolean directoriesOnly) {
        File mostRecentFile = null;
        // Starting at 0 means entries reporting lastModified 0, which File does on error, are
        // never chosen.
        long lastModified = 0;
        File[] files = voiceDir.listFiles();
        // listFiles returns null when voiceDir is not a directory or cannot be read.
        if (files == null) {
            return null;
        }
        SmsTalkSettings.logWarning("SMS Talk ContentProviderUtils", "Analyzing directory: " + voiceDir.getAbsolutePath());
        for (File file : files) {
            SmsTalkSettings.logWarning("SMS Talk ContentProviderUtils", "Analyzing: " + file.getName());
            // Keeps only directories in directory mode and only non-directories in file mode.
            if (file.isDirectory() == directoriesOnly) {
                long newLastModified = file.lastModified();
                // In file mode only names ending in ".opus" qualify, and the suffix test is
                // case-sensitive.
                if ((!file.getName().endsWith(".opus") && !directoriesOnly)) {continue;}
                // Strictly greater, so among equal timestamps the first in listFiles order wins,
                // and that order is not guaranteed.
                if (newLastModified > lastModified) {
                    lastModified = newLastModified;
                    mostRecentFile = file;

                }
            }
        }
        return mostRecentFile;
    }

    public static boolean fileExists(String extraStoragePath) {
        // Prefixes the external storage root, so "/Foo/" becomes a path such as
        // "/storage/emulated/0/Foo/"; the exact root depends on the device.
        File waDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + extraStoragePath);
        return waDir.exists();
    }
}
