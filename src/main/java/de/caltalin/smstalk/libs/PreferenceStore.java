/*
 * Maps numbered slots in numbered stores onto SharedPreferences files and keys, supplies a
 * per-slot default when nothing is stored, and offers typed getters and setters for each kind of
 * value. A store number becomes a file name, and a slot number becomes a key: either a fixed name
 * or the number itself. Every write commits at once. Lists are JSON array strings, and a map is
 * split into two index-aligned list slots. Each getter casts the slot's default to its own type,
 * so a slot must be read with the getter that matches its default.
 */
package de.caltalin.smstalk.libs;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.caltalin.smstalkdemo.R;

/**
 * Numbered preference slots over SharedPreferences. The store number picks the file. A slot that
 * a preference screen or another reader reaches by name is stored under that name, every other
 * slot under its number. Lists and arrays are kept as one JSON array string, a map as two such
 * slots (keys and values in the same order).
 */
public class PreferenceStore {

    private final Context context;
    private final SharedPreferences prefs;

    public PreferenceStore(Context context, int store) {
        this.context = context;
        // Each instance opens one file; two instances for the same store share the same data.
        prefs = context.getSharedPreferences(fileName(store), Context.MODE_PRIVATE);
    }

    private static String fileName(int store) {
        switch (store) {
            case 0: return "main_prefs";
            case 3: return "vc_prefs";
            case 6: return "text_rep";
            case 7: return "bt_selector";
            // Example: store 2 gives file "prefs2", while stores 0, 3, 6 and 7 get fixed names.
            default: return "prefs" + store;
        }
    }

    /**
     * Named keys are needed where preference XML or other code reads the key directly; any unnamed
     * slot is stored under its number, so slot 62 becomes key "62".
     */
    private static String key(int slot) {
        switch (slot) {
            // store 3, VCBridge's screen
            case 2: return "use_online_vc";
            case 3: return "use_offline_vc";
            case 5: return "vc_ask";
            case 6: return "vc_howlong";
            case 7: return "vc_m1";
            case 8: return "vc_m2";
            case 9: return "vc_m3";
            case 10: return "vc_lang";
            case 45: return "vc_intro";
            // store 0, the preference screens (14 is also read by TTSQueue)
            case 14: return "lang_TTS";
            case 15: return "text_to_speak";
            case 17: return "mark_read";
            case 19: return "accept_calls";
            case 20: return "use_bt";
            case 22: return "read_callerid";
            case 27: return "auto_reply_text";
            case 44: return "use_speakers";
            case 46: return "readout_sms";
            case 47: return "readout_email";
            case 49: return "askmode_default";
            case 50: return "accept_ask_seconds";
            case 51: return "accept_ask_mode";
            case 58: return "readout_gtalk";
            case 59: return "readout_kakao";
            case 60: return "readout_whatsapp";
            case 72: return "debug_override_telephony";
            case 81: return "readout_facebook";
            case 85: return "readout_gvoice";
            case 90: return "readout_threema";
            case 91: return "readout_telegram";
            case 105: return "show_notification_icon";
            case 106: return "readout_viber";
            case 109: return "auto_reply_v2";
            default: return String.valueOf(slot);
        }
    }

    /**
     * Null means the type's plain default: false, 0, an empty string or an empty list.
     */
    private Object defaultValue(int slot) {
        // The type of each default decides which getter may read the slot: slot 50 holds the
        // String "10", slot 42 the Integer 10, and slot 46 the Boolean true.
        switch (slot) {
            case 6: case 50: return "10";
            case 7: return context.getString(R.string.default_vc_m1);
            case 8: return context.getString(R.string.default_vc_m2);
            case 9: return context.getString(R.string.default_vc_m3);
            case 10: return context.getString(R.string.vc_lang_default);
            case 14: return Locale.getDefault().toString();
            case 15: return context.getString(R.string.default_text_to_speak);
            case 27: return context.getString(R.string.default_autoreply);
            case 48: return context.getString(R.string.default_askquestion);
            case 31: return -1;
            case 32: return "1";
            case 39: case 43: case 51: case 109: return "0";
            case 42: return 10;
            case 52: return "unset";
            case 95: return 1;
            case 11: case 12: case 30: case 41: case 45: case 46: case 49: case 63: case 96: return true;
            default: return null;
        }
    }

    public Object get(int slot) {
        // Reads from getAll, so the stored value comes back with whatever type it was written
        // with; the result is null only when nothing is stored and the slot has no default.
        Object value = prefs.getAll().get(key(slot));
        return value != null ? value : defaultValue(slot);
    }

    public void put(int slot, Object value) {
        // Values of any type not listed here, including null and lists, are ignored and nothing is
        // written.
        if (value instanceof Boolean) putBoolean(slot, (Boolean) value);
        else if (value instanceof Integer) putInt(slot, (Integer) value);
        else if (value instanceof Long) putLong(slot, (Long) value);
        else if (value instanceof String) putString(slot, (String) value);
        else if (value instanceof String[]) putStringArray(slot, (String[]) value);
    }

    public boolean getBoolean(int slot) {
        Object def = defaultValue(slot);
        return prefs.getBoolean(key(slot), def != null && (Boolean) def);
    }

    public void putBoolean(int slot, boolean value) {
        // commit writes synchronously, so a read made right after this call sees the new value.
        prefs.edit().putBoolean(key(slot), value).commit();
    }

    public void putBooleans(int[] slots, boolean[] values) {
        SharedPreferences.Editor editor = prefs.edit();
        // Slots and values pair by index, and all of them are written by a single commit; values
        // must be at least as long as slots.
        for (int i = 0; i < slots.length; i++)
            editor.putBoolean(key(slots[i]), values[i]);
        editor.commit();
    }

    public int getInteger(int slot) {
        Object def = defaultValue(slot);
        // Example: unset slot 31 gives -1 and unset slot 42 gives 10; a slot whose default is not
        // an Integer fails in the cast.
        return prefs.getInt(key(slot), def != null ? (Integer) def : 0);
    }

    public void putInt(int slot, int value) {
        prefs.edit().putInt(key(slot), value).commit();
    }

    public long getLong(int slot) {
        return prefs.getLong(key(slot), getDefaultLong(slot));
    }

    public long getDefaultLong(int slot) {
        Object def = defaultValue(slot);
        // No slot has a Long default, so an unset slot gives 0 here when it has no default at all
        // and fails in the cast when its default is of another type.
        return def != null ? (Long) def : 0L;
    }

    public void putLong(int slot, long value) {
        prefs.edit().putLong(key(slot), value).commit();
    }

    public String getString(int slot) {
        return prefs.getString(key(slot), getDefaultString(slot));
    }

    public String getDefaultString(int slot) {
        Object def = defaultValue(slot);
        // Example: unset slot 6 gives "10"; an unset slot without a default gives "".
        return def != null ? (String) def : "";
    }

    public int getStringAsInt(int slot) {
        // Unset slot 50 parses to 10; an empty or non-numeric string throws NumberFormatException.
        return Integer.parseInt(getString(slot));
    }

    public String getLanguageTag(int slot) {
        // For slot 14 an unset value gives Locale.toString form, which uses an underscore, as in
        // "en_US".
        return getString(slot);
    }

    public void putString(int slot, String value) {
        prefs.edit().putString(key(slot), value).commit();
    }

    public ArrayList<String> getStringList(int slot) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // Ignores defaultValue: an unset slot is read as "[]" and gives an empty list.
            JSONArray array = new JSONArray(prefs.getString(key(slot), "[]"));
            for (int i = 0; i < array.length(); i++)
                list.add(array.getString(i));
        } catch (JSONException e) {
            // On a broken value the list holds whatever was read before the failure, and the
            // caller still gets a list.
            SmsTalkSettings.logWarning("SMS Talk PreferenceStore", "Unreadable list in slot " + slot);
        }
        return list;
    }

    public void putStringList(int slot, List<String> values) {
        // Replaces the whole list; callers such as BluetoothReceiver read, change and write it
        // back.
        prefs.edit().putString(key(slot), new JSONArray(values).toString()).commit();
    }

    public String[] getStringArray(int slot) {
        ArrayList<String> list = getStringList(slot);
        return list.toArray(new String[list.size()]);
    }

    public void putStringArray(int slot, String[] values) {
        putStringList(slot, Arrays.asList(values));
    }

    public HashMap<String, String> getMap(int keySlot, int valueSlot) {
        ArrayList<String> keys = getStringList(keySlot);
        // Keys and values are paired by index: keys ["a","b"] with values ["1","2"] give {a=1,
        // b=2}. A repeated key keeps its last value, and a values list shorter than the keys list
        // throws.
        ArrayList<String> values = getStringList(valueSlot);
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keys.size(); i++)
            map.put(keys.get(i), values.get(i));
        return map;
    }

    public void putMap(int keySlot, int valueSlot, Map<String, String> map) {
        // keySet() and values() of one unchanged map walk its entries in the same order, so index
        // i of both stored lists belongs to the same entry.
        putStringList(keySlot, new ArrayList<>(map.keySet()));
        putStringList(valueSlot, new ArrayList<>(map.values()));
    }
}
