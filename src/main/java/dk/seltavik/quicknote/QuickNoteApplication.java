/*
 * Initializes Realm when the process starts and re-shows a notification for each note
 * Note.findAllNotifications returns, so posted notes reappear after a restart.
 */
package dk.seltavik.quicknote;

import android.app.Application;
import android.util.Log;

import io.realm.Realm;

public class QuickNoteApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Realm.init(this);

        try (Realm realm = Realm.getDefaultInstance()) {
            for (Note note : Note.findAllNotifications(realm)) {
                Log.i("QuickNoteApplication", "re-posted note: " + note.getUuid());
                NotificationHelper.showNotification(this, note);
            }
        }
    }
}
