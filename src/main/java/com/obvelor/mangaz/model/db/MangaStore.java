/*
 * Queries and updates the Mangas table, filtering most reads by the language stored in the app
 * preferences. The constructor reads that language index once. If it equals the VI code, queries
 * match language 'vi'; any other value matches 'en'. Each method synchronizes on the shared
 * helper, opens the database, builds Manga objects from cursor rows, then closes the cursor and
 * the database. getManga and countMangas ignore language.
 */
package com.obvelor.mangaz.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.model.ComicDbHelper;
import com.obvelor.mangaz.model.object.Manga;

import java.util.ArrayList;

public class MangaStore {
    private final String TAG = "MangaImp";

    private final ComicDbHelper dbHelper;
    private final Context context;
    /**
     * Read once in the constructor, so a language change made later is not seen by an existing
     * instance.
     */
    private int languageType;

    public MangaStore(Context context) {
        this.context = context;
        dbHelper = ComicDbHelper.getInstance(context);
        // When no preference is stored the default -1 is used, which lands in the English branch
        // unless it equals the VI code.
        languageType = context.getSharedPreferences(Utils.appPreferenceName, Context.MODE_PRIVATE)
                .getInt(Utils.languagePrefIndexKey, -1);
    }

    /**
     * All mangas of the current language, newest insert first.
     */
    public ArrayList<Manga> listMangas() {
        synchronized (dbHelper) {
            ArrayList<Manga> mangas = new ArrayList<>();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor;
            if (languageType == Utils.LanguageType.VI.getCode()) {
                // The extra empty limit string adds no LIMIT clause, so this branch returns every
                // row just like the English one.
                cursor = db
                        .query("Mangas", null, "language" + "=?",
                                new String[]{"vi"}, null, null,
                                "_id" + " DESC", "");
            } else {
                cursor = db
                        .query("Mangas", null, "language" + "=?",
                                new String[]{"en"}, null, null,
                                "_id" + " DESC");
            }

            // With zero rows the loop body never runs and an empty list is returned.
            while (cursor.getCount() != 0 && cursor.moveToNext()) {
                Manga manga = new Manga(cursor);
                mangas.add(manga);
            }
            cursor.close();
            if (db.isOpen()) {
                db.close();
            }
            return mangas;
        }
    }

    /**
     * Same language filter as listMangas but sorted by title A–Z under SQLite's default binary
     * collation, so uppercase letters sort before lowercase.
     */
    public ArrayList<Manga> listMangasByTitle() {
        synchronized (dbHelper) {
            ArrayList<Manga> mangas = new ArrayList<>();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor;

            if (languageType == Utils.LanguageType.VI.getCode()) {
                cursor = db.query("Mangas", null, "language" + "=?",
                        new String[]{"vi"}, null, null, "title" + " ASC");
            } else {
                cursor = db.query("Mangas", null, "language" + "=?",
                        new String[]{"en"}, null, null, "title" + " ASC");
            }

            while (cursor.getCount() != 0 && cursor.moveToNext()) {
                Manga manga = new Manga(cursor);
                mangas.add(manga);
            }
            cursor.close();
            if (db.isOpen()) {
                db.close();
            }
            return mangas;
        }
    }

    /**
     * Only rows whose favorite equals 1 are returned; 0 or null are left out. Results are sorted
     * by title.
     */
    public ArrayList<Manga> listFavoriteMangas() {
        synchronized (dbHelper) {
            ArrayList<Manga> mangas = new ArrayList<>();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor;
            if (languageType == Utils.LanguageType.VI.getCode()) {
                cursor = db.query("Mangas", null, "favorite"
                                + " =? AND " + "language" + "=?", new String[]{"1", "vi"},
                        null, null, "title" + " ASC");
            } else {
                cursor = db.query("Mangas", null, "favorite"
                                + " =? AND " + "language" + "=?", new String[]{"1", "en"},
                        null, null, "title" + " ASC");
            }
            Log.d("MangaDb", "MangaImp cursor size : " + cursor.getCount());
            while (cursor.getCount() != 0 && cursor.moveToNext()) {
                Manga manga = new Manga(cursor);
                mangas.add(manga);
            }
            cursor.close();
            if (db.isOpen()) {
                db.close();
            }
            return mangas;
        }
    }

    /**
     * Rows with recent equal to 1, sorted by title rather than by recency. Mangas inserted through
     * saveMangas have recent null until updateManga sets it.
     */
    public ArrayList<Manga> listRecentMangas() {
        synchronized (dbHelper) {
            ArrayList<Manga> mangas = new ArrayList<>();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor;
            if (languageType == Utils.LanguageType.VI.getCode()) {
                cursor = db.query("Mangas", null, "recent"
                                + " =? AND " + "language" + "=?", new String[]{"1", "vi"},
                        null, null, "title" + " ASC");
            } else {
                cursor = db.query("Mangas", null, "recent"
                                + " =? AND " + "language" + "=?", new String[]{"1", "en"},
                        null, null, "title" + " ASC");
            }
            Log.d("MangaDb", "MangaImp cursor size : " + cursor.getCount());
            while (cursor.getCount() != 0 && cursor.moveToNext()) {
                Manga manga = new Manga(cursor);
                mangas.add(manga);
            }
            cursor.close();
            if (db.isOpen()) {
                db.close();
            }
            return mangas;
        }
    }

    /**
     * Looks up by id without a language filter; returns null when no row has that id.
     */
    public Manga getManga(long mangaId) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Manga manga;
            Cursor cursor = db.query("Mangas", null, "_id" + "=?",
                    new String[]{mangaId + ""}, null, null, null);
            if (cursor.moveToNext()) {
                manga = new Manga(cursor);
                cursor.close();
                if (db.isOpen()) {
                    db.close();
                }
            } else {
                manga = null;
                cursor.close();
                if (db.isOpen()) {
                    db.close();
                }
            }
            return manga;
        }
    }

    /**
     * Rewrites the listed columns on the row with the manga's id; author, type and title_unsign
     * are not included, so they keep the values written at insert time.
     */
    public void updateManga(Manga manga) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            String strFilter = "_id" + "=?";
            String[] args = new String[]{manga.getId() + ""};
            values.put("title", manga.getTitle());
            values.put("language", manga.getLanguage());
            values.put("mangalink", manga.getLink());
            values.put("mangalink_dp_1", manga.getLinkDp1());
            values.put("mangalink_dp_2", manga.getLinkDp2());
            values.put("mangalink_type", manga.getLinkType());
            values.put("imgpath", manga.getImgPath());

            values.put("top", manga.getTopValue());
            values.put("notice", manga.getNotice());

            values.put("favorite", manga.getFavoriteValue());
            values.put("recent", manga.getRecentValue());

            db.update("Mangas", values, strFilter, args);

            if (db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Inserts every manga in one transaction and writes each new row id back through setId; recent
     * is not written, so new rows start with null there.
     */
    public void saveMangas(ArrayList<Manga> mangasAdded) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            for (Manga manga : mangasAdded) {
                ContentValues values = new ContentValues();
                values.put("title", manga.getTitle());
                values.put("language", manga.getLanguage());
                values.put("mangalink", manga.getLink());
                values.put("mangalink_dp_1", manga.getLinkDp1());
                values.put("mangalink_dp_2", manga.getLinkDp2());
                values.put("mangalink_type", manga.getLinkType());
                values.put("imgpath", manga.getImgPath());
                values.put("top", manga.getTopValue());
                values.put("notice", manga.getNotice());
                values.put("author", manga.getAuthor());
                values.put("type", manga.getType());
                values.put("favorite", manga.getFavoriteValue());
                values.put("title_unsign", manga.getTitleUnsign());
                long mangaInsertId = db.insert("Mangas", null, values);
                manga.setId(mangaInsertId);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            if (db.isOpen()) {
                db.close();
            }
        }
    }

    // searchState: 0 searches all mangas, 1 searches only favorites
    public ArrayList<Manga> searchMangasByTitle(String mangaTitle, int searchState) {
        Log.d("MangaDb", "MangaImp keyword : " + mangaTitle);
        // The keyword is lowercased and passed through Utils.removeAccents, then wrapped in %
        // wildcards for a substring match against LOWER(title_unsign). A % or _ typed by the user
        // also acts as a LIKE wildcard.
        String keyword = Utils.removeAccents(mangaTitle.toLowerCase());
        synchronized (dbHelper) {
            ArrayList<Manga> mangas = new ArrayList<Manga>();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor;
            // Any searchState other than 0 or 1 opens no cursor and returns an empty list.
            if (searchState == 0) {
                if (languageType == Utils.LanguageType.VI.getCode()) {
                    cursor = db.query("Mangas", null, "LOWER(" + "title_unsign" + ") LIKE ? AND " + "language" + "=?",
                            new String[]{"%" + keyword + "%", "vi"}, null, null, "_id" + " DESC");
                } else {
                    cursor = db.query("Mangas", null, "LOWER(" + "title_unsign" + ") LIKE ? AND " + "language" + "=?",
                            new String[]{"%" + keyword + "%", "en"}, null, null, "_id" + " DESC");
                }
                Log.d("MangaDb", "MangaImp cursor size : " + cursor.getCount());
                while (cursor.getCount() != 0 && cursor.moveToNext()) {
                    Manga manga = new Manga(cursor);
                    mangas.add(manga);
                }
                cursor.close();
            } else if (searchState == 1) {
                if (languageType == Utils.LanguageType.VI.getCode()) {
                    cursor = db.query("Mangas", null, "LOWER(" + "title_unsign" + ") LIKE ? AND " + "favorite"
                                    + " =? AND " + "language" + "=?",
                            new String[]{"%" + keyword + "%", "1", "vi"}, null, null, "_id" + " DESC");
                } else {
                    cursor = db.query("Mangas", null, "LOWER(" + "title_unsign" + ") LIKE ? AND " + "favorite"
                                    + " =? AND " + "language" + "=?",
                            new String[]{"%" + keyword + "%", "1", "en"}, null, null, "_id" + " DESC");
                }
                Log.d("MangaDb", "MangaImp cursor size : " + cursor.getCount());
                while (cursor.getCount() != 0 && cursor.moveToNext()) {
                    Manga manga = new Manga(cursor);
                    mangas.add(manga);
                }
                cursor.close();
            }

            if (db.isOpen()) {
                db.close();
            }
            Log.d("MangaDb", "MangaImp size: " + mangas.size());
            return mangas;
        }
    }

    /**
     * "All" becomes an empty keyword, so the pattern "%%" matches every row whose type is not
     * null. Otherwise it is a case-insensitive substring match, e.g. "Action" gives "%action%",
     * which also matches a type of "Action, Comedy".
     */
    public ArrayList<Manga> searchMangasByType(String mangaType) {
        Log.d("MangaDb", "MangaImp keyword : " + mangaType);
        String keyword;
        if (mangaType.equals("All")) {
            keyword = "";
        } else {
            keyword = mangaType;
        }
        Log.d("MangaDb", "MangaImp keyword : " + keyword);
        synchronized (dbHelper) {
            ArrayList<Manga> mangas = new ArrayList<Manga>();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor;
            if (languageType == Utils.LanguageType.VI.getCode()) {
                cursor = db.query("Mangas", null, "LOWER(" + "type" + ") LIKE ? AND " + "language" + "=?",
                        new String[]{"%" + keyword.toLowerCase() + "%", "vi"}, null, null, "_id" + " DESC");
            } else {
                cursor = db.query("Mangas", null, "LOWER(" + "type" + ") LIKE ? AND " + "language" + "=?",
                        new String[]{"%" + keyword.toLowerCase() + "%", "en"}, null, null, "_id" + " DESC");
            }
            Log.d("MangaDb", "MangaImp cursor size : " + cursor.getCount());
            while (cursor.getCount() != 0 && cursor.moveToNext()) {
                Manga manga = new Manga(cursor);
                mangas.add(manga);
            }
            cursor.close();

            if (db.isOpen()) {
                db.close();
            }
            Log.d("MangaDb", "MangaImp size: " + mangas.size());
            return mangas;
        }
    }

    /**
     * The limit string "offset,count" is SQLite's LIMIT form: offSet 20 and limit 10 give "20,10",
     * i.e. rows 21–30 of the newest-first list for the current language.
     */
    public ArrayList<Manga> getMangasPage(int offSet, int limit) {
        synchronized (dbHelper) {
            ArrayList<Manga> mangas = new ArrayList<>();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor;

            if (languageType == Utils.LanguageType.VI.getCode()) {
                cursor = db.query("Mangas", null, "language" + "=?",
                        new String[]{"vi"}, null, null, "_id" + " DESC", offSet + "," + limit);
            } else {
                cursor = db.query("Mangas", null, "language" + "=?",
                        new String[]{"en"}, null, null, "_id" + " DESC", offSet + "," + limit);
            }
            while (cursor.getCount() != 0 && cursor.moveToNext()) {
                Manga manga = new Manga(cursor);
                mangas.add(manga);
            }
            cursor.close();
            if (db.isOpen()) {
                db.close();
            }

            return mangas;
        }
    }


    /**
     * Counts every row in Mangas regardless of language.
     */
    public long countMangas() {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            long count = DatabaseUtils.queryNumEntries(db, "Mangas");
            if (db.isOpen()) {
                db.close();
            }
            return count;
        }
    }

    /**
     * Counts only rows of the current language, which matches the size of listMangas.
     */
    public long countMangasByLanguage() {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            long count;
            if (languageType == Utils.LanguageType.VI.getCode()) {
                count = DatabaseUtils.queryNumEntries(db, "Mangas", "language" + "=?",
                        new String[]{"vi"});
            } else {
                count = DatabaseUtils.queryNumEntries(db, "Mangas", "language" + "=?",
                        new String[]{"en"});
            }
            if (db.isOpen()) {
                db.close();
            }
            return count;
        }
    }

}
