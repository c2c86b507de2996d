package com.obvelor.mangaz.control.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.object.Manga;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application configuration manager - singleton pattern
 */


public class AppConfig {

    /**
     * Process-wide singleton. Its fields persist and are shared across every update check.
     */
    private static AppConfig instance;
    private Context context;
    private HttpServiceHandler fetcher;
    private UpdateListener listener;
    private MangaStore mangaDatabase;
    private long dbSize;
    private boolean serverAvailable = true;
    private boolean maintenanceMode;
    private final String tag = "Global";
    private boolean hasNewData;
    private int newMangaCount;
    private ArrayList<Manga> pendingMangas;

    private SharedPreferences preferences;

    private AppConfig(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        fetcher = new HttpServiceHandler(this.context);
        mangaDatabase = new MangaStore(this.context);
        maintenanceMode = false;
        pendingMangas = new ArrayList<>();
    }

    public static synchronized AppConfig getInstance(Context ctx) {
        if (instance == null) {
            // Keeps the application context so the singleton does not hold an Activity. Only the
            // first caller's context is used.
            instance = new AppConfig(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Must be set before any update finishes, because finishUpdate calls it without a null check.
     */
    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Each call starts a separate task. Overlapping tasks write the same fields, such as
     * hasNewData, dbSize and newMangaCount.
     */
    public void checkForUpdates() {
        new ConfigUpdateTask().execute();
    }

    private class ConfigUpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread, so network and database access belong here.
            downloadNewConfig();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, which the Toasts and the listener call rely on.
            finishUpdate(result);
        }

        private void downloadNewConfig() {
            String response = fetcher.requestText("https://files.example/s/manga_config.json?dl=1",
                    1);
            Log.d(tag, "downloadNewConfig: " + response);
            // A null response marks the server unavailable. A JSON parse failure leaves
            // serverAvailable true and skips apply(), so no preference is written.
            if (response != null) {
                serverAvailable = true;
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    SharedPreferences.Editor editor = preferences.edit();
                    // optBoolean, optInt and optString return false, 0 and an empty string for
                    // missing keys. A config lacking a key therefore overwrites the stored value
                    // with that default.
                    boolean full_ads_list = jsonObj.optBoolean(Utils.FULL_ADS_LIST);
                    editor.putBoolean(Utils.FULL_ADS_LIST, full_ads_list);
                    String full_ads_list_id = jsonObj.optString(Utils.FULL_ADS_LIST_ID);
                    editor.putString(Utils.FULL_ADS_LIST_ID, full_ads_list_id);
                    boolean full_ads_list_fb = jsonObj.optBoolean(Utils.FULL_ADS_LIST_FB);
                    editor.putBoolean(Utils.FULL_ADS_LIST_FB, full_ads_list_fb);
                    boolean banner_list = jsonObj.optBoolean(Utils.BANNER_LIST);
                    editor.putBoolean(Utils.BANNER_LIST, banner_list);
                    String banner_list_id = jsonObj.optString(Utils.BANNER_LIST_ID);
                    editor.putString(Utils.BANNER_LIST_ID, banner_list_id);
                    int resume_list_time = jsonObj.optInt(Utils.RESUME_LIST_TIME);
                    editor.putInt(Utils.RESUME_LIST_TIME, resume_list_time);

                    boolean full_ads_core = jsonObj.optBoolean(Utils.FULL_ADS_CORE);
                    editor.putBoolean(Utils.FULL_ADS_CORE, full_ads_core);
                    String full_ads_core_id = jsonObj.optString(Utils.FULL_ADS_CORE_ID);
                    editor.putString(Utils.FULL_ADS_CORE_ID, full_ads_core_id);
                    boolean full_ads_core_fb = jsonObj.optBoolean(Utils.FULL_ADS_CORE_FB);
                    editor.putBoolean(Utils.FULL_ADS_CORE_FB, full_ads_core_fb);
                    boolean banner_core = jsonObj.optBoolean(Utils.BANNER_CORE);
                    editor.putBoolean(Utils.BANNER_CORE, banner_core);
                    boolean banner_core_admob = jsonObj.optBoolean(Utils.BANNER_CORE_ADMOB);
                    editor.putBoolean(Utils.BANNER_CORE_ADMOB, banner_core_admob);
                    boolean banner_core_fb = jsonObj.optBoolean(Utils.BANNER_CORE_FB);
                    editor.putBoolean(Utils.BANNER_CORE_FB, banner_core_fb);
                    String banner_core_id = jsonObj.optString(Utils.BANNER_CORE_ID);
                    editor.putString(Utils.BANNER_CORE_ID, banner_core_id);

                    boolean native_core = jsonObj.optBoolean(Utils.NATIVE_CORE);
                    editor.putBoolean(Utils.NATIVE_CORE, native_core);
                    String native_core_id = jsonObj.optString(Utils.NATIVE_CORE_ID);
                    editor.putString(Utils.NATIVE_CORE_ID, native_core_id);
                    boolean native_core_fb = jsonObj.optBoolean(Utils.NATIVE_CORE_FB);
                    editor.putBoolean(Utils.NATIVE_CORE_FB, native_core_fb);

                    int num_page_core = jsonObj.optInt(Utils.NUM_PAGE_CORE);
                    editor.putInt(Utils.NUM_PAGE_CORE, num_page_core);
                    int num_chap_core = jsonObj.optInt(Utils.NUM_CHAP_CORE);
                    editor.putInt(Utils.NUM_CHAP_CORE, num_chap_core);
                    int full_core_delay = jsonObj.optInt(Utils.FULL_CORE_DELAY);
                    editor.putInt(Utils.FULL_CORE_DELAY, full_core_delay);

                    boolean gallery = jsonObj.optBoolean(Utils.GALLERY);
                    editor.putBoolean(Utils.GALLERY, gallery);

                    // Update new Manga
                    if (jsonObj.has(Utils.ENABLE_ADD_NEW)) {
                        int enable_add_new = jsonObj.getInt(Utils.ENABLE_ADD_NEW);
                        editor.putInt(Utils.ENABLE_ADD_NEW, enable_add_new);
                    }
                    // Update config for viewpager items
                    if (jsonObj.has(Utils.ENABLE_VIEWPAGER_ITEM)) {
                        String enable_viewpager_item = jsonObj.optString(Utils.ENABLE_VIEWPAGER_ITEM);
                        editor.putString(Utils.ENABLE_VIEWPAGER_ITEM, enable_viewpager_item);
                    }
                    // Update config for language lists
                    if (jsonObj.has(Utils.ENABLE_VI_LANGUAGE)) {
                        String enable_vi_language = jsonObj.optString(Utils.ENABLE_VI_LANGUAGE);
                        editor.putString(Utils.ENABLE_VI_LANGUAGE, enable_vi_language);
                    }
                    if (jsonObj.has(Utils.ENABLE_EN_LANGUAGE)) {
                        String enable_en_language = jsonObj.optString(Utils.ENABLE_EN_LANGUAGE);
                        editor.putString(Utils.ENABLE_EN_LANGUAGE, enable_en_language);
                    }

                    // Applied before the version check. DATA_VERSION itself is written only inside
                    // updateMangaData.
                    editor.apply();

                    // Compare the stored data version with the one in the config
                    int newVersion = 0;
                    if (jsonObj.has(Utils.DATA_VERSION)) {
                        newVersion = jsonObj.optInt(Utils.DATA_VERSION);
                    }
                    // A missing DATA_VERSION in the config gives 0, which never triggers a data
                    // fetch. For example, stored 3 and config 4 fetches, while 4 and 4 does not.
                    int oldVersion = preferences.getInt(Utils.DATA_VERSION, 0);

                    if (oldVersion < newVersion) {
                        updateMangaData(newVersion);
                    }

                    Log.d(tag, "full_ads_list: " + full_ads_list);
                    Log.d(tag, "full_ads_list_id: " + full_ads_list_id);
                    Log.d(tag, "banner_list: " + banner_list);
                    Log.d(tag, "banner_list_id: " + banner_list_id);
                    Log.d(tag, "resume_list_time: " + resume_list_time);

                    Log.d(tag, "full_ads_core: " + full_ads_core);
                    Log.d(tag, "full_ads_core_id: " + full_ads_core_id);
                    Log.d(tag, "banner_core: " + banner_core);
                    Log.d(tag, "banner_core_id: " + banner_core_id);

                    Log.d(tag, "native_core: " + native_core);
                    Log.d(tag, "native_core_id: " + native_core_id);

                    Log.d(tag, "num_page_core: " + num_page_core);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                serverAvailable = false;
            }
        }

        private void updateMangaData(int version) {
            Log.d(tag, "updateNewData: ");
            String response = fetcher.requestText("https://files.example/s/data_official.json?dl=1",
                    1);
            if (response != null) {
                try {
                    // Kept in a field because finishUpdate reads it. If this method is not
                    // reached, finishUpdate sees the value from an earlier run, or 0.
                    dbSize = mangaDatabase.countMangas();
                    Log.d(tag, "sizeDb = " + dbSize);
                    JSONObject jsonObj = new JSONObject(response);
                    JSONArray mangaArray = jsonObj.optJSONArray("data");
                    // Without a "data" array nothing changes, and hasNewData keeps its previous
                    // value.
                    if (mangaArray != null) {
                        int size = mangaArray.length();
                        // Zero or one entries counts as maintenance. Nothing here resets the flag,
                        // so it stays true for the singleton's lifetime.
                        if (size <= 1) {
                            maintenanceMode = true;
                        }
                        // The server is treated as unavailable only when both the local store and
                        // the server list are empty.
                        if (dbSize == 0 && size == 0) {
                            serverAvailable = false;
                        } else {
                            serverAvailable = true;
                        }
                        // The update is append-only by position. Array indices from dbSize upward
                        // are taken as new, which assumes stored rows match the array's leading
                        // entries. With 40 stored and 45 served, indices 40–44 are saved.
                        if (dbSize < size) {
                            int viSizeOld = (int) mangaDatabase.countMangasByLanguage();
                            for (int i = (int) dbSize; i < size; i++) {
                                JSONObject mangaObj = mangaArray.getJSONObject(i);
                                Manga manga = new Manga(mangaObj);
                                pendingMangas.add(manga);
                            }
                            mangaDatabase.saveMangas(pendingMangas);
                            pendingMangas.clear();
                            hasNewData = true;

                            // Only the difference in countMangasByLanguage is reported, not the
                            // total number of rows added.
                            int viSizeNew = (int) mangaDatabase.countMangasByLanguage();
                            newMangaCount = viSizeNew - viSizeOld;

                            // Save new version offline
                            SharedPreferences.Editor editor = preferences.edit();
                            // The version is stored only after new rows are saved. If the list was
                            // not longer, the version stays old and the data is fetched again on
                            // the next check.
                            editor.putInt(Utils.DATA_VERSION, version);
                            editor.apply();
                        } else {
                            hasNewData = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                hasNewData = false;
            }
        }

        protected void finishUpdate(Void result) {
            // The count toast is shown only when this run added at least one counted manga.
            if (newMangaCount > 0) {
                Toast.makeText(context, context.getString(R.string.update) + " " + newMangaCount + " " + context.getString(R.string.new_comics), Toast.LENGTH_LONG).show();
            }
            // Notify the listener with the list for the current language
            int typeLang = preferences.getInt(Utils.LANGUAGE_TYPE, 0);
            // These defaults apply until a config has supplied the keys.
            String vi_language = preferences.getString(Utils.ENABLE_VI_LANGUAGE, "1,2,3");
            String en_language = preferences.getString(Utils.ENABLE_EN_LANGUAGE, "3,4,5");
            // For a language code other than VI or EN, the listener is never called.
            if (typeLang == Utils.LanguageType.VI.getCode()) {
                listener.onUpdateFinished(hasNewData, vi_language, serverAvailable, newMangaCount);
            } else if (typeLang == Utils.LanguageType.EN.getCode()) {
                listener.onUpdateFinished(hasNewData, en_language, serverAvailable, newMangaCount);
            }
            // The maintenance message is shown only when the local store was empty.
            if (dbSize == 0 && maintenanceMode) {
                Toast.makeText(context, "Server is being maintained. Please try again after 15 minutes", Toast.LENGTH_LONG).show();
            }
            // Reset so a later check does not repeat the count. hasNewData is not reset here.
            newMangaCount = 0;
            super.onPostExecute(result);
        }

    }

}
