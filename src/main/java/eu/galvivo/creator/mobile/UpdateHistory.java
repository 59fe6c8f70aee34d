/*
 * Keeps a release history of at most LIMIT entries, newest version code first. Two kinds of
 * entries go through add, which checks them, limits their size and drops duplicates: four entries
 * built into the code (version codes 35 to 32, with notes in the chosen language), and entries
 * from stored or published JSON. merge puts the built-in entries together with a stored history
 * string and returns the result. remember puts one published entry into the history in
 * SharedPreferences. In both methods the first entry added for a version code is the one kept.
 */
package eu.galvivo.creator.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bounded local update history; no remote note can become unbounded content. */
public final class UpdateHistory {
    public static final int LIMIT = 20;

    private UpdateHistory() {}

    public static JSONArray merge(String stored, String language) {
        // Reverse order on the version code makes iteration start with the newest version.
        TreeMap<Long, JSONObject> entries = new TreeMap<>(Collections.reverseOrder());
        try {
            // The built-in entries are added before the stored ones, so they replace stored
            // entries that have the same version code.
            add(entries, new JSONObject().put("versionCode", 35)
                    .put("versionName", "1.3.2").put("date", "2026-10-29").put("notes", words(language,
                            "Twee opgeslagen thema’s: Hive Donker en Hive Helder. Website, chat, menu, updatepagina en systeembalken volgen je keuze zonder een gesprek opnieuw te laden.",
                            "Two saved themes: Hive Dark and Hive Light. Website, chat, menu, updates and system bars follow the choice without reloading a conversation.",
                            "Dwa zapisane motywy: Hive Ciemny i Hive Jasny. Witryna, czat, menu, aktualizacje i paski systemowe śledzą wybór bez ponownego ładowania rozmowy.")));
            add(entries, new JSONObject().put("versionCode", 34)
                    .put("versionName", "1.3.1").put("date", "2026-10-28").put("notes", words(language,
                            "Een eigen updatepagina met blijvende status, controleren, downloaden, installeren, automatische updates en versiegeschiedenis. Menu en symbolen hersteld. Account, koppelingen en instellingen blijven behouden.",
                            "A dedicated update screen with persistent status, check, download, install, automatic updates and release history. Menu text and symbols repaired. Account, pairing and preferences are retained.",
                            "Osobna strona aktualizacji ze stanem, sprawdzaniem, pobieraniem, instalowaniem, automatycznymi aktualizacjami i historią. Naprawione teksty i symbole. Konto, połączenia i ustawienia zostają zachowane.")));
            add(entries, new JSONObject().put("versionCode", 33)
                    .put("versionName", "1.3.0").put("date", "2026-10-28").put("notes", words(language,
                            "Vaste navigatie voor Chat, Projecten, Account en Meer. Snelkoppelingen op basis van je account en een appicoon in de mint- en antracietkleuren van Hive.",
                            "Fixed Chat, Projects, Account and More navigation. Shortcuts follow your account permissions; the app icon uses Hive mint and charcoal.",
                            "Stała nawigacja Czat, Projekty, Konto i Więcej. Skróty zgodne z uprawnieniami konta oraz ikona w miętowych i antracytowych kolorach Hive.")));
            add(entries, new JSONObject().put("versionCode", 32)
                    .put("versionName", "1.2.0").put("date", "2026-10-28").put("notes", words(language,
                            "Hive Chat met de websitechat en je bestaande Hive-account. De chat opent direct op volledig scherm; bijlagen en bestaande updatecontrole blijven beschikbaar.",
                            "Hive Chat with the website chat and your existing Hive account. Chat opens full screen, with attachments and the existing update checks.",
                            "Hive Chat z czatem witryny i istniejącym kontem Hive. Czat otwiera się na pełnym ekranie; załączniki i sprawdzanie aktualizacji pozostają dostępne.")));
            // Only the first LIMIT stored items are read. Stored JSON that does not parse is
            // ignored, and the built-in entries still come back.
            JSONArray old = new JSONArray(stored == null ? "[]" : stored);
            for (int i = 0; i < Math.min(old.length(), LIMIT); i++) add(entries, old.optJSONObject(i));
        } catch (JSONException ignored) {}
        // Copies the sorted entries until LIMIT is reached. For example, built-in codes 35 to 32
        // plus stored codes 31 to 12 fill 24 slots, so codes 15 to 12 are dropped.
        JSONArray result = new JSONArray();
        for (JSONObject item : entries.values()) {
            if (result.length() >= LIMIT) break;
            result.put(item);
        }
        return result;
    }

    /**
     * Only "nl" and "pl" choose their own text, and every other value, null included, gets
     * English.
     */
    private static String words(String language, String nl, String en, String pl) {
        if ("nl".equals(language)) return nl;
        if ("pl".equals(language)) return pl;
        return en;
    }

    /**
     * A missing versionCode reads as 0 and a missing versionName as an empty string, so both fail
     * the check below and the entry is dropped without an error.
     */
    private static void add(Map<Long, JSONObject> entries, JSONObject item) throws JSONException {
        if (item == null) return;
        long code = item.optLong("versionCode");
        String name = item.optString("versionName");
        // The version name must be three dot-separated numbers of one to five digits each. The
        // code must be between 1 and 2,100,000,000.
        if (code < 1 || code > 2_100_000_000L
                || !name.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")) return;
        // "notes" is used first, with "releaseNotes" as the fallback, and the text is cut to 8000
        // characters so a stored or published entry has bounded size.
        String notes = item.optString("notes", item.optString("releaseNotes", ""));
        if (notes.length() > 8000) notes = notes.substring(0, 8000);
        // The date comes from "date" or else "publishedAt" and keeps only its first ten
        // characters, so a timestamp is reduced to its date part. Only the five fields are copied
        // into the entry, and any other keys are dropped.
        if (!entries.containsKey(code)) entries.put(code, new JSONObject()
                .put("versionCode", code).put("versionName", name)
                .put("date", item.optString("date", item.optString("publishedAt", "")).substring(0,
                        Math.min(10, item.optString("date", item.optString("publishedAt", "")).length())))
                .put("notes", notes));
    }

    public static void remember(Context context, JSONObject published) throws JSONException {
        SharedPreferences values = context.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE);
        // Locking on the class stops two remember calls in this process from each reading the old
        // history and overwriting the other's entry.
        synchronized (UpdateHistory.class) {
            TreeMap<Long, JSONObject> entries = new TreeMap<>(Collections.reverseOrder());
            // The published entry is added first, so it replaces any stored entry with the same
            // version code.
            add(entries, published);
            try {
                JSONArray old = new JSONArray(values.getString("updateHistory", "[]"));
                for (int i = 0; i < Math.min(old.length(), LIMIT); i++) add(entries, old.optJSONObject(i));
            } catch (JSONException ignored) {}
            JSONArray result = new JSONArray();
            for (JSONObject item : entries.values()) {
                if (result.length() >= LIMIT) break;
                result.put(item);
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            values.edit().putString("updateHistory", result.toString()).apply();
        }
    }
}
