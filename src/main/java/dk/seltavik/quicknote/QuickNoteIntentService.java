/*
 * Performs all note writes and notification actions on the IntentService worker thread. Each
 * request is an intent whose action selects the operation and whose data URI carries the note UUID
 * as its last path segment. The static builders create these intents, or PendingIntents, for the
 * activity and for notifications. onHandleIntent validates the request, opens one Realm for it,
 * dispatches to a handler and closes the Realm. Create and edit write the note and then post its
 * notification through NotificationHelper; toggling flips the pinned flag and reposts, and
 * dismissal clears the note's notification id.
 */
package dk.seltavik.quicknote;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import io.realm.Realm;

import java.util.UUID;

public class QuickNoteIntentService extends IntentService {
    private static final String TAG = QuickNoteIntentService.class.getSimpleName();

    private static final String actionOpen = "com.example.quicknote.action_open";
    private static final String actionToggle = "com.example.quicknote.action_toggle_pinned";
    private static final String actionDismiss = "com.example.quicknote.action_dismissed";
    private static final String actionCreate = "com.example.quicknote.action_create";
    private static final String actionEdit = "com.example.quicknote.action_edit";

    private static final String extraNoteNotificationId = "com.example.quicknote.note_notification_id";
    private static final String extraNoteColor = "com.example.quicknote.note_color";
    private static final String extraNotePinned = "com.example.quicknote.note_pinned";
    private static final String extraNoteText = "com.example.quicknote.note_text";

    public QuickNoteIntentService() {
        super(QuickNoteIntentService.class.getName());
    }

    /**
     * Each PendingIntent builder uses its own request code and puts the UUID in the data URI, so
     * intents for different notes or actions never match each other; FLAG_UPDATE_CURRENT only
     * refreshes an existing match.
     */
    static PendingIntent openPendingIntent(Context context, String noteUuid) {
        Uri uri = new Uri.Builder().scheme("quicknote").path(noteUuid).build();
        Intent intent = new Intent(actionOpen, uri, context, QuickNoteIntentService.class);
        return PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void startCreate(Context context, int color, boolean pinned, String text) {
        // The "none" path exists only so the UUID check in onHandleIntent passes; createNote
        // ignores it and generates a random UUID.
        Uri uri = new Uri.Builder().scheme("quicknote").path("none").build();
        Intent intent = new Intent(actionCreate, uri, context, QuickNoteIntentService.class);
        intent.putExtra(extraNoteColor, color);
        intent.putExtra(extraNotePinned, pinned);
        intent.putExtra(extraNoteText, text);
        context.startService(intent);
    }

    static void startEdit(Context context, Note note, int color, boolean pinned, String text) {
        Uri uri = new Uri.Builder().scheme("quicknote").path(note.getUuid()).build();
        Intent intent = new Intent(actionEdit, uri, context, QuickNoteIntentService.class);
        // The id is added only when the note has one; otherwise saveEditedNote assigns the next
        // free id.
        if (note.getNotificationId() != null) {
            intent.putExtra(extraNoteNotificationId, note.getNotificationId());
        }
        intent.putExtra(extraNoteColor, color);
        intent.putExtra(extraNotePinned, pinned);
        intent.putExtra(extraNoteText, text);
        context.startService(intent);
    }

    private void createNote(Realm realm, final Intent intent) {
        final Note note = new Note();
        note.setUuid(UUID.randomUUID().toString());
        // The free id is taken before the transaction, from the same Realm the note is then
        // written to.
        note.setNotificationId(NotificationHelper.nextFreeNotificationId(realm));
        note.setTimestamp(System.currentTimeMillis());
        // Missing extras default to white, unpinned, and null text.
        note.setColor(intent.getIntExtra(extraNoteColor, Color.WHITE));
        note.setPinned(intent.getBooleanExtra(extraNotePinned, false));
        note.setText(intent.getStringExtra(extraNoteText));

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(note);
            }
        });

        NotificationHelper.showNotification(this, note);
    }

    /**
     * Flips pinned inside a transaction and reposts only when the note still has a notification
     * id; a dismissed note is updated silently.
     */
    private void updatePinnedStatus(Realm realm, final String uuid) {
        final Note note = Note.findByUuid(realm, uuid);
        if (note == null) {
            Log.i(TAG, "unable to updating pinned status; note not found: " + uuid);
        } else {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Log.i(TAG, "updating pinned status for note " + uuid + " : " + note.isPinned() + " -> " + !note.isPinned());
                    note.setPinned(!note.isPinned());
                }
            });

            if (note.getNotificationId() != null) {
                NotificationHelper.showNotification(this, note);
            }
        }
    }

    /**
     * After this, a toggle on the note no longer reposts it, and the next edit gets a fresh id.
     */
    private void clearNotificationId(Realm realm, final String uuid) {
        final Note note = Note.findByUuid(realm, uuid);
        if (note == null) {
            Log.w(TAG, "unable to clear notificationId from dismissed note; note not found: " + uuid);
        } else {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Log.i(TAG, "clearing notificationId from note " + uuid + " because note was dismissed");
                    note.setNotificationId(null);
                }
            });
        }
    }

    /**
     * Builds a new detached Note with the same UUID and upserts it. For example, editing a note
     * that was dismissed sends no id extra, so the note gets nextFreeNotificationId and its
     * notification is posted again. The fallback id is computed even when the extra is present,
     * because Java evaluates arguments first.
     */
    private void saveEditedNote(Realm realm, final String uuid, final Intent intent) {
        final Note note = new Note();
        note.setUuid(uuid);
        note.setNotificationId(intent.getIntExtra(extraNoteNotificationId, NotificationHelper.nextFreeNotificationId(realm)));
        note.setTimestamp(System.currentTimeMillis());
        note.setColor(intent.getIntExtra(extraNoteColor, Color.WHITE));
        note.setPinned(intent.getBooleanExtra(extraNotePinned, false));
        note.setText(intent.getStringExtra(extraNoteText));

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(note);
            }
        });

        NotificationHelper.showNotification(this, note);
    }

    private void openNote(String noteUuid) {
        // Closes the notification shade before opening the editor.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        QuickNoteActivity.start(this, noteUuid);
    }

    static PendingIntent togglePinnedPendingIntent(Context context, String noteUuid) {
        Uri uri = new Uri.Builder().scheme("quicknote").path(noteUuid).build();
        Intent intent = new Intent(actionToggle, uri, context, QuickNoteIntentService.class);
        return PendingIntent.getService(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent dismissedPendingIntent(Context context, String noteUuid) {
        Uri uri = new Uri.Builder().scheme("quicknote").path(noteUuid).build();
        Intent intent = new Intent(actionDismiss, uri, context, QuickNoteIntentService.class);
        return PendingIntent.getService(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests with no action or no data URI are dropped before any database work.
        if (intent == null || intent.getAction() == null || intent.getData() == null) {
            Log.e(TAG, "service was launched with an empty intent");
            return;
        }

        // Null when the URI has no path, so the request cannot name a note.
        String noteUuid = intent.getData().getLastPathSegment();
        if (noteUuid == null) {
            Log.e(TAG, "service was launched without an UUID");
            return;
        }

        // One Realm per request, closed by try-with-resources after the handler returns.
        try (Realm realm = Realm.getDefaultInstance()) {
            switch (intent.getAction()) {
                case actionOpen:
                    openNote(noteUuid);
                    break;

                case actionToggle:
                    updatePinnedStatus(realm, noteUuid);
                    break;

                case actionDismiss:
                    clearNotificationId(realm, noteUuid);
                    break;

                case actionCreate:
                    createNote(realm, intent);
                    break;

                case actionEdit:
                    saveEditedNote(realm, noteUuid, intent);
                    break;

                // Unknown actions are only logged.
                default:
                    Log.e(TAG, "service was launched with unknown action");
            }
        }
    }
}
