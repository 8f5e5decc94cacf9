/*
 * Only logs each broadcast it receives; delivering one starts the process if needed, which runs
 * QuickNoteApplication.onCreate and re-posts notes.
 */
package dk.seltavik.quicknote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class QuickNoteBootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("BootCompletedReceiver", "received BOOT_COMPLETED event");
    }
}
