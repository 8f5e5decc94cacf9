/*
 * Quick Settings tile that always shows as active; tapping it collapses the panel and opens
 * QuickNoteActivity with no note UUID, which restoreState treats as a new note.
 */
package dk.seltavik.quicknote;

import android.annotation.TargetApi;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

@TargetApi(24)
public class QuickNoteTileService extends TileService {
    @Override
    public void onClick() {
        super.onClick();

        Intent intent = new Intent(this, QuickNoteActivity.class);
        startActivityAndCollapse(intent);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();

        this.getQsTile().setState(Tile.STATE_ACTIVE);
        this.getQsTile().updateTile();
    }
}
