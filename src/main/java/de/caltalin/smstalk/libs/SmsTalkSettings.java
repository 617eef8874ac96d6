/*
 * Builds one settings snapshot from three PreferenceStore instances (0, 3 and 8) in a single
 * constructor pass, fixing inconsistent or stale values as it reads them and writing those fixes
 * back. Related values are grouped into nested holder objects for toggles, locale, voice, message
 * sources and reply options. After reading store 0, the constructor runs migrateSettings for
 * stores older than version 119, then reads the voice settings and packs them with
 * buildVoiceBundle, and finally reads the audio calibration. Static helpers write single settings
 * back (master switch, calibration, search app), parse locale strings and build service names that
 * depend on the API level.
 */
package de.caltalin.smstalk.libs;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalk.libs.util.PackageUtils;
import de.caltalin.smstalk.libs.util.UiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SmsTalkSettings {

    /**
     * substring(0, 3) keeps only the first three characters, so this is "3.5".
     */
    public final static String VERSION_PREFIX  = "3.5.2.1".substring(0, 3);
    public final static Date   BUILD_DATE = new Date(1540386317233l);

    /**
     * Activation switches read from store 0; notDisabled is never stored and is derived from
     * disabled after the constructor has corrected the toggles.
     */
    public static class Toggles {
        public Boolean enabled;
        public Boolean carMode;
        public Boolean bluetooth;
        public Boolean headset;
        public Boolean navigation;
        public Boolean disabled;
        public Boolean notDisabled;

       /**
        * Returns the six stored switches in the order enabled, carMode, bluetooth, headset,
        * navigation, disabled; notDisabled is left out.
        */
       public boolean[] toArray() {
           boolean[] t = {enabled, carMode, bluetooth, headset, navigation, disabled};
           return t;
       }
    }
    
    public static boolean isLicensed() {
        return false;
    }
    

	/* Subclasses as containers */
    public static class VoiceConfig {
    	public String   lang;
		public boolean  online;
		public boolean  offline;
		public boolean  custom;
		public String   customAppName;
		public String   customPackage;
		public boolean  ask;
		public String   activeSecs;
		public String   reply1;
		public String   reply2;
		public String   reply3;
		public Bundle   resultBundle;
		public boolean  intro;
    }
        
    public static class FeatureFlags {
    	public boolean readSms;
    	public boolean readEmail;
    	public boolean readGtalk;
    	public boolean readKakao;
    	public boolean readWhatsapp;
    	public boolean readFacebook;
    	public boolean readGvoice;
    	public boolean readThreema;
    	public boolean readTelegram;
        public boolean readViber;
        public boolean readWire = true;	// no checkbox, always on
    }

    /**
     * Held in messageOptions; replyMode is parsed from the string at key 109 and may be folded on
     * old API levels.
     */
    public static class ServiceOptions {
    	public int     replyMode;
    	public String  replyText;
		public boolean replyContactsOnly;
		public boolean limitReplies;
    }

    /**
     * languageIds is either the stored list or the single entry "disabled", and enabled is true
     * exactly when the stored list was kept.
     */
    public static class LocaleSettings {
		public String         ttsLanguage;
		public String         receivedFormat;
		public String         askQuestion;
		public int            speechRate;
		public int            delaySecs;
		public boolean        enabled;
		public ArrayList<String> languageIds;
    }
    

	/**
	 * Read from store 8 at the end of the constructor; setCalibration writes the two index keys.
	 */
	public int       volumeLevel;
	public int       messageIndex;
	public int       senderIndex;

	/**
	 * Each final field is assigned once in the constructor, in every branch, including the
	 * branches for tempDisabled and installTime.
	 */
	public final  boolean      muteNotifications;
	public final  boolean      pauseOtherAudio;
	public final  boolean      darkTheme;
    public final  boolean      ignoreOpenWhatsApp;
	public final  boolean      logEnabled;
	public final  boolean      statusSound;
	public final  boolean      usageAccessReminder;
	public final  boolean      bluetoothOutput;
	public final  boolean      skipRepeatedSender;
	public final  boolean      respectRingerMode;
	public final  boolean      proEdition;
	public final  boolean      keepLinks;
	public final  boolean      debugMode;
	public final  boolean      overrideTelephony;
	public final  boolean      autoReply;
	public final  boolean      readCallerId;
	public final  boolean      askWithSubject;
	public final  boolean      useSpeakers;
	public final  boolean      recheckActive;
	public final  boolean      useCurrentVolume;
	public final  boolean      quietHours;
	public final  boolean      markRead;
	public final  boolean      analyticsOptIn;
	public final  boolean      acceptCalls;
	public final  boolean      showBadge;
	public final  boolean      showStatusIcon;
	public final  boolean      readOnTimeout;
	public final  boolean      useBtCompat;
	public final  boolean      omitMailSubject;
	public final  boolean      keepEmojis;
	public final  boolean      spellOutNumbers;
	public final  boolean      stopScreenEnabled;
	public final  boolean      updateCheckEnabled;
	public final  boolean      swapSenderAndName;
	
	public final  boolean      tempDisabled;
	public final  int          readoutVolume;
	public final  int          timeoutSecs;
	public final  int          maxAttempts;
	public final  int          askSeconds;
	public final  String       packageName;
	public final  String       appLanguage;
	
	public final long installTime;
	   
	public Toggles             toggles;
	public LocaleSettings      localeSettings;
	public VoiceConfig         voiceConfig;
	public FeatureFlags        featureFlags;	
	public int                 askMode;
	public ServiceOptions      messageOptions;
	public boolean             firstRun;
	
	/**
	 * Order matters: localeSettings must exist before migrateSettings runs, because migration may
	 * rewrite receivedFormat. The variable ps is then reassigned to stores 3 and 8 in turn.
	 */
	public SmsTalkSettings(Context context) {				
		int prefVersion;
		PreferenceStore ps = new PreferenceStore(context, 0);

		maxAttempts   = ps.getInteger(89);       
		
		toggles = new Toggles();
		toggles.enabled = ps.getBoolean(33);
		toggles.carMode = ps.getBoolean(34);
		toggles.bluetooth = ps.getBoolean(35);
		toggles.headset = ps.getBoolean(36);
		toggles.navigation = ps.getBoolean(82);
		toggles.disabled = ps.getBoolean(37);
		// If the master on or off flag is set while any of the four sub-toggles is also set, the
		// six toggles are rewritten so that only one master flag stays true. Off wins over on. For
		// example, enabled=true, disabled=false and bluetooth=true stores enabled=true and the
		// other five false.
		boolean anySubToggle = toggles.carMode || toggles.bluetooth || toggles.navigation || toggles.headset;
		if (toggles.enabled || toggles.disabled) {
			if(anySubToggle){
				int[] tClearIds = new int[]{33, 34, 35, 36, 82, 37};
				boolean[] tClearVals = new boolean[]{false, false, false, false, false, false};
				if(toggles.disabled){
					tClearVals[5] = true;
					toggles.enabled=false;
				}
				else {
					tClearVals[0] = true; //otherwise keep disabled off
					toggles.disabled=false;
				}
				toggles.carMode = tClearVals[1];
				toggles.bluetooth = tClearVals[2];
				toggles.headset = tClearVals[3];
				toggles.navigation = tClearVals[4];
				// All six keys are written in one call, so the stored toggles match the corrected
				// in-memory values.
				ps.putBooleans(tClearIds, tClearVals);
			}
		}
		// Computed after the correction, so it always reflects the final value of disabled.
		toggles.notDisabled = !toggles.disabled;
		
		packageName = context.getPackageName();
	
		localeSettings = new LocaleSettings();
		featureFlags   = new FeatureFlags();
		
		localeSettings.delaySecs = ps.getStringAsInt(43);
		localeSettings.speechRate = ps.getStringAsInt(32);
		localeSettings.askQuestion = ps.getString(48);
		localeSettings.receivedFormat = ps.getString(15);
		localeSettings.ttsLanguage = ps.getString(14);
		localeSettings.languageIds = ps.getStringList(66);
		
		// Language switching stays on only with at least two ids, none of them "disabled", and the
		// language add-on installed; for example ["en","de"] with the add-on keeps the list, while
		// ["en"] alone becomes ["disabled"].
		if (localeSettings.languageIds.contains("disabled") || localeSettings.languageIds.size()<=1 || !PackageUtils.isPackageInstalled(context,"de.caltalin.smstalklanguage")) {
			localeSettings.languageIds = new ArrayList<>();
			localeSettings.languageIds.add("disabled");
			localeSettings.enabled = false;
		} else {
			localeSettings.enabled = true;
		}
		
		readoutVolume = ps.getInteger(42);
		muteNotifications = ps.getBoolean(16);
		pauseOtherAudio = ps.getBoolean(18);
		markRead      = ps.getBoolean(17);
		bluetoothOutput = ps.getBoolean(20);		
		useSpeakers   = ps.getBoolean(44);		
		useCurrentVolume = ps.getBoolean(41);		
		appLanguage   = ps.getString(52);		
		usageAccessReminder = ps.getBoolean(96);	
		
		firstRun     = ps.getBoolean(63);
		
		// Modes 2 and 3 need the offline voice package; without it askMode becomes 1 in memory
		// only, and the stored value is left as it is.
		int retrieveMode = ps.getStringAsInt(51); 
		if ((retrieveMode == 2 || retrieveMode == 3) && !PackageUtils.isPackageInstalled(context,"de.caltalin.smstalkvc_offline"))
			askMode = 1;
		else
			askMode = retrieveMode;		
			
		debugMode     = false;
		timeoutSecs   =  ps.getStringAsInt(39);		
		readCallerId  =  ps.getBoolean(22);
		skipRepeatedSender =  ps.getBoolean(112);		
				
		messageOptions = new ServiceOptions();

		// The mode is stored as a string; a value that is not an integer makes parseInt throw
		// NumberFormatException and aborts the constructor.
		messageOptions.replyMode = Integer.parseInt(ps.getString(109));
		// Below API 20, reply modes 1 and 3 are folded to 0 and 2. As a result,
		// needsNotificationListener() never counts them there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
			if (messageOptions.replyMode == 1) messageOptions.replyMode = 0;
			if (messageOptions.replyMode == 3) messageOptions.replyMode = 2;
		}
		messageOptions.replyContactsOnly  = ps.getBoolean(38);
		messageOptions.limitReplies  = ps.getBoolean(30);
		messageOptions.replyText  = ps.getString(27);
		if (messageOptions.replyText.trim().length()==0) // fall back to the default text
			messageOptions.replyText=ps.getDefaultString(27);

		quietHours     = ps.getBoolean(21);	
		acceptCalls    = ps.getBoolean(19);
		autoReply      = ps.getBoolean(74);		
		askWithSubject = ps.getBoolean(93);
		showStatusIcon = ps.getBoolean(105);
		askSeconds     = ps.getStringAsInt(50);		
		readOnTimeout  = ps.getBoolean(49);		
		showBadge      = ps.getBoolean(53);
		respectRingerMode = ps.getBoolean(57);		
		statusSound    = ps.getBoolean(56);		
		useBtCompat    = ps.getBoolean(86);
		recheckActive  = ps.getBoolean(84);
		overrideTelephony = ps.getBoolean(72);
		logEnabled     = ps.getBoolean(83);		
		spellOutNumbers = ps.getBoolean(80);		
		omitMailSubject = ps.getBoolean(87);		
		keepEmojis     = ps.getBoolean(108);
		keepLinks      = ps.getBoolean(73);	
		ignoreOpenWhatsApp = ps.getBoolean(97);
		stopScreenEnabled = ps.getBoolean(11);
		updateCheckEnabled = ps.getBoolean(12);
		long disabledTime = ps.getLong(79);		
		// 300000 ms is 5 minutes. Once disabledTime is more than 5 minutes old, a set flag 77 is
		// cleared both here and in the store. Otherwise the stored flag is used as is.
		if (disabledTime < System.currentTimeMillis() - 300000) { //5min diff
			// Example: disabledTime 10 minutes ago with flag 77 set gives tempDisabled false and
			// clears the flag in the store; with disabledTime 2 minutes ago the stored flag is
			// used unchanged.
			if(ps.getBoolean(77)==true) {
				tempDisabled = false;
				ps.putBoolean(77, false);
			}else 
				tempDisabled = ps.getBoolean(77);
		}else 
			tempDisabled = ps.getBoolean(77);
        
		// The message sources, each set by a readout_* checkbox of the activation screen.
		featureFlags.readEmail = ps.getBoolean(47);
		featureFlags.readSms = ps.getBoolean(46);	// also the SMS apps' notifications
		featureFlags.readGtalk = ps.getBoolean(58);
		featureFlags.readKakao = ps.getBoolean(59);
		featureFlags.readWhatsapp = ps.getBoolean(60);
		featureFlags.readFacebook = ps.getBoolean(81);
		featureFlags.readGvoice = ps.getBoolean(85);
		featureFlags.readThreema = ps.getBoolean(90);
		featureFlags.readTelegram = ps.getBoolean(91);
        featureFlags.readViber = ps.getBoolean(106);
        
		proEdition     = ps.getBoolean(69);
		
		int uiMode = ps.getInteger(71);
		// darkTheme is true only for this exact stored value; any other value of key 71 gives
		// false.
		darkTheme   = (uiMode == 819);

		analyticsOptIn = ps.getBoolean(68); 		
					
		// On a run that is not the first, a stored time equal to the store default counts as
		// unset, so the current time is taken and saved; later loads then read that saved value
		// back.
		if (!firstRun) {		
			Long updateTime = ps.getLong(67);			
			if (updateTime.equals(ps.getDefaultLong(67))) {
				installTime = System.currentTimeMillis();
				ps.putLong(67, installTime);
			} else {
				installTime = ps.getLong(67);
			}
		} else {
			installTime = ps.getLong(67);
		}		
		
		// Repeats the offline package check; when it fails, the mode becomes 0 and "0" is also
		// written to key 51.
		if ( ((askMode == 2) || (askMode == 3)) && 
			 !PackageUtils.isPackageInstalled(context,"de.caltalin.smstalkvc_offline") ) {
			askMode = 0;
			ps.putString(51,"0");
		}
		
		prefVersion = ps.getInteger(31);		
		// A version of -1 is set straight to 119 without migrating; versions below 119 go through
		// migrateSettings, which also ends by storing 119; 119 and above are left alone.
		if (prefVersion == -1) {
			ps.putInt(31, 119);
		}
		else if (prefVersion < 119) {			
			migrateSettings(prefVersion, ps, context);	
		}		
		
    	//create voiceConfig		
		ps = new PreferenceStore(context, 3);
		voiceConfig = new VoiceConfig();
		
		VoiceConfig vc = voiceConfig;
		vc.lang  = ps.getString(10);
		// online and offline are true only when both the stored flag and the matching voice
		// package are present.
		if (ps.getBoolean(2)) {
			vc.online = PackageUtils.isPackageInstalled(context,"de.caltalin.smstalkvc_online");
		} else {
			vc.online = false;
		}	
		if (ps.getBoolean(3)) {
			vc.offline = PackageUtils.isPackageInstalled(context,"de.caltalin.smstalkvc_offline");
		} else {
			vc.offline = false;
		}
		// The search app setting is a 3-element array of flag, package and app name, the same
		// layout setSearchApp writes. Any other length disables the custom app.
		String[] searchApp = ps.getStringArray(92);
		if (searchApp.length != 3) {
			vc.custom = false;
		} else {
			if (searchApp[0].equals("1")) {
				vc.custom = true;
				vc.customPackage = searchApp[1];
				vc.customAppName = searchApp[2];
			} else {
				vc.custom = false;
			}
		}		
		// Clears custom again when the chosen package is not installed, even if key 92 enabled it.
		if (!PackageUtils.isPackageInstalled(context, vc.customPackage)) {
			vc.custom = false;
		}
		vc.ask  = ps.getBoolean(5);
		vc.activeSecs  = ps.getString(6);
		vc.reply1  = ps.getString(7);		
		if (vc.reply1.trim().length() ==0) // fall back to the default
			vc.reply1=ps.getDefaultString(7);
		vc.reply2  = ps.getString(8);
		if (vc.reply2.trim().length() ==0) // fall back to the default
			vc.reply2=ps.getDefaultString(8);
		vc.reply3  = ps.getString(9);
		if (vc.reply3.trim().length() ==0) // fall back to the default
			vc.reply3=ps.getDefaultString(9);
		vc.intro =  ps.getBoolean(45); //voice intro
	
		//disable vc elements if they are not installed anymore
		if (vc.online) {
			if (!PackageUtils.isPackageInstalled(context,"de.caltalin.smstalkvc_online")) { 
				vc.online = false;
				ps.putBoolean(2, false);
			}
		}
		
		if (vc.offline) {
			if (!PackageUtils.isPackageInstalled(context,"de.caltalin.smstalkvc_offline")) { 
				vc.offline = false;
				ps.putBoolean(3, false);
			}
		}
		
		vc.resultBundle = buildVoiceBundle(vc.lang, vc.ask, vc.activeSecs, vc.reply1, vc.reply2, vc.reply3, vc.intro);
        
		//create audioSettings
		ps = new PreferenceStore(context, 8);
		messageIndex     = ps.getInteger(95);
		senderIndex      = ps.getInteger(94);
		volumeLevel      = ps.getInteger(104);
		swapSenderAndName = ps.getBoolean(13);
    }	
	
	/**
	 * Each step runs only for stores below its threshold, so a store at version 50 runs all six
	 * steps in order; the final write of 119 stops them from running again.
	 */
	private void migrateSettings(int prefVersion, PreferenceStore ps, Context context) {
		if (prefVersion < 56) {
			String format = ps.getString(15);
			// Example: "New message" becomes "New message: %b", both in the store and in
			// localeSettings.receivedFormat, which the constructor had already read.
			if (!format.contains("%b")) {
				format += ": %b";
				localeSettings.receivedFormat = format;
				ps.putString(15, format);
			}
		}
		
		// Clears the five oldest messenger flags read into featureFlags at keys 58, 59, 60, 81 and 85.
		if ((prefVersion < 80) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			ps.putBoolean(81, false);
			ps.putBoolean(60, false);
			ps.putBoolean(85, false);
			ps.putBoolean(59, false);
			ps.putBoolean(58, false);
		}
		
		if (prefVersion < 87) {											//migrate the Google app setting to the search app setting
			PreferenceStore psTemp = new PreferenceStore(context, 3);
			// Key 88 of store 3 is the old flag; setSearchApp writes the three-element array to
			// key 92 of that store before the constructor reads key 92.
			if(psTemp.getBoolean(88)==true) {
				setSearchApp(true, "com.google.android.googlequicksearchbox", "Google Now", context);
			} 
		}
		
		if (prefVersion < 107) {
			// Converts the old boolean at key 26 into the string reply mode read at key 109:
			// true becomes "2" and false becomes "0".
			if(ps.getBoolean(26)) {
				// Key 109 was already parsed into replyMode before migration ran, so this
				// converted value is read on the next construction.
				ps.putString(109,"2");
			} else ps.putString(109,"0");
			// On API 19 and above, key 86 is also cleared in the store; useBtCompat was read
			// before migration and keeps its old value for this instance.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if(ps.getBoolean(86)) 
					ps.putBoolean(86, false);
			}
		}
		
		if (prefVersion < 111) {
			// Clears key 18, read as pauseOtherAudio, which keeps its value already read for this
			// instance.
			if(ps.getBoolean(18))
				ps.putBoolean(18, false);
		}
		
		if (prefVersion < 114) { 
			// Clears key 97, read as ignoreOpenWhatsApp, likewise only in the store.
			if(ps.getBoolean(97))
				ps.putBoolean(97, false);
		}
	
		ps.putInt(31, 119);
	}

	/**
	 * Copies each argument under a "vc_" key; vc_speak is always true and does not come from any
	 * setting.
	 */
	private Bundle buildVoiceBundle(String vc_lang, boolean vc_ask, String vc_activeSecs, String vc_reply1, String vc_reply2, String vc_reply3, boolean vc_intro) {
		Bundle b = new Bundle();
		b.putString("vc_lang", vc_lang);
		b.putBoolean("vc_ask", vc_ask);
		b.putString("vc_activeSecs", vc_activeSecs);
		b.putString("vc_reply1", vc_reply1);
		b.putString("vc_reply2", vc_reply2);
		b.putString("vc_reply3", vc_reply3);
		b.putBoolean("vc_intro", vc_intro);
		b.putBoolean("vc_speak", true);
		return b;
		
	}
	
	/**
	 * Splits at the first two underscores: "en" gives language en, "en_US" gives en and US, and
	 * "de_DE_x_y" gives variant "x_y" because everything after the second underscore is the
	 * variant. Null, or "default" in any case after trimming, gives Locale.getDefault().
	 */
	public static Locale parseLocale(String localeSetting) {
		logInfo("SMS Talk Settings", "Locale from String");
		
		if (localeSetting == null) {
			return Locale.getDefault();
		}
		localeSetting = localeSetting.trim();
		
		if (localeSetting.toLowerCase(Locale.US).equals("default")) {
			return Locale.getDefault();
		} 
		
		int firstUnderscore = localeSetting.indexOf('_');
		if (firstUnderscore == -1) {
			return new Locale(localeSetting, "");
		}
	
		String localeLanguage = localeSetting.substring(0, firstUnderscore);
	
		int secondUnderscore = localeSetting.indexOf('_', firstUnderscore + 1);
		if (secondUnderscore == -1) {
			String localeCountry = localeSetting.substring(firstUnderscore + 1);
			return new Locale(localeLanguage, localeCountry);
		}
	
		String localeCountry = localeSetting.substring(firstUnderscore + 1,	secondUnderscore);
		String localeVariant = localeSetting.substring(secondUnderscore + 1);
		return new Locale(localeLanguage, localeCountry, localeVariant);
	}
	
	
	/**
	 * Shows the toast first, then stores keys 33 and 37 as opposites, so only one master flag is
	 * true, then broadcasts. Sub-toggles are not touched here; the constructor clears them on its
	 * next run.
	 */
	public static void setPrimaryEnabled(Context ctx, boolean active, boolean playSound, boolean showStatusIcon) {
		UiUtils.showStatusToast(ctx, active, playSound, showStatusIcon);
	
		PreferenceStore ps = new PreferenceStore(ctx, 0);
		if (active) {
			ps.putBoolean(33, true);		// isOn
			ps.putBoolean(37, false);	// gDisabled
		} else {
			ps.putBoolean(33, false);
			ps.putBoolean(37, true);
		}
	
		IntentUtils.sendBroadcast(ctx, "de.caltalin.smstalkdemo.TELLMEABOUTIT");
	}
	
	/**
	 * The message index goes to key 95 and the sender index to key 94, which the constructor reads
	 * as messageIndex and senderIndex. Either string must parse as an integer or this throws
	 * NumberFormatException.
	 */
	public static void setCalibration(Context context, String senderIndex, String messageIndex) {
		PreferenceStore ps = new PreferenceStore(context, 8);
		ps.putInt(95, Integer.parseInt(messageIndex));
		ps.putInt(94, Integer.parseInt(senderIndex));
	}
	
	public static void setSearchApp(boolean isOn, String packageName, String appName, Context ctx) {
		PreferenceStore ps = new PreferenceStore(ctx, 3);
		// Writes the flag, package and name layout that the constructor reads from key 92; off
		// stores "0" with two empty strings.
		String[] searchApp = new String[] {"1", packageName, appName};
		
		if (!isOn) {
			searchApp = new String[] {"0", "", ""};  // clear setting
		}
		ps.putStringArray(92, searchApp);
	}
	
	public static String getApiKey() {
		return "YOUR_API_KEY";
	}
	
	public static void logInfo(String tag, String msg) {
	}
	
	public static void logWarning(String tag, String msg) {
	}

	/**
	 * API 16 and above appends "Jb". For example, (true, true) gives
	 * "de.caltalin.smstalk/de.caltalin.smstalk.Services.InstantMessengerJb".
	 */
	public static String getInstantMessengerName(boolean useSlashedSyntax, boolean withProPendix) {
		// The pro flag only changes the package before the slash; without the slashed syntax both
		// branches return the same class name, for example
		// "de.caltalin.smstalk.Services.InstantMessengerJb" on API 16 and above.
		String platformPendix = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			platformPendix = "Jb";
		}
		if (withProPendix) {
			if (useSlashedSyntax) {
				return "de.caltalin.smstalk/de.caltalin.smstalk.Services.InstantMessenger" + platformPendix;
			} else {
				return "de.caltalin.smstalk.Services.InstantMessenger" + platformPendix;
			}
		} else {
			if (useSlashedSyntax) {
				return "de.caltalin.smstalkdemo/de.caltalin.smstalk.Services.InstantMessenger" + platformPendix;
			} else {
				return "de.caltalin.smstalk.Services.InstantMessenger" + platformPendix;
			}
		}
	}

	/**
	 * Reply modes 1 and 3 also need the notification listener.
	 */
	public boolean needsNotificationListener() {
		// readSms, readEmail and the always-on readWire do not count toward the result.
		return featureFlags.readGtalk
			|| featureFlags.readKakao
			|| featureFlags.readWhatsapp
			|| featureFlags.readFacebook
			|| featureFlags.readGvoice
			|| featureFlags.readThreema
			|| featureFlags.readTelegram
			|| featureFlags.readViber
			|| messageOptions.replyMode== 3
			|| messageOptions.replyMode== 1;
	}

}
