/*
 * Behaviour tests for QuickNote under Robolectric. They write notes straight into the default
 * Realm, launch the editor through an ActivityController, and act as the user by calling menu
 * items, typing and tapping the check button. Work started for QuickNoteIntentService runs through
 * handStartedServices. Results are read back from Realm, the posted notifications, dialogs and
 * views. Several tests rely on notificationId: null marks a note that is only in history, and a
 * number is the id of its shown notification. The unpaid store is bound before each test so that
 * every activity finds a billing service.
 */
package dk.seltavik.quicknote;

import static dk.seltavik.quicknote.QuickNoteStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.service.quicksettings.Tile;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.vending.billing.UnpaidBillingService;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class QuickNoteTest {
    /**
     * Each test instance opens its own Realm handle on the same default database that the app
     * uses.
     */
    private final Realm realm = Realm.getDefaultInstance();
    private ActivityController<QuickNoteActivity> controller;

    @Before
    public void bindTheStore() {
        bindStore(new UnpaidBillingService());
    }

    /**
     * The note's UUID is random. The returned object is the unmanaged one passed to
     * copyToRealmOrUpdate, so tests use only its UUID and fields, never later updates.
     */
    private Note store(String text, Integer notificationId, long timestamp) {
        final Note note = new Note();
        note.setUuid(UUID.randomUUID().toString());
        note.setText(text);
        note.setColor(Color.WHITE);
        note.setNotificationId(notificationId);
        note.setTimestamp(timestamp);
        // copyToRealmOrUpdate runs inside a synchronous transaction, so the note is stored before
        // launch reads it.
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(note));
        return note;
    }

    private QuickNoteActivity launch(Note note) {
        Intent intent = new Intent(app(), QuickNoteActivity.class);
        // With this extra the editor opens that note for editing; without it a new note starts.
        if (note != null)
            intent.putExtra("com.example.quicknote.note_uuid", note.getUuid());
        // The controller is kept in a field so that tests can later destroy, recreate or send a
        // new intent to the same activity.
        controller = Robolectric.buildActivity(QuickNoteActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    static MenuItem menu(QuickNoteActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.note_toolbar);
        // performIdentifierAction runs the item's handler as a tap would. The item is returned so
        // callers can read its checked state or title.
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
        return toolbar.getMenu().findItem(id);
    }

    private void post(QuickNoteActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.note_text)).setText(text);
        tapCheck(activity);
        // Running the started services is what actually stores the note and posts its
        // notification.
        handStartedServices();
    }

    private static int windowColor(QuickNoteActivity activity) {
        // The cast fails unless the editor sets a plain colour as the window background.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    static String dialogMessage() {
        // This throws NullPointerException when no dialog has been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static Notification onlyNotification() {
        // Asserting a single notification first makes index 0 unambiguous.
        assertEquals(1, notifications().length);
        return notifications()[0].getNotification();
    }

    private static View shown(Notification notification) {
        return notification.contentView.apply(app(), null);
    }

    private static String text(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.notification_text)).getText().toString();
    }

    @Test
    public void bootAndProcessStartPostStoredNotificationsAgain() {
        store("first", 11, 1);
        store("second", 12, 2);
        store("dismissed", null, 3);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Exactly one receiver must be declared for BOOT_COMPLETED, or the count check fails.
        assertEquals(1, shadowOf(app()).getReceiversForIntent(boot).size());
        app().sendBroadcast(boot);
        idle();
        assertTrue(ShadowLog.getLogsForTag("BootCompletedReceiver").get(0).msg.contains("BOOT_COMPLETED"));

        // Calling onCreate again acts as a fresh process start. Notes 11 and 12 are posted again,
        // and the note with a null id is not, giving 2.
        app().onCreate();
        assertEquals(2, notifications().length);
        assertNotNull(shadowOf(notificationManager()).getNotification(11));
        assertNotNull(shadowOf(notificationManager()).getNotification(12));
    }

    @Test
    public void newNoteIsStoredAndPosted() {
        QuickNoteActivity activity = launch(null);
        post(activity, "Buy milk");

        assertTrue(activity.isFinishing());
        Note note = realm.where(Note.class).findFirst();
        assertEquals("Buy milk", note.getText());
        assertNotNull(note.getUuid());
        assertTrue(note.getTimestamp() > 0);
        assertEquals((int) note.getNotificationId(), notifications()[0].getId());
        assertEquals("Buy milk", ((TextView) shown(onlyNotification()).findViewById(R.id.notification_text)).getText().toString());
    }

    @Test
    public void freeLimitCountsOnlyNotesWithANotificationAndNeverEdits() {
        // The shown note plus "second" makes 2 notes with a notification. "in history" has none
        // and does not count toward the limit.
        store("shown", 1, 1);
        Note hidden = store("in history", null, 2);
        QuickNoteActivity activity = launch(null);
        post(activity, "second");
        assertTrue(activity.isFinishing());

        activity = launch(null);
        post(activity, "third");
        // A third shown note goes over the free limit of 2, so the editor stays open and shows the
        // limit dialog instead.
        assertFalse(activity.isFinishing());
        assertEquals(app().getString(R.string.premium_dialog_free_notes_limit, 2), dialogMessage());
        // The 3 notes are "shown", "in history" and "second"; "third" was never stored.
        assertEquals(3, realm.where(Note.class).findAll().size());

        // Editing an existing note is not counted against the limit, even when that note is
        // already over it.
        activity = launch(hidden);
        post(activity, "edited");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editReplacesTheNoteUnderItsUuidAndPostsItAgain() {
        Note note = store("old text", 42, 1);
        QuickNoteActivity activity = launch(note);
        assertEquals("old text", ((EditText) activity.findViewById(R.id.note_text)).getText().toString());

        post(activity, "new text");
        assertEquals(1, realm.where(Note.class).findAll().size());
        assertEquals("new text", Note.findByUuid(realm, note.getUuid()).getText());
        assertEquals(42, notifications()[0].getId());
    }

    @Test
    public void premiumColoursAreDimmedAndAskForPremium() {
        QuickNoteActivity activity = launch(null);
        int red = ContextCompat.getColor(activity, R.color.red);
        // Red is a free colour, so it applies at once and shows no dialog.
        menu(activity, R.id.menu_note_color_red);
        assertEquals(red, windowColor(activity));
        assertNull(ShadowDialog.getLatestDialog());

        // Pink is a premium colour: the window stays red and a premium dialog appears instead.
        MenuItem pink = menu(activity, R.id.menu_note_color_pink);
        assertEquals(red, windowColor(activity));
        assertEquals(activity.getString(R.string.premium_dialog_color), dialogMessage());
        // Premium items are dimmed with a ForegroundColorSpan on their title, while free items
        // keep a plain title.
        assertEquals(1, ((Spanned) pink.getTitle()).getSpans(0, 1, ForegroundColorSpan.class).length);
        assertFalse(menu(activity, R.id.menu_note_color_white).getTitle() instanceof Spanned);
    }

    @Test
    public void pinnedNoteIsPostedOngoing() {
        QuickNoteActivity activity = launch(null);
        // A new note in a fresh install starts pinned, so the pinned item is checked before any
        // tap.
        assertTrue(menu(activity, R.id.menu_note_pinned).isChecked());
        post(activity, "pinned");
        assertTrue(realm.where(Note.class).findFirst().isPinned());
        assertNotEquals(0, onlyNotification().flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void lastColourAndPinAreTheNextNewNotesDefaults() {
        QuickNoteActivity activity = launch(null);
        menu(activity, R.id.menu_note_color_red);
        menu(activity, R.id.menu_note_pinned);
        // Destroying the activity and launching a new one shows that the last colour and pin
        // setting outlive the activity.
        controller.pause().stop().destroy();

        activity = launch(null);
        assertEquals(ContextCompat.getColor(activity, R.color.red), windowColor(activity));
        assertTrue(((Toolbar) activity.findViewById(R.id.note_toolbar)).getMenu().findItem(R.id.menu_note_pinned).isChecked());
    }

    @Test
    public void colourAndPinSurviveRecreation() {
        QuickNoteActivity activity = launch(store("white note", 1, 1));
        menu(activity, R.id.menu_note_color_red);
        menu(activity, R.id.menu_note_pinned);
        // recreate destroys the activity and builds a new one from its saved state, which must
        // keep the unsaved colour and pin.
        controller.recreate();
        idle();

        activity = controller.get();
        assertEquals(ContextCompat.getColor(activity, R.color.red), windowColor(activity));
        assertTrue(((Toolbar) activity.findViewById(R.id.note_toolbar)).getMenu().findItem(R.id.menu_note_pinned).isChecked());
    }

    @Test
    public void historyListsSearchesOpensDeletesAndUndoes() {
        // History lists only notes without a notification, newest first. Here that is 3000, 2000,
        // 1000, which is why "on screen" (id 7) is missing from the list.
        store("Buy MILK", null, 1000);
        store("call mum", null, 3000);
        store("milk again", null, 2000);
        store("on screen", 7, 4000);
        QuickNoteActivity activity = launch(null);
        ViewSwitcher switcher = activity.findViewById(R.id.note_switcher);
        TextView counter = activity.findViewById(R.id.history_results_counter);
        RecyclerView list = activity.findViewById(R.id.history_list);

        menu(activity, R.id.menu_note_history);
        assertEquals(1, switcher.getDisplayedChild());
        assertEquals("3 notes found", counter.getText().toString());
        assertEquals("call mum", text(list, 0));
        assertEquals("milk again", text(list, 1));
        assertEquals("Buy MILK", text(list, 2));

        ((EditText) activity.findViewById(R.id.history_search)).setText("MILK");
        idle();
        // The search ignores case: "MILK" matches "Buy MILK" and "milk again".
        assertEquals("2 notes found", counter.getText().toString());
        assertEquals("milk again", text(list, 0));

        // swipe the row away, then undo
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(list.getItemDecorationAt(1), "mCallback");
        // Index 1 relies on the swipe helper being the list's second item decoration; mCallback is
        // private, so it is read by reflection.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        idle();
        assertEquals("1 note found", counter.getText().toString());
        // Realm now holds 3 of the 4 stored notes, so the swipe deletes the note at once and undo
        // has to store it again.
        assertEquals(3, realm.where(Note.class).findAll().size());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals("2 notes found", counter.getText().toString());

        // open a row in the editor
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Advancing the clock 250 ms lets delayed work posted by the click run before the started
        // activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // The editor's intent is delivered to the existing activity as a new intent, and the
        // activity switches back to the editor in place.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        idle();
        assertEquals(0, switcher.getDisplayedChild());
        assertEquals("Buy MILK", ((EditText) activity.findViewById(R.id.note_text)).getText().toString());

        // swipe the open note away, then leave history: the editor no longer shows it
        menu(activity, R.id.menu_note_history);
        // History has reopened without the search filter, so "Buy MILK" is again the oldest note,
        // at position 2.
        assertEquals("Buy MILK", text(list, 2));
        swipe.onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.START);
        idle();
        // In history this taps the back arrow, and the editor now shows an empty note because the
        // note it held was deleted.
        tapCheck(activity);
        assertEquals(0, switcher.getDisplayedChild());
        assertEquals("", ((EditText) activity.findViewById(R.id.note_text)).getText().toString());
    }

    @Test
    public void notificationButtonsPinEditAndDismiss() throws Exception {
        // startCreate only queues the service intent; handStartedServices stores the note and
        // posts its notification.
        QuickNoteIntentService.startCreate(app(), Color.WHITE, false, "from the shade");
        handStartedServices();
        Note note = realm.where(Note.class).findFirst();

        // Views inflated from the RemoteViews fire the notification's PendingIntents when clicked,
        // and those start the service intents handled next.
        shown(onlyNotification()).findViewById(R.id.notification_pinned).performClick();
        handStartedServices();
        // note comes from a Realm query, so it reflects changes that the service commits.
        assertTrue(note.isPinned());
        assertNotEquals(0, onlyNotification().flags & Notification.FLAG_ONGOING_EVENT);

        shown(onlyNotification()).findViewById(R.id.notification_edit).performClick();
        handStartedServices();
        // Editing from the notification broadcasts ACTION_CLOSE_SYSTEM_DIALOGS and opens the
        // editor with the note's UUID.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertEquals(note.getUuid(), shadowOf(app()).getNextStartedActivity().getStringExtra("com.example.quicknote.note_uuid"));

        // deleteIntent is what the system sends when the user swipes the notification away.
        onlyNotification().deleteIntent.send();
        handStartedServices();
        // After a dismissal the note loses its notification id but remains stored, so it stays in
        // history.
        assertNull(note.getNotificationId());
        assertEquals(1, Note.findAllSortedByTimestamp(realm).size());
    }

    @Test
    public void serviceDropsIntentsItCannotHandle() {
        QuickNoteIntentService service = Robolectric.setupService(QuickNoteIntentService.class);
        Uri missing = Uri.parse("quicknote:///missing");
        // Each intent is malformed in a different way: no action, no data, a URI without a UUID,
        // an unknown action, or a UUID for a note that does not exist.
        service.onHandleIntent(new Intent(null, missing, app(), QuickNoteIntentService.class));
        service.onHandleIntent(new Intent("com.example.quicknote.action_toggle_pinned"));
        service.onHandleIntent(new Intent("com.example.quicknote.action_toggle_pinned", Uri.parse("quicknote:")));
        service.onHandleIntent(new Intent("unknown", missing));
        service.onHandleIntent(new Intent("com.example.quicknote.action_toggle_pinned", missing));
        service.onHandleIntent(new Intent("com.example.quicknote.action_dismissed", missing));

        // Each rejection is only logged, so the test checks the log text for every case.
        String log = ShadowLog.getLogsForTag("QuickNoteIntentService").toString();
        assertTrue(log.contains("empty intent"));
        assertTrue(log.contains("without an UUID"));
        assertTrue(log.contains("unknown action"));
        assertTrue(log.contains("updating pinned status; note not found"));
        assertTrue(log.contains("dismissed note; note not found"));
        // None of the intents above may create a note or post a notification.
        assertEquals(0, realm.where(Note.class).count());
        assertEquals(0, notifications().length);
    }

    @Test
    public void quickSettingsTileOpensTheEditor() {
        QuickNoteTileService tile = Robolectric.setupService(QuickNoteTileService.class);
        tile.onStartListening();
        // onStartListening makes the tile active, and onClick starts QuickNoteActivity.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(QuickNoteActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
