/*
 * Compares a manga's stored chapters with its online chapters on a background thread, saves the
 * online entries beyond the stored count, then passes the online list to a callback on the main
 * thread. The comparison is by count only: nothing is saved unless the online list is longer. An
 * optional progress dialog is shown when asked, and cancelling it cancels the task.
 */
package com.obvelor.mangaz.control.chaplist;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.obvelor.mangaz.control.manager.ChapterParser;
import com.obvelor.mangaz.model.store.ChapterStore;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Manga;

import java.util.ArrayList;

public class ChapUpdateTask extends AsyncTask<Void, Void, Void> {
    private ArrayList<Chap> onlineChaps;
    private ArrayList<Chap> dbChaps;
    private Manga manga;
    private ChapterStore chapStore;
    private ChapListCallback callback;
    /**
     * Lets the dialog's cancel listener reach this task.
     */
    private AsyncTask<Void, Void, Void> task = null;

    public ChapUpdateTask(Manga manga, ProgressDialog dialog,
        final ChapterStore chapStore, boolean showDialog, ChapListCallback callback){
        this.manga = manga;
        task = this;
        this.dbChaps = new ArrayList<>();
        this.chapStore = chapStore;
        this.callback = callback;
        this.onlineChaps = new ArrayList<>();

        if(dialog != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) may interrupt the background thread, and a cancelled AsyncTask
                    // runs onCancelled instead of onPostExecute, so the callback is not called.
                    task.cancel(true);
                }
            });
            dialog.setIndeterminate(false);
            if (showDialog) {
                dialog.show();
            }
        }
    }

    @Override
    protected Void doInBackground(Void... voids){
        ArrayList<Chap> tmpChaps = chapStore.getChaps(manga.getId(), manga.getLinkType());
        // A null result from the store keeps the empty list, so sizeDb is 0 and every online
        // chapter is saved.
        if(tmpChaps != null){ dbChaps = tmpChaps; }

        //Get online chapters to compare with the db
        onlineChaps = ChapterParser.getChapters(manga);

        int sizeDb = dbChaps.size();
        int sizeOnline = onlineChaps.size();

        Log.d("MINH","Chaps Db : sizeOnline = "+sizeOnline +" sizeDb = "+sizeDb);

        // Equal or smaller online counts save nothing; for example, 10 online against 10 stored.
        if(sizeOnline > sizeDb) {
            // Add new chap into db
            ArrayList<Chap> chapters = new ArrayList<>();

            // Saves the first sizeOnline - sizeDb online entries in reverse index order. For
            // example, 12 online and 10 stored gives i = 1, then 0, saving onlineChaps[1] and
            // then onlineChaps[0].
            for(int i = sizeOnline - sizeDb - 1; i >= 0; i -- ){
                chapters.add(onlineChaps.get(i));
            }
            chapStore.saveChaps(chapters);
        }
        else{
            Log.d("MINH","Chap Db doesn't need to be updated");
        }

        return null;
    }
    @Override
    protected void onPostExecute(Void result){
        // Receives the online list, not the stored one, whether or not anything was saved.
        callback.onChaptersLoaded(onlineChaps);
        super.onPostExecute(result);
    }
}
