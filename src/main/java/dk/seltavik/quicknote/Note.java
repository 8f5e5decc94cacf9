/*
 * Realm model for a single note, plus static query helpers built on NoteQuery. A note with a
 * notification id is one that is currently posted as a notification. The history queries select
 * only notes without one, sorted newest first by timestamp. Fields are public but read and written
 * through plain getters and setters.
 */
package dk.seltavik.quicknote;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

public class Note extends RealmObject {
    /**
     * uuid is the primary key, so findByUuid can match at most one note.
     */
    @PrimaryKey
    public String uuid;
    public String text;
    public int color;
    public boolean pinned;
    /**
     * Boxed so it can hold null, which marks a note as not posted; the queries filter on this null
     * state.
     */
    public Integer notificationId;
    public long timestamp;

    static Note findByUuid(Realm realm, String uuid) {
        return new NoteQuery(realm).uuid().equalTo(uuid).findFirst();
    }

    static RealmResults<Note> findAllNotifications(Realm realm) {
        return new NoteQuery(realm).notificationId().isNotNull().findAll();
    }

    static long countNotifications(Realm realm) {
        return new NoteQuery(realm).notificationId().isNotNull().count();
    }

    /**
     * Conditions chain with an implicit AND: no notification id and text containing term ignoring
     * case, so "milk" matches "Buy Milk".
     */
    static RealmResults<Note> searchByText(Realm realm, String term) {
        return new NoteQuery(realm).notificationId().isNull().text().contains(term, Case.INSENSITIVE).findAllSorted("timestamp", Sort.DESCENDING);
    }

    static RealmResults<Note> findAllSortedByTimestamp(Realm realm) {
        // Sorting uses the field name as a string, which must stay equal to the timestamp field's
        // name.
        return new NoteQuery(realm).notificationId().isNull().findAllSorted("timestamp", Sort.DESCENDING);
    }

    public String getUuid() {
        return uuid;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setNotificationId(Integer notificationId) {
        this.notificationId = notificationId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getColor() {
        return color;
    }

    public boolean isPinned() {
        return pinned;
    }

    public String getText() {
        return text;
    }
}
