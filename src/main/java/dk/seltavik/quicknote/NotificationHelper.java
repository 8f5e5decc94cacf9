/*
 * Posts a note as a notification with custom collapsed and expanded layouts, and picks random
 * notification ids that no stored note already uses. showNotification only posts when the note has
 * an id and shows a toast otherwise, so callers need to store an id from nextFreeNotificationId on
 * the note first. Three pending intents send edit, pin-toggle and dismissal back to
 * QuickNoteIntentService, each keyed by the note's uuid.
 */
package dk.seltavik.quicknote;

import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import io.realm.Realm;

import java.util.Random;

class NotificationHelper {
    /**
     * Shared by all calls and seeded from the clock at class load.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Returns null if all three random candidates are already in use; candidates range from 0 to
     * Integer.MAX_VALUE - 1, so a clash needs a stored note with the same id.
     */
    static Integer nextFreeNotificationId(Realm realm) {
        Integer notificationId = null;

        // Try to find a free id at most three times, otherwise give up.
        for (int i = 0; i < 3 && notificationId == null; ++i) {
            int maybe = random.nextInt(Integer.MAX_VALUE);

            // Names the field as a string, so it must match Note's notificationId field.
            if (realm.where(Note.class).equalTo("notificationId", maybe).count() == 0)
                notificationId = maybe;
        }

        return notificationId;
    }

    static void showNotification(Context context, Note note) {
        // A null id covers both a failed id allocation and a note that never received one.
        if (note != null && note.getNotificationId() != null)
            buildNotification(context, note);
        else
            Toast.makeText(context, R.string.post_note_failed, Toast.LENGTH_LONG).show();
    }

    private static void buildNotification(Context context, Note note) {
        PendingIntent edit = QuickNoteIntentService.openPendingIntent(context, note.getUuid());
        PendingIntent pinned = QuickNoteIntentService.togglePinnedPendingIntent(context, note.getUuid());
        PendingIntent dismiss = QuickNoteIntentService.dismissedPendingIntent(context, note.getUuid());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.drawable.ic_quick_tile_24dp);
        // Pinned notes are posted as ongoing, so the user cannot swipe them away.
        builder.setOngoing(note.isPinned());

        // Fires when the user clears the notification, so the service learns of the dismissal.
        builder.setDeleteIntent(dismiss);

        // Notes of the same color share a group key and can be bundled together.
        builder.setGroup("quick_note_color_" + note.getColor());

        // small view
        RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.notification);
        small.setInt(R.id.notification_background, "setBackgroundColor", note.getColor());
        small.setTextViewText(R.id.notification_text, note.getText());
        // Both views inflate the same layout and differ only in the text line limit: 2 collapsed,
        // 10 expanded.
        small.setInt(R.id.notification_text, "setMaxLines", 2);
        small.setImageViewResource(R.id.notification_pinned, note.isPinned() ? R.drawable.ic_stat_attachment_24dp : R.drawable.ic_stat_attachment_disabled_24dp);
        small.setOnClickPendingIntent(R.id.notification_pinned, pinned);
        small.setOnClickPendingIntent(R.id.notification_edit, edit);
        builder.setContent(small);

        // big view
        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.notification);
        big.setInt(R.id.notification_background, "setBackgroundColor", note.getColor());
        big.setTextViewText(R.id.notification_text, note.getText());
        big.setInt(R.id.notification_text, "setMaxLines", 10);
        big.setImageViewResource(R.id.notification_pinned, note.isPinned() ? R.drawable.ic_stat_attachment_24dp : R.drawable.ic_stat_attachment_disabled_24dp);
        big.setOnClickPendingIntent(R.id.notification_pinned, pinned);
        big.setOnClickPendingIntent(R.id.notification_edit, edit);
        // The note's notification id is reused as the notify id, so posting the same note again
        // replaces its earlier notification instead of adding a second one.
        builder.setCustomBigContentView(big);

        // post notification
        NotificationManagerCompat.from(context).notify(note.getNotificationId(), builder.build());
    }
}
