/*
 * Lets the web layer check and request contacts access and make the phone's raw contacts tagged
 * with the source prefix mirror a list sent from JS. sync reads every live tagged raw contact into
 * a map from source id to raw contact id, then walks the incoming list and inserts or updates each
 * entry, noting each handled source id in a set. Finally it deletes every tagged raw contact whose
 * id was not seen. The three permission methods resolve with one "granted" flag, and
 * requestPermission reaches permissionCallback through the framework's permission request.
 */
package pl.zenlefen.crm;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "ContactsSync",
    permissions = {
        @Permission(alias = "contacts", strings = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})
    }
)
public class ContactsSyncPlugin extends Plugin {

    // Kontakty dodane przez apke maja sourceid zaczynajacy sie od "zenlefen:" —
    // plugin synchronizuje TYLKO te rekordy, nigdy nie rusza innych.
    private static final String SOURCE_PREFIX = "zenlefen:";

    @PluginMethod
    public void checkPermission(PluginCall call) {
        JSObject ret = new JSObject();
        // Only the GRANTED state gives true; denied or not-yet-asked both give false.
        ret.put("granted", getPermissionState("contacts") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // When already granted, the system dialog is skipped. Otherwise the call is kept and
        // handed to the callback by its method name, so the string must match permissionCallback
        // exactly.
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
        } else {
            requestPermissionForAlias("contacts", call, "permissionCallback");
        }
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        // Re-reads the permission state after the user answers, so a refusal resolves with false
        // and never rejects.
        JSObject ret = new JSObject();
        ret.put("granted", getPermissionState("contacts") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    // Synchronizuje liste kontaktow telefonu z ta przekazana przez JS:
    // - jesli dany kontakt istnieje juz na telefonie -> update imienia/numeru
    // - jesli go nie ma -> nowy wpis w ksiazce telefonicznej
    // - jesli byl na telefonie, ale w przekazanej liscie go nie ma -> usuwamy
    @PluginMethod
    public void sync(PluginCall call) {
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            call.reject("Brak uprawnien do kontaktow");
            return;
        }

        JSArray arr = call.getArray("contacts");
        if (arr == null) {
            call.reject("Brak danych kontaktow");
            return;
        }

        try {
            ContentResolver cr = getContext().getContentResolver();

            Map<String, Long> existing = new HashMap<>(); // sourceId -> rawContactId
            // DELETED=0 leaves out raw contacts that are flagged as deleted but not yet purged, so
            // they are neither updated nor deleted again.
            Cursor c = cr.query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SOURCE_ID },
                ContactsContract.RawContacts.SOURCE_ID + " LIKE ? AND " + ContactsContract.RawContacts.DELETED + "=0",
                new String[]{ SOURCE_PREFIX + "%" },
                null
            );
            if (c != null) {
                while (c.moveToNext()) {
                    // Column indexes follow the projection order, so 0 is _ID and 1 is SOURCE_ID.
                    // If two rows share a source id, the later row replaces the earlier one in the
                    // map.
                    existing.put(c.getString(1), c.getLong(0));
                }
                c.close();
            }

            Set<String> seen = new HashSet<>();
            // Converts the array to org.json form to read elements as objects. A non-object
            // element throws and rejects the whole call, but contacts written before it stay
            // written.
            JSONArray all = new JSONArray(arr.toString());
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.getJSONObject(i);
                String id = o.optString("id", "");
                String name = o.optString("name", "").trim();
                String phone = o.optString("phone", "").trim();
                // Entries that are blank after trimming are never added to seen. An existing phone
                // contact whose incoming entry is incomplete is therefore deleted by the final
                // loop.
                if (id.isEmpty() || name.isEmpty() || phone.isEmpty()) continue;

                // For example, id "42" becomes the prefix followed by "42", which is the key used
                // in both existing and seen.
                String sourceId = SOURCE_PREFIX + id;
                // A repeated id is skipped, so it is written once and "synced" counts distinct ids.
                if (!seen.add(sourceId)) continue;
                Long rawContactId = existing.get(sourceId);

                // A null value means there is no live tagged raw contact for this id.
                if (rawContactId == null) {
                    insertContact(cr, sourceId, name, phone);
                } else {
                    updateContact(cr, rawContactId, name, phone);
                }
            }

            // Kontakty z naszego zrodla, ktorych juz nie ma w aktualnej liscie -> usuwamy
            for (Map.Entry<String, Long> e : existing.entrySet()) {
                // Only contacts found by the prefix query can reach this point, so untagged
                // contacts are never deleted.
                if (!seen.contains(e.getKey())) {
                    deleteContact(cr, e.getValue());
                }
            }

            JSObject ret = new JSObject();
            // Counts distinct accepted ids, not successful writes. A failed insert is caught
            // inside insertContact and still counts.
            ret.put("synced", seen.size());
            call.resolve(ret);
        } catch (Exception e) {
            // Errors from update or delete end the loop here, and writes that were already made
            // are not undone.
            call.reject("Synchronizacja nie powiodla sie: " + e.getMessage());
        }
    }

    // Builds a four-operation batch: a raw contact with no account and the given source id, then
    // name, mobile phone and organization data rows. Each data row uses a back reference to index
    // 0, so it gets the new raw contact's id. Batch errors are caught here and not reported to
    // sync.
    private void insertContact(ContentResolver cr, String sourceId, String name, String phone) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation
            .newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
            .withValue(ContactsContract.RawContacts.SOURCE_ID, sourceId)
            .build());
        ops.add(ContentProviderOperation
            .newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
            .build());
        ops.add(ContentProviderOperation
            .newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
            .build());
        ops.add(ContentProviderOperation
            .newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, "ZENLEFEN CRM")
            .build());
        try {
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception ignored) {}
    }

    // Each update is limited by raw contact id and mimetype, so only name rows change and then
    // only phone rows change. If a row was removed on the phone, the update matches nothing and no
    // row is added. Every phone row of the contact gets the same number, and its phone type is
    // left as it is.
    private void updateContact(ContentResolver cr, long rawContactId, String name, String phone) {
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        cr.update(
            ContactsContract.Data.CONTENT_URI,
            cv,
            ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
            new String[]{ String.valueOf(rawContactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }
        );

        cv = new ContentValues();
        cv.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        cr.update(
            ContactsContract.Data.CONTENT_URI,
            cv,
            ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
            new String[]{ String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }
        );
    }

    private void deleteContact(ContentResolver cr, long rawContactId) {
        // Deleting through the raw contact URI marks the row deleted, and the DELETED=0 filter
        // then hides it from the next sync.
        cr.delete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId), null, null);
    }
}
