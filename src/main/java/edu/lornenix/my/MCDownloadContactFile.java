/*
 * Turns a downloaded directory entry into a prefilled contact: MCDownloadFile fetches and parses
 * the JSON, then onPostExecute maps name, email and phone to insert extras and title, department
 * and photo to data rows, and starts the Contacts insert screen.
 */
package edu.lornenix.my;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Base64;

import java.util.ArrayList;

import org.json.JSONObject;

// Opens Contacts' insert screen filled with a person from the directory's getInfoByCNWithPhoto.
public class MCDownloadContactFile extends MCDownloadFile {

    public MCDownloadContactFile(MCActivity activity) {
        super(activity, true, true);
    }

    @Override
    protected void onPostExecute(JSONObject person) {
        // Runs first, so the dialog is dismissed and the failure toast shown even when the early
        // return below is taken.
        super.onPostExecute(person);
        if (person == null) {
            return;
        }
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // optString gives an empty string for a missing key, so absent fields arrive as empty
        // extras rather than null.
        intent.putExtra(ContactsContract.Intents.Insert.NAME, person.optString("name"));
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, person.optString("email"));
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, person.optString("phone"));

        ArrayList<ContentValues> data = new ArrayList<>();
        ContentValues organization = new ContentValues();
        organization.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        organization.put(CommonDataKinds.Organization.TITLE, person.optString("title"));
        organization.put(CommonDataKinds.Organization.DEPARTMENT, person.optString("department"));
        // Added even when title and department are empty, which keeps it at index 0 of the data
        // list.
        data.add(organization);
        String photo = person.optString("photo");
        // The photo comes as Base64 text; without one, only the organization row is sent.
        if (!photo.isEmpty()) {
            ContentValues photoRow = new ContentValues();
            photoRow.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            photoRow.put(CommonDataKinds.Photo.PHOTO, Base64.decode(photo, Base64.DEFAULT));
            data.add(photoRow);
        }
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        context.startActivity(intent);
    }
}
