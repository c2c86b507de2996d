/*
 * Owns the single SQLite helper for the comic database file. It creates three tables (Mangas,
 * Chaps, Images) on first open and adds columns when an older schema version is found. getInstance
 * lazily builds one helper bound to the application context. The store classes share that object
 * for database access and also lock on it. onUpgrade relies on case fall-through so every step
 * from the old version forward runs in order.
 */
package com.obvelor.mangaz.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ComicDbHelper extends SQLiteOpenHelper {
    /**
     * Synchronized so two threads racing on the first call cannot build two helpers; the
     * application context keeps the helper from holding an Activity alive.
     */
    public static synchronized ComicDbHelper getInstance(Context context) {
        if(instance == null) {
            instance = new ComicDbHelper(context.getApplicationContext());
        }
        return instance;
    }


    private static ComicDbHelper instance;
    /**
     * Raising this above an installed copy's version triggers onUpgrade, while fresh installs go
     * only through onCreate, so both paths must end with the same columns.
     */
    final private static int DB_VERSION = 3;
    private final  static String DB_NAME = "dbComic.db";

    private ComicDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate builds the full current schema directly, including recent, downloaded and
        // img_offline_link, so none of the upgrade steps run for new installs.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+"Mangas"+"("
                +"_id"+" INTEGER PRIMARY KEY AUTOINCREMENT ,"
                +"title"+" TEXT ,"
                +"language"+" TEXT ,"
                +"mangalink"+" TEXT ,"
                +"mangalink_dp_1"+" TEXT ,"
                +"mangalink_dp_2"+" TEXT ,"
                +"mangalink_type"+" INTEGER ,"
                +"imgpath"+" TEXT ,"
                +"top"+" INTEGER ,"
                +"favorite"+" INTEGER ,"
                +"recent"+" INTEGER ,"
                +"notice"+" TEXT ,"
                +"author"+" TEXT ,"
                +"type"+" TEXT ,"
                +"title_unsign"+" TEXT"
                +");");
        db.execSQL("CREATE TABLE IF NOT EXISTS "+"Chaps"+"("
                +"_id"+" INTEGER PRIMARY KEY AUTOINCREMENT ,"
                +"idmanga"+" INTEGER ,"
                +"link_type"+" INTEGER ,"
                +"titlechap"+" TEXT ,"
                +"chaplink"+" TEXT ,"
                +"readed"+" INTEGER ,"
                +"downloaded"+" INTEGER ,"
                +"timepublished"+" TEXT"
                +");");
        db.execSQL("CREATE TABLE IF NOT EXISTS "+"Images"+"("
                +"_id"+" INTEGER PRIMARY KEY AUTOINCREMENT ,"
                +"idmanga"+" INTEGER ,"
                +"idchap"+" INTEGER ,"
                +"imglink"+" TEXT ,"
                +"img_offline_link"+" TEXT"
                +");");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("MangaDb", "Upgrade Db: oldVersion "+oldVersion+" to newVersion "+newVersion);
        // Cases have no break: oldVersion 1 adds img_offline_link and downloaded, then falls into
        // case 2 and adds recent. A later step must go after case 2, before default.
        switch (oldVersion) {
            case 1:
                // Do database upgrade to version 1 -> 2

                // Add new column
                String add_image_offline_link = "ALTER TABLE "+"Images"+" ADD COLUMN "+"img_offline_link"+" TEXT;";
                String add_chap_downloaded = "ALTER TABLE "+"Chaps"+" ADD COLUMN "+"downloaded"+" INTEGER;";
                db.execSQL(add_image_offline_link);
                db.execSQL(add_chap_downloaded);
            case 2:
                // Do database upgrade to version 2 -> 3
                // Add new column
                String add_manga_recent = "ALTER TABLE "+"Mangas"+" ADD COLUMN "+"recent"+" INTEGER;";
                db.execSQL(add_manga_recent);
            // An oldVersion with no matching case changes nothing.
            default:
                break;
        }
    }
}
