/*
 * Reads and writes rows of the Images table, keyed by chapter. Every method locks the shared
 * helper object, opens the database, does its work and closes the database before releasing the
 * lock, so calls from all stores sharing that helper run one at a time. saveImages inserts rows
 * without an offline link; updateImage later rewrites every column, including img_offline_link.
 */
package com.obvelor.mangaz.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvelor.mangaz.model.ComicDbHelper;
import com.obvelor.mangaz.model.object.Image;

import java.util.ArrayList;

public class ImageStore {
    private final ComicDbHelper dbHelper;
    private final Context context;

    public ImageStore(Context context) {
        this.context = context;
        this.dbHelper = ComicDbHelper.getInstance(context);
    }

    /**
     * Returns the chapter's images in insertion order (_id ascending); a chapter with no rows
     * gives an empty list.
     */
    public ArrayList<Image> getImages(long chapId) {
        synchronized (dbHelper) {
            ArrayList<Image> list = new ArrayList<Image>();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String orderby = "_id" + " ASC";
            Cursor cursor = db.query("Images", null, "idchap" + "=?", new String[]{chapId + ""}, null, null, orderby);
            while (cursor.moveToNext()) {

                long id = cursor.getInt(cursor.getColumnIndex("_id"));
                long idManga = cursor.getLong(cursor.getColumnIndex("idmanga"));
                long idChap = cursor.getLong(cursor.getColumnIndex("idchap"));
                String link = cursor.getString(cursor.getColumnIndex("imglink"));
                String offLink = cursor.getString(cursor.getColumnIndex("img_offline_link"));

                list.add(new Image(id, idManga, idChap, link, offLink));
            }
            cursor.close();
            if (db.isOpen()) {
                db.close();
            }
            return list;
        }
    }

    /**
     * Inserts all images inside one transaction and writes each new row id back into its Image via
     * setId, so the caller's objects carry ids afterwards; a failed insert yields -1.
     */
    public void saveImages(ArrayList<Image> imagesAdded) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            for (Image image : imagesAdded) {
                ContentValues values = new ContentValues();
                values.put("idmanga", image.getIdManga());
                values.put("idchap", image.getIdChap());
                values.put("imglink", image.getLink());
                // img_offline_link is not set here, so new rows hold null there until updateImage
                // writes it.
                long imgInsertId = db.insert("Images", null, values);
                image.setId(imgInsertId);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            if (db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Overwrites idmanga, idchap, imglink and img_offline_link on the row whose _id matches the
     * image's id; if no row matches, nothing changes and no error is raised.
     */
    public void updateImage(Image image) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            String filter = "_id" + "=?";
            String[] args = new String[]{image.getId() + ""};
            values.put("idmanga", image.getIdManga());
            values.put("idchap", image.getIdChap());
            values.put("imglink", image.getLink());
            values.put("img_offline_link", image.getOffLink());
            db.update("Images", values, filter, args);
            if (db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Deletes every image row of the chapter; a chapter with no rows is simply a no-op.
     */
    public void deleteImagesOfChap(long chapId) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String whereClause = "idchap" + " = ?";
            db.delete("Images", whereClause, new String[]{chapId + ""});

            if (db.isOpen()) {
                db.close();
            }
        }
    }

}
