/*
 * Exercises each plugin through the page bridge: CalendarWidgetSync's pending widget action,
 * ContactsSync's permission and sync, CallOverlay's status, settings and role requests, and
 * AppSettings' settings page and camera permission. data() asserts a successful answer and unwraps
 * it. answerPermissionDialog() checks which permissions were requested, grants them, feeds the
 * result back to the activity, and then collects the plugin's delayed answer. contacts() flattens
 * the contacts provider stub into one string per raw contact, so whole sync results can be
 * compared in one assertion.
 */
package pl.zenlefen.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

public class PluginsTest extends AppTest {

    private JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /** Answers the system permission dialog as the user would, then returns the plugin's answer. */
    private JSONObject answerPermissionDialog(String... expected) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must ask for exactly these permissions, in this order.
        assertEquals(Arrays.asList(expected), Arrays.asList(request.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // New int arrays are zero-filled, and zero is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported as granted.
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The plugin answers only after the result reaches it, so the reply is read through
        // answer().
        return answer();
    }

    @Test
    public void pendingActionIsHandedOverOnceFromCreateAndNewIntent() throws Exception {
        start(launcherIntent().putExtra("widgetAction", "open_day").putExtra("widgetDate", "2026-12-16"));
        // Extras from the launch intent come back as action and date; extras that are absent are
        // left out of the answer.
        JSONObject first = data(call("CalendarWidgetSync", "getPendingAction", "{}"));
        assertEquals("open_day", first.getString("action"));
        assertEquals("2026-12-16", first.getString("date"));
        assertFalse(first.has("hour") || first.has("noteId") || first.has("leadId"));
        // The pending action is handed out once: the second read gives a null or missing action.
        assertTrue(data(call("CalendarWidgetSync", "getPendingAction", "{}")).isNull("action"));

        // A new intent replaces the pending action; the hour comes back as an int.
        controller.newIntent(launcherIntent().putExtra("widgetAction", "add_event").putExtra("widgetDate", "2026-12-17")
            .putExtra("widgetHour", 9).putExtra("widgetNoteId", "n1").putExtra("widgetLeadId", "l1"));
        JSONObject second = data(call("CalendarWidgetSync", "getPendingAction", "{}"));
        assertEquals("add_event 2026-12-17 9 n1 l1", second.getString("action") + " " + second.getString("date") + " "
            + second.getInt("hour") + " " + second.getString("noteId") + " " + second.getString("leadId"));
    }

    @Test
    public void contactsPermissionIsAskedForReadAndWrite() throws Exception {
        start(launcherIntent());
        assertFalse(data(call("ContactsSync", "checkPermission", "{}")).getBoolean("granted"));
        call("ContactsSync", "requestPermission", "{}");
        JSONObject answer = answerPermissionDialog(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        assertTrue(data(answer).getBoolean("granted"));
        assertTrue(data(call("ContactsSync", "checkPermission", "{}")).getBoolean("granted"));
    }

    private List<String> contacts(ContentResolver cr) {
        List<String> out = new ArrayList<>();
        try (Cursor raw = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id", "sourceid", "deleted"}, null, null, "_id")) {
            while (raw.moveToNext()) {
                // Row text is the source id, " deleted" when the deleted flag is 1, then each data
                // row's data1, with "/data2" when data2 is set, for example "zenlefen:1 Anna 600/2
                // ZENLEFEN CRM".
                StringBuilder row = new StringBuilder(raw.getString(1) + (raw.getInt(2) == 1 ? " deleted" : ""));
                try (Cursor d = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{"mimetype", "data1", "data2"},
                        "raw_contact_id=?", new String[]{raw.getString(0)}, "_id")) {
                    while (d.moveToNext()) row.append(' ').append(d.getString(1)).append(d.isNull(2) ? "" : "/" + d.getString(2));
                }
                out.add(row.toString());
            }
        }
        return out;
    }

    @Test
    public void syncInsertsUpdatesAndDeletesOnlyOwnContacts() throws Exception {
        start(launcherIntent());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContentResolver cr = activity.getContentResolver();
        ContentValues other = new ContentValues();
        other.put(ContactsContract.RawContacts.SOURCE_ID, "other:1");
        // A contact from another source, which the sync must never touch.
        cr.insert(ContactsContract.RawContacts.CONTENT_URI, other);

        JSONObject first = data(call("ContactsSync", "sync",
            "{\"contacts\":[{\"id\":\"1\",\"name\":\"Anna\",\"phone\":\"600\"},{\"id\":\"2\",\"name\":\"Bea\",\"phone\":\"700\"},"
            + "{\"id\":\"3\",\"name\":\"Cez\",\"phone\":\"800\"},{\"id\":\"4\",\"name\":\"\",\"phone\":\"900\"}]}"));
        // Four contacts are sent, but the one with an empty name is skipped, so three are synced.
        assertEquals(3, first.getInt("synced"));
        JSONObject second = data(call("ContactsSync", "sync",
            "{\"contacts\":[{\"id\":\"1\",\"name\":\"Anna\",\"phone\":\"600\"},{\"id\":\"2\",\"name\":\" Beata \",\"phone\":\"701\"}]}"));
        // Contact 2 is updated with a trimmed name and a new phone, and contact 3, now absent from
        // the list, is only flagged deleted.
        assertEquals(2, second.getInt("synced"));
        assertEquals(Arrays.asList("other:1",
            "zenlefen:1 Anna 600/" + CommonDataKinds.Phone.TYPE_MOBILE + " ZENLEFEN CRM",
            "zenlefen:2 Beata 701/" + CommonDataKinds.Phone.TYPE_MOBILE + " ZENLEFEN CRM",
            "zenlefen:3 deleted Cez 800/" + CommonDataKinds.Phone.TYPE_MOBILE + " ZENLEFEN CRM"), contacts(cr));

        // A contact deleted on the phone comes back as a new one.
        data(call("ContactsSync", "sync", "{\"contacts\":[{\"id\":\"3\",\"name\":\"Cez\",\"phone\":\"800\"}]}"));
        List<String> after = contacts(cr);
        // Index 0 is the foreign contact. Syncing only contact 3 flags 1 and 2 deleted, leaves the
        // old contact 3 deleted, and inserts a new raw contact with source id zenlefen:3.
        // "zenlefen:1 deleted" is 18 characters and "zenlefen:3 Cez" is 14.
        assertEquals(Arrays.asList("zenlefen:1 deleted", "zenlefen:2 deleted", "zenlefen:3 deleted", "zenlefen:3 Cez"),
            Arrays.asList(after.get(1).substring(0, 18), after.get(2).substring(0, 18), after.get(3).substring(0, 18), after.get(4).substring(0, 14)));
    }

    @Test
    public void syncRejectsWithoutPermissionOrContacts() throws Exception {
        start(launcherIntent());
        JSONObject denied = call("ContactsSync", "sync", "{\"contacts\":[]}");
        // Without contacts permission, sync fails with this message even though a contacts array
        // was sent.
        assertEquals("Brak uprawnien do kontaktow", denied.getJSONObject("error").getString("message"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        JSONObject missing = call("ContactsSync", "sync", "{}");
        // With permission granted, a missing "contacts" key gives a separate error.
        assertEquals("Brak danych kontaktow", missing.getJSONObject("error").getString("message"));
    }

    @Test
    public void callOverlayStatusOverlaySettingsAndRole() throws Exception {
        start(launcherIntent());
        // Both overlay permission and call-screening role start out false.
        assertEquals("{\"overlay\":false,\"role\":false,\"supported\":true}",
            data(call("CallOverlay", "checkStatus", "{}")).toString());

        // requestOverlay opens the system overlay settings for this package.
        call("CallOverlay", "requestOverlay", "{}");
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:pl.zenlefen.crm", settings.getDataString());

        RoleManager roles = (RoleManager) activity.getSystemService(Context.ROLE_SERVICE);
        // The role must be available on the device before requestRole asks for it with
        // startActivityForResult.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        call("CallOverlay", "requestRole", "{}");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ROLE_CALL_SCREENING, request.getStringExtra(Intent.EXTRA_ROLE_NAME));

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        // Once both are granted, requestOverlay answers with the status instead of opening
        // settings again.
        assertEquals("{\"overlay\":true,\"role\":true,\"supported\":true}",
            data(call("CallOverlay", "requestOverlay", "{}")).toString());
    }

    @Test
    public void appSettingsPageAndCameraPermission() throws Exception {
        start(launcherIntent());
        // The answer reports "opened" and the app details settings page is launched for this
        // package.
        assertTrue(data(call("AppSettings", "openAppSettings", "{}")).getBoolean("opened"));
        Intent page = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        assertEquals("package:pl.zenlefen.crm", page.getDataString());

        assertFalse(data(call("AppSettings", "hasCameraPermission", "{}")).getBoolean("value"));
        call("AppSettings", "requestCameraPermission", "{}");
        // The camera request asks only for CAMERA and answers with the new state.
        assertTrue(data(answerPermissionDialog(Manifest.permission.CAMERA)).getBoolean("value"));
        assertTrue(data(call("AppSettings", "hasCameraPermission", "{}")).getBoolean("value"));
    }
}
