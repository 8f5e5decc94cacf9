/*
 * Edits a single note and shows a searchable history of notes, on top of the purchase handling
 * inherited from BillingActivity. onCreate wires up the toolbar, the ViewSwitcher (child 0 is the
 * editor, child 1 the history list), the history adapter, swipe-to-delete and search. restoreState
 * then chooses the note, color and pinned flag from saved state, from the intent's note UUID, or
 * from stored defaults. Saving hands the text, color and pinned flag to QuickNoteIntentService and
 * finishes the activity. The color and pinned fields are shared by the menu, the save path and
 * onPause, which stores them as defaults for new notes.
 */
package dk.seltavik.quicknote;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import dk.seltavik.quicknote.billing.BillingActivity;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class QuickNoteActivity extends BillingActivity {

    private static final String TAG = QuickNoteActivity.class.getSimpleName();

    /**
     * Bundle keys for color and pinned, written in onSaveInstanceState and read only by
     * restoreState; the note text is not saved under a key here.
     */
    private static final String STATE_KEY_COLOR = "STATE_KEY_COLOR";
    private static final String STATE_KEY_PINNED = "STATE_KEY_PINNED";

    /**
     * The extra key must match the one findNoteFromIntent reads; otherwise the activity opens as a
     * new note.
     */
    public static void start(Context context, String noteUuid) {
        Intent intent = new Intent(context, QuickNoteActivity.class);
        intent.putExtra("com.example.quicknote.note_uuid", noteUuid);
        context.startActivity(intent);
    }

    /**
     * Opened in onCreate, shared with HistoryAdapter and the swipe-delete callbacks, and closed in
     * onDestroy.
     */
    private Realm realm;
    /**
     * Null means the editor is composing a new note; saveNote uses this to choose between create
     * and edit.
     */
    private Note currentNote;
    private Toolbar toolbar;
    private ViewSwitcher switcher;
    private EditText noteText;
    private EditText searchText;
    private HistoryAdapter historyAdapter;

    /**
     * A resolved color int, not a resource id, because setNoteColor converts the id through
     * ContextCompat.getColor before storing it.
     */
    private int color;
    private boolean pinned;
    /**
     * Mirrors which switcher child is shown and which navigation icon is set; toggleHistory and
     * restoreState update all three together.
     */
    private boolean showingHistory;

    @Override
    protected Button purchaseButton() {
        return findViewById(R.id.premium_button);
    }

    @Override
    protected int purchaseRequestCode() {
        return 0;
    }

    /**
     * The three sku methods hand string pieces to BillingActivity: this one from a string
     * resource, the suffix as a constant, and the middle from a raw resource.
     */
    @Override
    protected String skuPrefix() {
        return getString(R.string.app_public_key_part);
    }

    @Override
    protected String skuSuffix() {
        return "ZpUwIDAQAB";
    }

    @Override
    protected String skuMiddle() {
        // Reads the whole raw resource in 1 KB chunks and decodes it as UTF-8; a read failure is
        // logged and falls through to the empty return below.
        InputStream inputStream = getResources().openRawResource(R.raw.keypart);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[1024];
            int len;
            while((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            return outputStream.toString("UTF-8");
        }
        catch (IOException e) {
            Log.e(TAG, "Could not read key part for in-app billing!");
        }
        finally {
            // Both streams are closed whether or not the read succeeded; close failures are only
            // logged.
            try {
                outputStream.close();
            }
            catch (IOException e) {
                Log.w(TAG, "Could not close output stream after reading key part");
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    Log.w(TAG, "Could not close input stream after reading key part");
                }
            }
        }

        return "";
    }

    @Override
    protected void updateButtonVisibility() {
        super.updateButtonVisibility();
        // Rebuilds the menu so tintMenuItem picks up a changed premium state.
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        realm = Realm.getDefaultInstance();

        toolbar = findViewById(R.id.note_toolbar);
        // The check icon means "save"; toggleHistory swaps it for a back arrow while history is
        // shown.
        toolbar.setNavigationIcon(R.drawable.ic_check_black_24dp);
        toolbar.setNavigationContentDescription(R.string.post_note_button);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        toolbar.setNavigationOnClickListener(new NavigationClickListener());

        switcher = findViewById(R.id.note_switcher);
        noteText = findViewById(R.id.note_text);
        searchText = findViewById(R.id.history_search);

        TextView resultsCounter = findViewById(R.id.history_results_counter);
        // The adapter receives the counter view so it can update the result count itself.
        historyAdapter = new HistoryAdapter(realm, resultsCounter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());

        RecyclerView historyList = findViewById(R.id.history_list);
        historyList.setLayoutManager(layoutManager);
        historyList.addItemDecoration(itemDecoration);
        historyList.setHasFixedSize(true);
        historyList.setAdapter(historyAdapter);

        // Swiping a history row in either direction deletes it; see SwipeDeleteCallback.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeDeleteCallback());
        itemTouchHelper.attachToRecyclerView(historyList);

        searchText.addTextChangedListener(new SearchTextWatcher());

        // Must run last, because it uses the switcher, toolbar, adapter and editor set up above.
        restoreState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes restoreState, and later toggleHistory, read the new note
        // UUID; passing null lets the intent's note or the defaults decide color and pinned.
        setIntent(intent);

        restoreState(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only color and pinned are saved; the open note is found again from the intent.
        outState.putInt(STATE_KEY_COLOR, color);
        outState.putBoolean(STATE_KEY_PINNED, pinned);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, even while editing an existing note, so the latest color and pinned
        // flag become the defaults restoreState uses for the next new note.
        NoteSettings.setTheme(this, color);
        NoteSettings.setPinned(this, pinned);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again on each invalidateOptionsMenu, so check states, icons, visibility and tints
        // always follow the current fields.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem pinnedItem = menu.findItem(R.id.menu_note_pinned);
        MenuItem colorPickerItem = menu.findItem(R.id.menu_note_color_picker);
        MenuItem historyItem = menu.findItem(R.id.menu_note_history);

        pinnedItem.setChecked(pinned);
        pinnedItem.setIcon(pinned ? R.drawable.ic_attachment_24dp : R.drawable.ic_attachment_disabled_24dp);

        historyItem.setChecked(showingHistory);
        historyItem.setIcon(showingHistory ? R.drawable.ic_expand_less_24dp : R.drawable.ic_expand_more_24dp);

        // In history mode the pin toggle and the color picker are hidden.
        pinnedItem.setVisible(!showingHistory);
        colorPickerItem.setVisible(!showingHistory);

        // Only the eight premium colors are tinted: primary text color when premium, hint color
        // otherwise. White and red keep their default titles.
        tintMenuItem(menu, R.id.menu_note_color_pink);
        tintMenuItem(menu, R.id.menu_note_color_purple);
        tintMenuItem(menu, R.id.menu_note_color_indigo);
        tintMenuItem(menu, R.id.menu_note_color_blue);
        tintMenuItem(menu, R.id.menu_note_color_green);
        tintMenuItem(menu, R.id.menu_note_color_lime);
        tintMenuItem(menu, R.id.menu_note_color_yellow);
        tintMenuItem(menu, R.id.menu_note_color_orange);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each color item passes its resource id and whether it needs premium; only white and red
        // are free.
        switch (item.getItemId()) {
            case R.id.menu_note_pinned:
                togglePinned(item);
                return false;

            case R.id.menu_note_color_white:
                setNoteColor(R.color.white, false);
                return false;

            case R.id.menu_note_color_red:
                setNoteColor(R.color.red, false);
                return false;

            case R.id.menu_note_color_pink:
                setNoteColor(R.color.pink, true);
                return false;

            case R.id.menu_note_color_purple:
                setNoteColor(R.color.purple, true);
                return false;

            case R.id.menu_note_color_indigo:
                setNoteColor(R.color.indigo, true);
                return false;

            case R.id.menu_note_color_blue:
                setNoteColor(R.color.blue, true);
                return false;

            case R.id.menu_note_color_green:
                setNoteColor(R.color.green, true);
                return false;

            case R.id.menu_note_color_lime:
                setNoteColor(R.color.lime, true);
                return false;

            case R.id.menu_note_color_yellow:
                setNoteColor(R.color.yellow, true);
                return false;

            case R.id.menu_note_color_orange:
                setNoteColor(R.color.orange, true);
                return false;

            case R.id.menu_note_history:
                toggleHistory();
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    /**
     * The sources are checked in order: saved Bundle, then the intent's note, then stored
     * defaults. For example, after a rotation with note X open, color and pinned come from the
     * Bundle, currentNote is X again, and the editor text is not replaced. With no Bundle and a
     * UUID that matches no note, currentNote is null, so the activity acts as a new note with
     * default settings and empty text. Every path leaves history mode and clears the search.
     */
    private void restoreState(Bundle savedInstanceState) {
        currentNote = findNoteFromIntent(getIntent());

        String noteTextContent = null;

        if (savedInstanceState != null) {
            // Falls back to white if the key is missing.
            color = savedInstanceState.getInt(STATE_KEY_COLOR, ContextCompat.getColor(this, R.color.white));
            pinned = savedInstanceState.getBoolean(STATE_KEY_PINNED, false);
        } else if (currentNote != null) {
            color = currentNote.getColor();
            pinned = currentNote.isPinned();
            noteTextContent = currentNote.getText();
        } else {
            color = NoteSettings.getTheme(this);
            pinned = NoteSettings.isPinned(this);
            noteTextContent = "";
        }

        showingHistory = false;
        historyAdapter.clearSearch();
        switcher.setDisplayedChild(showingHistory ? 1 : 0);
        toolbar.setNavigationIcon(showingHistory ? R.drawable.ic_arrow_back_24dp : R.drawable.ic_check_black_24dp);
        invalidateOptionsMenu();

        getWindow().setBackgroundDrawable(new ColorDrawable(color));

        // The text is replaced only when a note or the new-note default chose it; in the Bundle
        // case it stays null and the current text is kept.
        if (noteTextContent != null) {
            noteText.setText("");
            noteText.append(noteTextContent);
        }
    }

    /**
     * Wraps the item's title in a span colored from a theme attribute; it depends on the inherited
     * premium flag.
     */
    private void tintMenuItem(Menu menu, int id) {
        MenuItem item = menu.findItem(id);

        SpannableString spanString = new SpannableString(item.getTitle());
        if (premium) {
            spanString.setSpan(new ForegroundColorSpan(resolveThemeColor(android.R.attr.textColorPrimary)), 0, spanString.length(), 0);
        } else {
            spanString.setSpan(new ForegroundColorSpan(resolveThemeColor(android.R.attr.textColorHint)), 0, spanString.length(), 0);
        }

        item.setTitle(spanString);
    }

    /**
     * Changes only the field and the icon; nothing is written until saveNote, and onPause stores
     * the flag as a default.
     */
    private void togglePinned(MenuItem item) {
        pinned = !pinned;
        item.setChecked(pinned);
        item.setIcon(pinned ? R.drawable.ic_attachment_24dp : R.drawable.ic_attachment_disabled_24dp);
    }

    /**
     * Free colors always apply. A premium color chosen without premium opens the premium dialog
     * and leaves the color unchanged. The color is shown only on the window background until the
     * note is saved.
     */
    private void setNoteColor(int colorId, boolean requiresPremiumMode) {
        if (!premium && requiresPremiumMode) {
            showPremiumDialog(getString(R.string.premium_dialog_color));
        } else {
            color = ContextCompat.getColor(this, colorId);
            getWindow().setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /**
     * Returns null when the intent is null, has no UUID extra, or the UUID matches no note; only
     * the last case is logged.
     */
    private Note findNoteFromIntent(Intent intent) {
        String noteUuid;
        if (intent != null && (noteUuid = intent.getStringExtra("com.example.quicknote.note_uuid")) != null) {
            Note note = Note.findByUuid(realm, noteUuid);
            if (note == null) {
                Log.e(TAG, "unable to open note; note not found: " + noteUuid);
            } else {
                return note;
            }
        }

        return null;
    }

    /**
     * Reads one theme attribute and falls back to the platform light primary text color if it
     * cannot be resolved; the TypedArray is recycled in every case.
     */
    private int resolveThemeColor(int attr) {
        TypedArray themeStyle = getTheme().obtainStyledAttributes(new int[]{ attr });
        try {
            return themeStyle.getColor(0, ContextCompat.getColor(this, android.R.color.primary_text_light));
        } finally {
            themeStyle.recycle();
        }
    }

    /**
     * Leaving history looks currentNote up again, as a swipe there may have deleted it, and reloads
     * the editor from it, or empty text for a new note, so anything typed before opening history is
     * replaced.
     */
    private void toggleHistory() {
        showingHistory = !showingHistory;

        if (showingHistory) {
            // Clearing the field fires SearchTextWatcher, which runs an empty search.
            searchText.setText("");
        } else {
            currentNote = findNoteFromIntent(getIntent());
            noteText.setText("");
            noteText.append(currentNote != null ? currentNote.getText() : "");
            historyAdapter.clearSearch();
        }

        // The icon, the switcher child and the menu are updated after every toggle so they stay in
        // step with showingHistory.
        toolbar.setNavigationIcon(showingHistory ? R.drawable.ic_arrow_back_24dp : R.drawable.ic_check_black_24dp);
        switcher.setDisplayedChild(showingHistory ? 1 : 0);
        invalidateOptionsMenu();
    }

    /**
     * New notes are refused for non-premium users once Note.countNotifications reports 2 or more;
     * edits of existing notes are never limited. For example, a free user with 2 counted notes
     * gets the dialog and stays in the editor, while a count of 1 creates the note and finishes.
     */
    private void saveNote() {
        if (currentNote == null && !premium && Note.countNotifications(realm) >= 2) {
            showPremiumDialog(getString(R.string.premium_dialog_free_notes_limit, 2));
        } else {
            if (currentNote == null) {
                QuickNoteIntentService.startCreate(this, color, pinned, noteText.getText().toString());
            } else {
                QuickNoteIntentService.startEdit(this, currentNote, color, pinned, noteText.getText().toString());
            }

            // The activity finishes right after handing the data to the service; it writes nothing
            // to the database itself.
            finish();
        }
    }

    /**
     * In history mode the toolbar's navigation button returns to the editor; otherwise it saves.
     */
    private class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (showingHistory) {
                toggleHistory();
            } else {
                saveNote();
            }
        }
    }

    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // no-op
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // no-op
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.e(TAG, "afterTextChanged");
            // Runs a search with the full field text after every change, including the clear done
            // in toggleHistory.
            historyAdapter.search(s.toString());
        }
    }

    private class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {

        SwipeDeleteCallback() {
            // Drag flags are 0 and onMove returns false, so rows can only be swiped, never
            // reordered.
            super(0, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            final Note note = ((HistoryAdapter.HistoryViewHolder) viewHolder).note;
            // The detached copy must be taken before the delete, because a deleted managed Realm
            // object can no longer be read; the undo action uses this snapshot.
            final Note undoNote = realm.copyFromRealm(note);

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm transactionRealm) {
                    note.deleteFromRealm();
                }
            });

            // Anchored to the switcher; the undo action writes the snapshot back.
            Snackbar.make(switcher, R.string.note_deleted, Snackbar.LENGTH_LONG)
                    .setAction(R.string.note_deleted_undo_button, new UndoClickListener(undoNote))
                    .setActionTextColor(Color.WHITE)
                    .show();
        }

        private class UndoClickListener implements View.OnClickListener {

            private final Note note;

            UndoClickListener(Note note) {
                this.note = note;
            }

            @Override
            public void onClick(View v) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm transactionRealm) {
                        // Re-inserts the detached snapshot with its original field values,
                        // including its UUID, so the restored note matches what was deleted.
                        realm.copyToRealmOrUpdate(note);
                    }
                });
            }
        }
    }
}
