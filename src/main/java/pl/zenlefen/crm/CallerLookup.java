/*
 * Maps an incoming phone number to CRM contact details that the app stores as JSON under
 * "crm_caller_data" in "CapacitorStorage". normalize reduces a number to digits and trims it to
 * its last nine, and the stored map keys must follow the same form. find uses that value as the
 * key and returns a Match, or null when there is no usable entry.
 */
package pl.zenlefen.crm;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Looks up a CRM contact by incoming caller number in the normalized-phone ->
 * meta map stored in SharedPreferences("CapacitorStorage", "crm_caller_data").
 */
public class CallerLookup {

    /**
     * Every field starts as "", so a newly built Match has no null fields.
     */
    public static class Match {
        public String name = "";
        public String status = "";
        public String nextMeeting = "";
        public String lastNote = "";
        public String leadId = "";
    }

    /** Strip everything except digits; keep the last 9 digits for format tolerance. */
    public static String normalize(String raw) {
        if (raw == null) return "";
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c >= '0' && c <= '9') digits.append(c);
        }
        String s = digits.toString();
        // A number written as "+48 600-123-456" gives the digits "48600123456" and then the key
        // "600123456".
        if (s.length() > 9) s = s.substring(s.length() - 9);
        return s;
    }

    public static Match find(Context ctx, String rawNumber) {
        String key = normalize(rawNumber);
        // Keys shorter than seven digits are not looked up and give null.
        if (key.length() < 7) return null;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            String json = prefs.getString("crm_caller_data", "{}");
            JSONObject map = new JSONObject(json);
            JSONObject obj = map.optJSONObject(key);
            if (obj == null) return null;
            Match m = new Match();
            // A missing name falls back to the number as it was received.
            m.name = obj.optString("name", rawNumber);
            m.status = obj.optString("status", "");
            m.nextMeeting = obj.optString("nextMeeting", "");
            m.lastNote = obj.optString("lastNote", "");
            m.leadId = obj.optString("leadId", "");
            return m;
        } catch (Exception e) {
            return null;
        }
    }
}
