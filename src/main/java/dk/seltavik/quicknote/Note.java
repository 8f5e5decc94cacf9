package dk.seltavik.quicknote;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.i;

public class Note extends RealmObject implements i {
    public String uuid;
    public String text;
    public int color;
    public boolean pinned;
    public Integer notificationId;
    public long timestamp;

    static Note findByUuid(Realm realm, String uuid) {
        return new NoteQuery(realm).uuid().a(uuid).a();
    }

    static RealmResults<Note> findAllNotifications(Realm realm) {
        return new NoteQuery(realm).notificationId().b().b();
    }

    static long countNotifications(Realm realm) {
        return new NoteQuery(realm).notificationId().b().c();
    }

    static RealmResults<Note> searchByText(Realm realm, String term) {
        return new NoteQuery(realm).notificationId().a().text().a(term, Case.INSENSITIVE).a("timestamp", Sort.DESCENDING);
    }

    static RealmResults<Note> findAllSortedByTimestamp(Realm realm) {
        return new NoteQuery(realm).notificationId().a().a("timestamp", Sort.DESCENDING);
    }

    @Override
    public String a() {
        return uuid;
    }

    @Override
    public void a(int i) {
        color = i;
    }

    @Override
    public void a(long l) {
        timestamp = l;
    }

    @Override
    public void a(Integer notificationId) {
        this.notificationId = notificationId;
    }

    @Override
    public void a(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public void a(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public void b(String text) {
        this.text = text;
    }

    @Override
    public Integer b() {
        return notificationId;
    }

    @Override
    public long b_() {
        return timestamp;
    }

    @Override
    public int d() {
        return color;
    }

    @Override
    public boolean e() {
        return pinned;
    }

    @Override
    public String f() {
        return text;
    }
}
