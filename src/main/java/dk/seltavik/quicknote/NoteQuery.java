/*
 * Typed query builder for Note. Each method wraps one Note field, named by a string that must
 * match the model, and returns a wrapper that adds a condition and hands this builder back for
 * chaining or for running the query.
 */
package dk.seltavik.quicknote;

import io.realm.Realm;
import io.realm.RealmQuery;
import realmquery.BaseQuery;
import realmquery.NullableField;
import realmquery.StringField;

public final class NoteQuery extends BaseQuery<Note> {

  public NoteQuery(final Realm realm) {
    query = RealmQuery.createQuery(realm, Note.class);
  }

  public NullableField<NoteQuery> notificationId() {
    return new NullableField<>("notificationId", this);
  }

  public StringField<NoteQuery> text() {
    return new StringField<>("text", this);
  }

  public StringField<NoteQuery> uuid() {
    return new StringField<>("uuid", this);
  }
}
