package dk.seltavik.quicknote;

import io.realm.Realm;
import io.realm.RealmQuery;

public final class NoteQuery extends a.c.a.a.b<Note> {

  public NoteQuery(final Realm realm) {
    a = RealmQuery.a(realm, Note.class);
  }

  public a.c.a.a.c.a_2<NoteQuery> notificationId() {
    return new a.c.a.a.c.a_2<>("notificationId", this);
  }

  public a.c.a.a.d.a_2<NoteQuery> text() {
    return new a.c.a.a.d.a_2<>("text", this);
  }

  public a.c.a.a.d<NoteQuery> uuid() {
    return new a.c.a.a.d<>("uuid", this);
  }
}
