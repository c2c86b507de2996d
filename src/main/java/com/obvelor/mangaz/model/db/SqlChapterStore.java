/*
 * Implements ChapterStore over the Chaps table and adds queries for downloaded chapters. Reads map
 * each row to a Chap, turning the readed and downloaded integers into booleans. Inserts run in a
 * transaction and feed row ids back into the Chap objects; single-column updates go through
 * updateChapColumn. Like the other stores, each call synchronizes on the shared helper and closes
 * the database before returning.
 */
package com.obvelor.mangaz.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvelor.mangaz.model.ComicDbHelper;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.store.ChapterStore;

import java.util.ArrayList;

public class SqlChapterStore implements ChapterStore {
    private final ComicDbHelper dbHelper;
    private final Context context;

    public SqlChapterStore(Context context) {
        this.context = context;
        this.dbHelper = ComicDbHelper.getInstance(context);
    }

    @Override
    public ArrayList<Chap> getChaps(long mangaId, int mangaLinkType) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            ArrayList<Chap> list = new ArrayList<Chap>();
            Cursor cursor = db.query("Chaps",
                    null,
                    "idmanga=? AND link_type=?",
                    new String[]{mangaId + "", mangaLinkType + ""}, null, null,
                    "_id DESC");
            while(cursor.moveToNext()) {
                long id = cursor.getInt(cursor.getColumnIndex("_id"));
                long idManga = cursor.getLong(cursor.getColumnIndex("idmanga"));
                int manga_link_type = cursor.getInt(cursor.getColumnIndex("link_type"));
                String titleChap = cursor.getString(cursor.getColumnIndex("titlechap"));
                String link = cursor.getString(cursor.getColumnIndex("chaplink"));
                // Only the stored value 1 reads as true; 0 or any other value reads as false.
                boolean readed = (cursor.getInt(cursor.getColumnIndex("readed")) == 1);
                boolean downloaded = (cursor.getInt(cursor.getColumnIndex("downloaded")) == 1);
                String timePubslished = cursor.getString(cursor.getColumnIndex("timepublished"));
                list.add(new Chap(id, idManga, manga_link_type, titleChap, link, readed, downloaded, timePubslished));
            }
            cursor.close();
            if (db.isOpen()) {
                db.close();
            }
            return list;
        }
    }

    @Override
    public void saveChaps(ArrayList<Chap> chapsAdded) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            for(Chap chap : chapsAdded) {
                ContentValues values = new ContentValues();
                values.put("idmanga", chap.getIdManga());
                values.put("link_type", chap.getMangaLinkType());
                values.put("titlechap", chap.getTitleChap());
                values.put("chaplink", chap.getLink());
                values.put("readed", chap.getReadedValue());
                values.put("timepublished", chap.getTimePublished());
                // The new row id is written back into the Chap; a failed insert stores -1.
                long chapInsertId = db.insert("Chaps", null, values);
                chap.setId(chapInsertId);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            if(db.isOpen())	db.close();
        }
    }

    /**
     * Sets one integer column on the row with the chap's id. columnName is used directly as the
     * column key, so it must name an existing Chaps column such as readed or downloaded. The Chap
     * object itself is left unchanged.
     */
    public void updateChapColumn(Chap chap, String columnName, int value) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String strFilter = "_id"+"=?";
            String[] args = new String[]{chap.getId() +""};
            ContentValues values = new ContentValues();
            values.put(columnName, value);
            db.update("Chaps", values, strFilter, args);
            if(db.isOpen()) {
                db.close();
            }
        }
    }

    // Returns all chapters marked as downloaded
    public ArrayList<Chap> listDownloadedChaps() {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            ArrayList<Chap> list = new ArrayList<Chap>();

            // No order is given, so rows come back in whatever order SQLite returns them.
            Cursor cursor = db.query("Chaps",
                    null,
                    "downloaded=?",
                    new String[]{"1"}, null, null, null);
            while(cursor.moveToNext()) {
                long id = cursor.getInt(cursor.getColumnIndex("_id"));
                long idManga = cursor.getLong(cursor.getColumnIndex("idmanga"));
                int manga_link_type = cursor.getInt(cursor.getColumnIndex("link_type"));
                String titleChap = cursor.getString(cursor.getColumnIndex("titlechap"));
                String link = cursor.getString(cursor.getColumnIndex("chaplink"));
                boolean readed = (cursor.getInt(cursor.getColumnIndex("readed")) == 1);
                boolean downloaded = (cursor.getInt(cursor.getColumnIndex("downloaded")) == 1);
                String timePubslished = cursor.getString(cursor.getColumnIndex("timepublished"));
                list.add(new Chap(id, idManga, manga_link_type, titleChap, link, readed, downloaded, timePubslished));
            }
            cursor.close();
            if (db.isOpen()) {
                db.close();
            }
            return list;
        }
    }

    /**
     * Like getChaps but restricted to rows with downloaded equal to 1, newest id first.
     */
    public ArrayList<Chap> listDownloadedChapsByManga(long mangaId, int chapLinkType) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            ArrayList<Chap> list = new ArrayList<Chap>();
            Cursor cursor = db.query("Chaps",
                    null,
                    "idmanga=? AND link_type=? AND downloaded=?",
                    new String[]{mangaId + "", chapLinkType + "", "1"}, null, null,
                    "_id DESC");
            while(cursor.moveToNext()) {
                long id = cursor.getInt(cursor.getColumnIndex("_id"));
                long idManga = cursor.getLong(cursor.getColumnIndex("idmanga"));
                int manga_link_type = cursor.getInt(cursor.getColumnIndex("link_type"));
                String titleChap = cursor.getString(cursor.getColumnIndex("titlechap"));
                String link = cursor.getString(cursor.getColumnIndex("chaplink"));
                boolean readed = (cursor.getInt(cursor.getColumnIndex("readed")) == 1);
                boolean downloaded = (cursor.getInt(cursor.getColumnIndex("downloaded")) == 1);
                String timePubslished = cursor.getString(cursor.getColumnIndex("timepublished"));
                list.add(new Chap(id, idManga, manga_link_type, titleChap, link, readed, downloaded, timePubslished));
            }
            cursor.close();
            if (db.isOpen()) {
                db.close();
            }
            return list;
        }
    }


}
