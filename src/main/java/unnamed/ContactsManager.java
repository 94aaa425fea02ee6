/*
 * Keeps the app's view of device contacts in two maps from a user id to a contacts-provider phone
 * row id, one for registered ids and one for unregistered ids, plus two TreeMap indexes that group
 * those ids by display name. The maps live in static ParseAccountManager fields and are stored
 * Base64-serialized in preferences. They load lazily through the load methods and ensureLoaded,
 * and rebuildIndex builds each index from names queried in batches. addContact moves a single id
 * between the maps after an optional checkcontacts cloud call. The change handlers drop stale or
 * deleted rows and send unseen ids back through addContacts on a worker thread.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;

import com.parse.ParseCloud;
import com.parse.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ContactsManager {

    /**
     * Guards the contacts-updated flag and its stored copy; only isContactsUpdated and
     * setContactsUpdated take it.
     */
    private static final Object flagLock = new Object();
    /**
     * Held by removeDeletedContacts and handleContactsChange so they never overlap; each takes it
     * before ParseAccountManager.syncLock.
     */
    private static final Object updateLock = new Object();

    /**
     * Writes both maps to preferences and then builds any index that is still null; an index that
     * already exists is kept as it is, since rebuildIndex returns at once for a non-null index.
     */
    static void persistContacts(Context context) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream objects = new ObjectOutputStream(bytes);
            objects.writeObject(ParseAccountManager.registeredUsers);
            objects.close();
            bytes.close();
            PrefsStore.put(context, "user_contacts_with_app", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
            bytes = new ByteArrayOutputStream();
            objects = new ObjectOutputStream(bytes);
            objects.writeObject(ParseAccountManager.unregisteredNumbers);
            objects.close();
            bytes.close();
            PrefsStore.put(context, "user_contacts_without_app", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
        }
        catch (IOException e) {
            // A failed write is only logged: a key written before the failure keeps its new value,
            // any later key keeps its old one, and the index step below still runs.
            e.printStackTrace();
        }
        rebuildIndex(context, false);
        rebuildIndex(context, true);
    }

    /**
     * With a context, the flag is read back from preferences, default false, and the cached field
     * is refreshed; with a null context the cached value is returned.
     */
    public static boolean isContactsUpdated(Context context) {
        synchronized (flagLock) {
            if (context != null) {
                ParseAccountManager.contactsUpdated = PrefsStore.get(context, "user_contacts_updated_flag", false);
            }
            return ParseAccountManager.contactsUpdated;
        }
    }

    /**
     * Sets the cached flag and, when a context is given, also stores it through PrefsStore so
     * later reads with a context see it.
     */
    public static void setContactsUpdated(Context context, boolean flag) {
        synchronized (flagLock) {
            ParseAccountManager.contactsUpdated = flag;
            if (context != null) {
                PrefsStore.put(context, "user_contacts_updated_flag", ParseAccountManager.contactsUpdated);
            }
        }
    }

    /**
     * Returns true at once when the registered map is already in memory. Otherwise it loads the
     * map from preferences and builds its index. With nothing stored, or when reading the stream
     * fails with an IO or class error, which is only logged, the map stays null and the result is
     * false.
     */
    static boolean loadWithAppContacts(Context context) {
        boolean success = true;
        if (ParseAccountManager.registeredUsers == null) {
            String contactsStr = PrefsStore.get(context, "user_contacts_with_app", "");
            if (contactsStr != null && !contactsStr.equals("")) {
                try {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(Base64.decode(contactsStr, Base64.DEFAULT));
                    ObjectInputStream objects = new ObjectInputStream(bytes);
                    ParseAccountManager.registeredUsers = (HashMap) objects.readObject();
                    objects.close();
                    bytes.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                if (ParseAccountManager.registeredUsers == null) {
                    success = false;
                }
                else {
                    // The index is built only on a fresh load; a map that was already loaded keeps
                    // whatever index it has.
                    rebuildIndex(context, false);
                }
            }
            else {
                success = false;
            }
        }
        return success;
    }

    /**
     * Same steps as loadWithAppContacts, applied to the unregistered map under the
     * user_contacts_without_app key.
     */
    static boolean loadWithoutAppContacts(Context context) {
        boolean success = true;
        if (ParseAccountManager.unregisteredNumbers == null) {
            String contactsStr = PrefsStore.get(context, "user_contacts_without_app", "");
            if (contactsStr != null && !contactsStr.equals("")) {
                try {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(Base64.decode(contactsStr, Base64.DEFAULT));
                    ObjectInputStream objects = new ObjectInputStream(bytes);
                    ParseAccountManager.unregisteredNumbers = (HashMap) objects.readObject();
                    objects.close();
                    bytes.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                if (ParseAccountManager.unregisteredNumbers == null) {
                    success = false;
                }
                else {
                    // If the registered index is still null here, this builds an empty
                    // unregistered index, because rebuildIndex adds unregistered names only when
                    // the registered index exists.
                    rebuildIndex(context, true);
                }
            }
            else {
                success = false;
            }
        }
        return success;

    }

    /**
     * Builds one map's name index, but only when that index is null. It inverts the map to row id
     * to user id, queries the display names of all row ids, and groups the user ids under each
     * name in a TreeMap sorted by name. Callers that need a fresh index set the field to null
     * first, as handleContactsChange does.
     */
    private static void rebuildIndex(Context context, boolean unregistered) {
        if (!unregistered) {
            if (ParseAccountManager.sortedRegistered != null) {
                return;
            }
            ParseAccountManager.sortedRegistered = new TreeMap<>();
        }
        else {
            if (ParseAccountManager.sortedUnregistered != null) {
                return;
            }
            ParseAccountManager.sortedUnregistered = new TreeMap<>();
        }

        // If two user ids share one row id, the one iterated later overwrites the earlier here, so
        // only one of them can reach the index.
        Map rowToUserId = new HashMap();
        Set set = (!unregistered ? ParseAccountManager.registeredUsers : ParseAccountManager.unregisteredNumbers).entrySet();
        for (Iterator it = set.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            rowToUserId.put(entry.getValue(), entry.getKey());
        }

        // Every stored row id is looked up, duplicates included; queryDisplayNames returns one
        // name for each row it finds.
        ArrayList contactIds = new ArrayList((!unregistered ? ParseAccountManager.registeredUsers : ParseAccountManager.unregisteredNumbers).values());
        HashMap nameMap = queryDisplayNames(context, contactIds);
        set = nameMap.entrySet();
        for (Iterator it = set.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            // Rows missing from the provider are absent from nameMap and drop out, and a null name
            // or a row id with no matching user id is skipped.
            String key = (String)rowToUserId.get(entry.getKey());
            String name = (String) entry.getValue();
            if (name == null || key == null) continue;
            HashSet ids;
            // The registered index takes every named id. The unregistered index takes a name only
            // when the registered index exists and lacks that name, so after a rebuild each name
            // sits in at most one index.
            if (!unregistered) {
                // Several ids can share a name, so each name maps to a set: ids 111 and 222 both
                // named Ann give Ann mapped to {111, 222}.
                if (ParseAccountManager.sortedRegistered.containsKey(name)) {
                    ids = (HashSet)ParseAccountManager.sortedRegistered.get(name);
                }
                else {
                    ids = new HashSet();
                }
                ids.add(key);
                ParseAccountManager.sortedRegistered.put(name, ids);
            }
            else if (ParseAccountManager.sortedRegistered != null && !ParseAccountManager.sortedRegistered.containsKey(name)) {
                if (ParseAccountManager.sortedUnregistered.containsKey(name)) {
                    ids = (HashSet)ParseAccountManager.sortedUnregistered.get(name);
                }
                else {
                    ids = new HashSet();
                }
                ids.add(key);
                ParseAccountManager.sortedUnregistered.put(name, ids);
            }
        }
    }

    /**
     * True when the registered map and its index are loaded and the map holds some id other than
     * the current username. A map holding only alice, with username alice, gives false, while
     * alice and bob gives true. With a null username, any non-empty map gives true.
     */
    public static boolean hasFriends(Context context) {
        boolean success = true;
        if (ParseAccountManager.registeredUsers == null || ParseAccountManager.sortedRegistered == null) {
            success = false;
        }
        else if (ParseAccountManager.registeredUsers.size() == 0) {
            success = false;
        }
        else {
            String username = ParseAccountManager.getUsername(context);
            if (username != null) {
                boolean onlyCurrent = true;
                Set set = ParseAccountManager.registeredUsers.keySet();
                for (Iterator it = set.iterator(); it.hasNext(); ) {
                    String key = (String)it.next();
                    // The loop stops at the first key that differs from the username; map keys are
                    // unique, so at most one key can match it.
                    if (onlyCurrent && key.equals(username)) {
                        onlyCurrent = true;
                    }
                    else {
                        onlyCurrent = false;
                    }
                    if (!onlyCurrent) break;
                }
                if (onlyCurrent) {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Returns the live index object from ParseAccountManager, not a copy, or null when its map
     * cannot be loaded. The lock covers only the load and the field read, so a caller holding the
     * index later shares it with addContact's changes.
     */
    public static TreeMap getIndex(Context context, boolean unregistered) {
        TreeMap index = null;
        synchronized (ParseAccountManager.syncLock) {
            if (!unregistered) {
                if (loadWithAppContacts(context)) {
                    index = ParseAccountManager.sortedRegistered;
                }
            }
            else if (loadWithoutAppContacts(context)) {
                index = ParseAccountManager.sortedUnregistered;
            }
        }
        return index;
    }

    /**
     * False for a null context or id, or when the registered map cannot be loaded. With check set,
     * an id found only in the unregistered map goes through addContact with cloud check, persist
     * and queue-on-fail turned on, and the answer is true when that call returns 1.
     */
    public static boolean isAppUser(Context context, String userId, boolean check) {
        boolean success = true;
        if (context == null || userId == null || !loadWithAppContacts(context)) {
            success = false;
        }
        else {
            Set keySet = ParseAccountManager.registeredUsers.keySet();
            boolean isAppUser = keySet.contains(userId);
            if (!isAppUser && check && loadWithoutAppContacts(context)) {
                keySet = ParseAccountManager.unregisteredNumbers.keySet();
                if (keySet.contains(userId)) {
                    if (addContact(context, userId, null, true, true, true, null, null) == 1) {
                        isAppUser = true;
                    }
                }
            }
            success = isAppUser;
        }
        return success;
    }

    /**
     * userIds and rowIds are paired by index, so rowIds must be at least as long.
     * Per-contact results are dropped and the return is always 1.
     */
    static int addContacts(Context context, List userIds, List rowIds, boolean checkCloud, boolean updateFilter, boolean queueOnFail, String notifyTitle, String notifyAlert) {
        // If rowIds is shorter, get throws IndexOutOfBoundsException partway through, after the
        // earlier pairs were already added.
        for (int i = 0; i < userIds.size(); i++) {
            addContact(context, (String)userIds.get(i), (String)rowIds.get(i), checkCloud, updateFilter, queueOnFail, notifyTitle, notifyAlert);
        }
        return 1;
    }

    /**
     * Returns 0 when the maps cannot load, the id is in neither map and no rowId is given, or
     * the row has no name. Returns 2 when the cloud call fails. Returns 1 otherwise, including
     * when the id is already in its target map.
     */
    public static int addContact(Context context, String userId, String rowId, boolean checkCloud, boolean updateFilter, boolean queueOnFail, String notifyTitle, String notifyAlert) {
        int success = 0;
        // Loads both maps and both indexes first; a failed load returns 0 with nothing changed.
        if (ensureLoaded(context, true)) {
            // With no rowId, the row id stored for this user is reused, checking the registered
            // map first.
            if (rowId == null) {
                if (ParseAccountManager.registeredUsers.containsKey(userId)) {
                    rowId = (String)ParseAccountManager.registeredUsers.get(userId);
                }
                else if (ParseAccountManager.unregisteredNumbers.containsKey(userId)) {
                    rowId = (String)ParseAccountManager.unregisteredNumbers.get(userId);
                }
                else return success;
            }
            // A row id with no provider row gives a null name and a result of 0 before any cloud
            // call is made.
            String name = queryDisplayName(context, rowId);
            if (name != null) {
                boolean unregistered = false;
                if (checkCloud) {
                    // The request carries a single pair, the row id mapped to the user id as
                    // CloudUtils formats it, with total and counter both set to 1 and a nonce from
                    // CloudUtils.
                    Map params = new HashMap();
                    Map userContacts = new HashMap();
                    userContacts.put(rowId, CloudUtils.formatUserId(userId));
                    params.put("usercontacts", userContacts);
                    params.put("totalphonenumbers", 1);
                    params.put("currentcounter", 1);
                    params.put("nonce", CloudUtils.createNonce(context));
                    try {
                        // A null reply or a one-element list marks the id unregistered; any other
                        // list, empty included, leaves it registered.
                        ArrayList match = (ArrayList) ParseCloud.callFunction("checkcontacts", params);
                        if (match == null) {
                            unregistered = true;
                        }
                        else if (match.size() == 1) {
                            unregistered = true;
                        }
                    }
                    catch (ParseException exception) {
                        if (queueOnFail) {
                            // Queued as rowId###title###alert, with the text EMPTY written
                            // for a null title or alert.
                            PendingContactQueue.enqueue(userId, rowId + "###" + (notifyTitle == null ? "EMPTY" : notifyTitle)
                                                                           + "###" + (notifyAlert == null ? "EMPTY" : notifyAlert));
                        }
                        // This return comes before any map change, so the id stays in whichever
                        // map held it.
                        return 2;
                    }
                }
                // Both maps and both indexes change together under syncLock, the same lock that
                // getIndex, removeDeletedContacts and handleContactsChange take.
                synchronized (ParseAccountManager.syncLock) {
                    if (!unregistered) {
                        if (ParseAccountManager.registeredUsers.containsKey(userId)) {
                            // An id that is already registered returns 1 here without persisting,
                            // notifying or setting the updated flag.
                            return 1;
                        }
                        if (ParseAccountManager.unregisteredNumbers.containsKey(userId)) {
                            ParseAccountManager.unregisteredNumbers.remove(userId);
                        }
                        HashSet ids = null;
                        // If the name has an unregistered set, that whole set moves to the
                        // registered index, including other ids under the same name, and replaces
                        // any registered set for that name. For example, with Ann mapped to {111,
                        // 222} as unregistered, adding 222 as registered gives Ann mapped to {111,
                        // 222} as registered and no unregistered Ann, while 111 stays in the
                        // unregistered map.
                        if (ParseAccountManager.sortedUnregistered.containsKey(name)) {
                            ids = (HashSet)ParseAccountManager.sortedUnregistered.get(name);
                            ParseAccountManager.sortedUnregistered.remove(name);
                        }
                        ParseAccountManager.registeredUsers.put(userId, rowId);
                        if (ids == null) {
                            // With no unregistered set for the name, the id joins the registered
                            // set for that name, which is created when missing.
                            if (ParseAccountManager.sortedRegistered.containsKey(name)) {
                                ids = (HashSet)ParseAccountManager.sortedRegistered.get(name);
                            }
                            else {
                                ids = new HashSet();
                            }
                            ids.add(userId);
                        }
                        else if (!ids.contains(userId)) {
                            ids.add(userId);
                        }
                        ParseAccountManager.sortedRegistered.put(name, ids);
                        // A notification is shown only for an id newly placed in the registered
                        // map, and only when a title is given.
                        if (notifyTitle != null) {
                            // Each %%% in the title becomes the contact's display name.
                            notifyTitle = notifyTitle.replace("%%%", name);
                            SpeakerNotifier.showNotification(context, notifyTitle, notifyAlert, "", true);
                        }
                        // The new-contact push is sent only after a cloud check and only when a
                        // non-empty local username is known; its single target is user_ followed
                        // by the id.
                        if (checkCloud) {
                            String localUserId = ParseAccountManager.getUsername(context);
                            if (localUserId != null && !localUserId.equals("")) {
                                LinkedList targets = new LinkedList();
                                targets.add("user_" + userId);
                                ParseAccountManager.sendNewContactPush(context, localUserId, targets);
                            }
                        }
                    }
                    else {
                        // Mirror of the registered branch: an id that is already unregistered
                        // returns 1 with no further work.
                        if (ParseAccountManager.unregisteredNumbers.containsKey(userId)) {
                            return 1;
                        }
                        if (ParseAccountManager.registeredUsers.containsKey(userId)) {
                            ParseAccountManager.registeredUsers.remove(userId);
                            // The id leaves its registered name set, and an emptied name goes.
                            HashSet ids = (HashSet)ParseAccountManager.sortedRegistered.get(name);
                            if (ids != null && ids.remove(userId) && ids.isEmpty()) {
                                ParseAccountManager.sortedRegistered.remove(name);
                            }
                        }
                        ParseAccountManager.unregisteredNumbers.put(userId, rowId);
                        // The id joins the unregistered index only when its name is absent from
                        // the registered index, which keeps each name in one index.
                        if (!ParseAccountManager.sortedRegistered.containsKey(name)) {
                            HashSet ids;
                            if (ParseAccountManager.sortedUnregistered.containsKey(name)) {
                                ids = (HashSet)ParseAccountManager.sortedUnregistered.get(name);
                            }
                            else {
                                ids = new HashSet();
                            }
                            ids.add(userId);
                            ParseAccountManager.sortedUnregistered.put(name, ids);
                        }
                    }
                    // Persisting also builds any null index; without updateFilter the change stays
                    // in memory until some later persist.
                    if (updateFilter) {
                        persistContacts(context);
                    }
                }
                // The flag is set after syncLock is released, under flagLock.
                setContactsUpdated(context, true);
                success = 1;
            }
        }
        return success;
    }

    /**
     * Checks the registered map first, then the unregistered one, and queries the provider for the
     * stored row. Returns null for a null, empty or unknown id. Both maps must already be loaded,
     * because this reads them without loading.
     */
    public static String getDisplayName(Context context, String userId) {
        String name = null;
        if (userId == null || userId.equals("")) {
        }
        else if (ParseAccountManager.registeredUsers.containsKey(userId)) {
            name = queryDisplayName(context, (String)ParseAccountManager.registeredUsers.get(userId));
        }
        else if (ParseAccountManager.unregisteredNumbers.containsKey(userId)) {
            name = queryDisplayName(context, (String)ParseAccountManager.unregisteredNumbers.get(userId));
        }
        return name;
    }

    /**
     * Reads the display name of one phone row by its _ID; returns null when no row matches.
     */
    public static String queryDisplayName(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                          new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },
                                                          ContactsContract.CommonDataKinds.Phone._ID + " = ?",
                                                          new String[] { id },
                                                          null);
        String name = null;
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            name = cursor.getString(columnIndex);
        }
        cursor.close();
        return name;
    }

    /**
     * Looks up display names for many phone rows, running one IN query per 500 ids to keep each
     * query's placeholder count bounded. It returns a map from the row id, in the string form the
     * provider gives, to the name. For 1200 ids the chunks are 0 to 500, 500 to 1000 and 1000 to
     * 1200. Ids with no row are absent from the map, and an empty list runs no query and gives an
     * empty map.
     */
    public static HashMap queryDisplayNames(Context context, ArrayList idList) {
        int total = idList.size();
        int limit = 500;
        int index = 0;
        HashMap collection = new HashMap();
        while (index < total) {
            int last = index + limit;
            if (last >= total) last = total;
            List chunk = idList.subList(index, last);
            String[] selectionArgs = new String[chunk.size()];
            for (int i = 0; i < selectionArgs.length; i++) {
                selectionArgs[i] = String.valueOf(chunk.get(i));
            }
            // For three ids the selection reads _ID IN (?, ?, ?); the ids are bound as arguments
            // and are not spliced into the text.
            String selection = ContactsContract.CommonDataKinds.Phone._ID + " IN (" + TextUtils.join(", ", Collections.nCopies(selectionArgs.length, "?")) + ")";
            Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                               new String[] { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },
                                                               selection,
                                                               selectionArgs,
                                                               null);
            // A null cursor skips that chunk, and the loop goes on to the next one.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                        collection.put(id, name);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            index += limit;
        }
        return collection;
    }

    /**
     * True when a phone row with this _ID exists in the provider.
     */
    public static boolean contactExists(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                          new String[] { ContactsContract.CommonDataKinds.Phone._ID },
                                                          ContactsContract.CommonDataKinds.Phone._ID + " = ?",
                                                          new String[] { String.valueOf(id) },
                                                          null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Counts rows in the aggregated Contacts table rather than phone rows, and gives 0 when the
     * query returns no cursor.
     */
    public static int getContactCount(Context context) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                                                               null,
                                                               null,
                                                               null,
                                                               null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Removes every vanished entry from both maps in one pass, through the running iterator.
     */
    public static void removeDeletedContacts(Context context, Uri uri) {
        // The maps change under syncLock too, as in addContact and handleContactsChange.
        synchronized (updateLock) {
        synchronized (ParseAccountManager.syncLock) {
            // Returns with nothing changed when either map cannot be loaded.
            if (!ensureLoaded(context, true)) return;

            boolean isUpdated = false;
            Set entries = ParseAccountManager.registeredUsers.entrySet();
            for (Iterator it = entries.iterator(); it.hasNext(); ) {
                Map.Entry contact = (Map.Entry)it.next();
                // Each stored entry costs one provider query, so the time taken grows with the
                // number of stored ids.
                if (!contactExists(context, (String) contact.getValue())) {
                    String key = (String) contact.getKey();
                    // Only the first name whose set holds the id is found, and that whole name
                    // entry is removed, along with any other ids under that name.
                    Set indexEntries = ParseAccountManager.sortedRegistered.entrySet();
                    for (Iterator index = indexEntries.iterator(); index.hasNext(); ) {
                        Map.Entry indexContact = (Map.Entry)index.next();
                        HashSet indexKeys = (HashSet) indexContact.getValue();
                        if (indexKeys.contains(key)) {
                            ParseAccountManager.sortedRegistered.remove(indexContact.getKey());
                            break;
                        }
                    }
                    it.remove();
                    isUpdated = true;
                }
            }
            // The unregistered map gets the same pass against its own index.
            entries = ParseAccountManager.unregisteredNumbers.entrySet();
            for (Iterator it = entries.iterator(); it.hasNext(); ) {
                Map.Entry contact = (Map.Entry)it.next();
                if (!contactExists(context, (String) contact.getValue())) {
                    String key = (String) contact.getKey();
                    Set indexEntries = ParseAccountManager.sortedUnregistered.entrySet();
                    for (Iterator index = indexEntries.iterator(); index.hasNext(); ) {
                        Map.Entry indexContact = (Map.Entry)index.next();
                        HashSet indexKeys = (HashSet) indexContact.getValue();
                        if (indexKeys.contains(key)) {
                            ParseAccountManager.sortedUnregistered.remove(indexContact.getKey());
                            break;
                        }
                    }
                    it.remove();
                    isUpdated = true;
                }
            }
            // When no entry vanished, nothing is written and the flag is left alone.
            if (isUpdated) {
                persistContacts(context);
                setContactsUpdated(context, true);
            }
        }
        }
    }

    /**
     * An edited contact: an entry whose row no longer holds its number is dropped, the indexes are
     * rebuilt under the current names, and a new number goes through refreshContacts. The updated
     * flag is raised when an entry or a name changed.
     */
    public static void handleContactsChange(Context context, Uri uri) {
        // Takes updateLock before syncLock, in the same order as removeDeletedContacts.
        synchronized (updateLock) {
            if (!ensureLoaded(context, true)) return;
            ParseAccountManager.collectContacts(context, false);
            boolean isUpdated = false;
            synchronized (ParseAccountManager.syncLock) {
                for (HashMap map : new HashMap[] { ParseAccountManager.registeredUsers, ParseAccountManager.unregisteredNumbers }) {
                    for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry contact = (Map.Entry) it.next();
                        // An entry stays only while contactIdToNumber still maps its row id to the
                        // same user id. For example, id 100 stored with row 12 is dropped when row
                        // 12 now maps to 101 or is absent, and refreshContacts later finds 101 in
                        // neither map.
                        if (!contact.getKey().equals(ParseAccountManager.contactIdToNumber.get(contact.getValue()))) {
                            it.remove();
                            isUpdated = true;
                        }
                    }
                }
                TreeMap oldRegistered = ParseAccountManager.sortedRegistered;
                TreeMap oldUnregistered = ParseAccountManager.sortedUnregistered;
                // Setting both indexes to null makes persistContacts rebuild them from current
                // names, registered first, which the unregistered rebuild needs in order to skip
                // registered names.
                ParseAccountManager.sortedRegistered = null;
                ParseAccountManager.sortedUnregistered = null;
                persistContacts(context);
                // This also flags a change when only display names or their grouping differ from
                // before, even though no entry was dropped.
                isUpdated |= !ParseAccountManager.sortedRegistered.equals(oldRegistered) || !ParseAccountManager.sortedUnregistered.equals(oldUnregistered);
            }
            if (isUpdated) {
                setContactsUpdated(context, true);
            }
        }
        // Runs after updateLock is released; it only reads the maps and starts a worker thread.
        refreshContacts(context, uri);
    }

    /**
     * Finds ids in contactIdToNumber that neither map holds, skips null or empty ones, and hands
     * them with their row ids to a ContactUploader on a new thread. Only the maps are needed here,
     * so the indexes are not built.
     */
    public static void refreshContacts(Context context, Uri uri) {
        if (!ensureLoaded(context, false)) return;
        ParseAccountManager.collectContacts(context, false);
        List userIds = new LinkedList();
        List rowIds = new LinkedList();
        Set entries = ParseAccountManager.contactIdToNumber.entrySet();
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            Map.Entry contact = (Map.Entry)it.next();
            if (!ParseAccountManager.registeredUsers.containsKey(contact.getValue()) && !ParseAccountManager.unregisteredNumbers.containsKey(contact.getValue())) {
                String key = (String) contact.getValue();
                if (key != null && !key.equals("")) {
                    userIds.add(key);
                    rowIds.add((String)contact.getKey());
                }
            }
        }
        // The two lists always grow together, so an empty pair means there are no new ids and no
        // thread is started.
        if (userIds.size() == 0 || rowIds.size() == 0) return;

        ContactUploader uploader = new ContactUploader(context, userIds, rowIds);
        new Thread(uploader).start();
    }

    /**
     * True when both maps load; with fullLoad it also builds any null index. The unregistered map
     * is not tried when the registered one fails to load.
     */
    static boolean ensureLoaded(Context context, boolean fullLoad) {
        boolean success = true;
        if (!loadWithAppContacts(context) || !loadWithoutAppContacts(context)) {
            success = false;
        }
        else if (fullLoad) {
            if (ParseAccountManager.sortedRegistered == null) {
                rebuildIndex(context, false);
            }
            if (ParseAccountManager.sortedUnregistered == null) {
                rebuildIndex(context, true);
            }
        }
        return success;
    }

}
