/*
 * Feeds a RecyclerView with notes from a Realm query and keeps a count label in step with it.
 * search swaps in a fresh live result set, moves the single shared change listener onto it, then
 * refreshes the rows and the count. clearSearch drops the results, so the list shows nothing and
 * the count reads zero. While results are attached, Realm changes reach the listener, which
 * repeats the same refresh. Each row holder binds one note, shows its age relative to now and
 * opens the editor for that note when tapped.
 */
package dk.seltavik.quicknote;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private final Realm realm;
    private final TextView countView;
    /**
     * One listener instance is reused across searches, so it can be detached from old results and
     * added to new ones without a new object each time.
     */
    private final RealmChangeListener<RealmResults<Note>> changeListener;
    /**
     * Null until search runs and again after clearSearch; getItemCount treats null or invalid
     * results as an empty list.
     */
    private RealmResults<Note> notes;

    HistoryAdapter(Realm realm, TextView countView) {
        this.realm = realm;
        this.countView = countView;
        this.changeListener = new RealmChangeListener<RealmResults<Note>>() {
            @Override
            public void onChange(RealmResults<Note> notes) {
                // refresh views
                notifyDataSetChanged();

                // change search text because number of notes found has changed
                updateCountText();
            }
        };
    }

    /**
     * Uses a plurals resource keyed on the count, so zero, one and many can each get their own
     * wording.
     */
    private void updateCountText() {
        // set search match text
        int numberOfNotes = getItemCount();
        Resources resources = countView.getContext().getResources();
        countView.setText(resources.getQuantityString(R.plurals.numberOfNotesFound, numberOfNotes, numberOfNotes));
    }

    @Override
    public int getItemCount() {
        // The isValid check avoids calling size on results whose Realm has been closed, reporting
        // zero rows instead.
        return notes != null && notes.isValid() ? notes.size() : 0;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final View background;
        final TextView timestampView;
        final TextView textView;
        /**
         * Set on every bind; onClick reads it, so a recycled holder opens whichever note it shows
         * at that moment.
         */
        Note note;

        HistoryViewHolder(View v) {
            super(v);
            background = v.findViewById(R.id.notification_background);
            timestampView = v.findViewById(R.id.notification_timestamp);
            textView = v.findViewById(R.id.notification_text);
            background.setOnClickListener(this);
        }

        /**
         * Picks the coarsest unit the age still fits under: a note 90 minutes old fails the minute
         * and hour checks and passes the day check, so it is shown with hour resolution. A
         * timestamp in the future gives a negative difference and lands in the first branch.
         */
        private CharSequence formatTimestamp(Context context, long timestamp) {
            long now = System.currentTimeMillis();
            long difference = now - timestamp;

            CharSequence formattedTimestamp;

            if (DateUtils.MINUTE_IN_MILLIS > difference)
                formattedTimestamp = context.getText(R.string.note_less_than_a_minute_old);

            else if (DateUtils.HOUR_IN_MILLIS > difference)
                formattedTimestamp = DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.MINUTE_IN_MILLIS, 0);

            else if (DateUtils.DAY_IN_MILLIS > difference)
                formattedTimestamp = DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.HOUR_IN_MILLIS, 0);

            else if (DateUtils.WEEK_IN_MILLIS > difference)
                formattedTimestamp = DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.DAY_IN_MILLIS, 0);

            else
                // show date and time when the note is a week old or older
                formattedTimestamp = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);

            return formattedTimestamp;
        }

        void bind(Note note) {
            this.note = note;
            background.setBackgroundColor(note.getColor());
            timestampView.setText(formatTimestamp(timestampView.getContext(), note.getTimestamp()));
            textView.setText(note.getText());
        }

        @Override
        public void onClick(final View v) {
            // The editor starts 250 ms after the tap, posted on the view's queue; note is read
            // when the runnable runs, not when the tap happens.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    QuickNoteActivity.start(v.getContext(), note.getUuid());
                }
            }, 250);
        }
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        bindNote(holder, position);
    }

    /**
     * Dereferences notes directly; RecyclerView only asks for positions below getItemCount, which
     * is zero while notes is null.
     */
    public void bindNote(HistoryViewHolder holder, int position) {
        holder.bind(notes.get(position));
    }

    void search(String term) {
        Log.e("QN", "search: " + term);

        // Detaching first keeps the replaced result set from firing refreshes against the adapter
        // after it is no longer shown.
        if (notes != null && notes.isValid())
            notes.removeAllChangeListeners();

        // A null or empty term lists every note newest first; otherwise a case-insensitive
        // substring match is used. Both queries skip notes that have a notification id.
        if (term == null || term.equals(""))
            notes = Note.findAllSortedByTimestamp(realm);
        else
            notes = Note.searchByText(realm, term);

        // The listener is attached only to the current results, so only changes that affect this
        // query trigger a refresh.
        notes.addChangeListener(changeListener);

        // refresh views
        notifyDataSetChanged();

        // update search text
        updateCountText();
    }

    public HistoryViewHolder createHolder(ViewGroup parent, int viewType) {
        return new HistoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false));
    }

    /**
     * Leaves no listener attached, so Realm changes do nothing until search is called again.
     */
    void clearSearch() {
        if (notes != null && notes.isValid())
            notes.removeAllChangeListeners();

        notes = null;

        // refresh views
        notifyDataSetChanged();

        // update search text
        updateCountText();
    }
}
