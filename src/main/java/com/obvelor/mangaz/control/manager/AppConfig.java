/*
 * Keeps one process-wide configuration object that refreshes remote settings and manga data in the
 * background. checkForUpdates starts an AsyncTask. Its background step downloads a config JSON and
 * copies its ad and feature settings into SharedPreferences. When the config's data version is
 * higher than the stored one, it also downloads the manga data JSON and appends the entries the
 * local store does not yet hold. Results travel through fields (serverAvailable, hasNewData,
 * newMangaCount, dbSize, maintenanceMode) that the background step writes and finishUpdate reads
 * on the main thread. finishUpdate shows toasts, calls the listener and resets the count and flag,
 * so setListener must run before an update finishes.
 */
package com.obvelor.mangaz.control.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Constants;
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
     * Created once by getInstance and reused for every later call.
     */
    private static AppConfig instance;
    private Context context;
    private HttpServiceHandler fetcher;
    private UpdateListener listener;
    private MangaStore mangaDatabase;
    /**
     * Number of mangas in the store when a data download was last parsed; finishUpdate combines it
     * with maintenanceMode to decide the maintenance toast.
     */
    private long dbSize;
    /**
     * Starts true. It is set false when the config request returns null, or when both the store
     * and the downloaded list are empty, and it is passed to the listener as is.
     */
    private boolean serverAvailable = true;
    /**
     * True when the downloaded data list has at most one entry; it is set only when a data
     * download is parsed, so otherwise it keeps its value between updates.
     */
    private boolean maintenanceMode;
    private final String tag = "Global";
    /**
     * hasNewData and newMangaCount describe only the current update: the background step sets them
     * and the end of finishUpdate zeroes them.
     */
    private boolean hasNewData;
    private int newMangaCount;
    /**
     * Buffer for entries beyond the stored count; it is saved in one call and then emptied, or
     * emptied on a parse error.
     */
    private ArrayList<Manga> pendingMangas;

    private SharedPreferences preferences;

    private AppConfig(Context context) {
        this.context = context;
        // Every config value and the stored data version live in this one preferences file.
        preferences = this.context.getSharedPreferences(Utils.appPreferenceName, Context.MODE_PRIVATE);
        fetcher = new HttpServiceHandler(this.context);
        mangaDatabase = new MangaStore(this.context);
        maintenanceMode = false;
        pendingMangas = new ArrayList<>();
    }

    /**
     * synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized AppConfig getInstance(Context ctx) {
        if (instance == null) {
            // The application context is kept instead of ctx itself, so a caller's Activity is not
            // held by the singleton.
            instance = new AppConfig(ctx.getApplicationContext());
        }
        return instance;
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once; results arrive later through the listener set by setListener.
     */
    public void checkForUpdates() {
        new ConfigUpdateTask().execute();
    }

    private class ConfigUpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread, where blocking network requests are allowed; it returns no
            // value because results go into the outer fields.
            downloadNewConfig();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread, so finishUpdate can show toasts and call the
            // listener directly.
            finishUpdate(result);
        }

        private void downloadNewConfig() {
            String response = fetcher.requestText(Constants.appConfigJsonUrl,
                    1);
            Log.d(tag, "downloadNewConfig: " + response);
            // A null response counts as the server being unreachable and leaves all stored
            // settings untouched.
            if (response != null) {
                serverAvailable = true;
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // Every setting read with an opt method is written even when its key is
                    // absent, so a missing key stores false, 0 or an empty string over the earlier
                    // value instead of keeping it.
                    SharedPreferences.Editor editor = preferences.edit();
                    boolean full_ads_list = jsonObj.optBoolean(Utils.fullAdsListKey);
                    editor.putBoolean(Utils.fullAdsListKey, full_ads_list);
                    String full_ads_list_id = jsonObj.optString(Utils.fullAdsListIdKey);
                    editor.putString(Utils.fullAdsListIdKey, full_ads_list_id);
                    boolean full_ads_list_fb = jsonObj.optBoolean(Utils.fullAdsListFbKey);
                    editor.putBoolean(Utils.fullAdsListFbKey, full_ads_list_fb);
                    boolean banner_list = jsonObj.optBoolean(Utils.bannerListKey);
                    editor.putBoolean(Utils.bannerListKey, banner_list);
                    String banner_list_id = jsonObj.optString(Utils.bannerListIdKey);
                    editor.putString(Utils.bannerListIdKey, banner_list_id);
                    int resume_list_time = jsonObj.optInt(Utils.resumeListTimeKey);
                    editor.putInt(Utils.resumeListTimeKey, resume_list_time);

                    boolean full_ads_core = jsonObj.optBoolean(Utils.fullAdsCoreKey);
                    editor.putBoolean(Utils.fullAdsCoreKey, full_ads_core);
                    String full_ads_core_id = jsonObj.optString(Utils.fullAdsCoreIdKey);
                    editor.putString(Utils.fullAdsCoreIdKey, full_ads_core_id);
                    boolean full_ads_core_fb = jsonObj.optBoolean(Utils.fullAdsCoreFbKey);
                    editor.putBoolean(Utils.fullAdsCoreFbKey, full_ads_core_fb);
                    boolean banner_core = jsonObj.optBoolean(Utils.bannerCoreKey);
                    editor.putBoolean(Utils.bannerCoreKey, banner_core);
                    boolean banner_core_admob = jsonObj.optBoolean(Utils.bannerCoreAdmobKey);
                    editor.putBoolean(Utils.bannerCoreAdmobKey, banner_core_admob);
                    boolean banner_core_fb = jsonObj.optBoolean(Utils.bannerCoreFbKey);
                    editor.putBoolean(Utils.bannerCoreFbKey, banner_core_fb);
                    String banner_core_id = jsonObj.optString(Utils.bannerCoreIdKey);
                    editor.putString(Utils.bannerCoreIdKey, banner_core_id);

                    boolean native_core = jsonObj.optBoolean(Utils.nativeCoreKey);
                    editor.putBoolean(Utils.nativeCoreKey, native_core);
                    String native_core_id = jsonObj.optString(Utils.nativeCoreIdKey);
                    editor.putString(Utils.nativeCoreIdKey, native_core_id);
                    boolean native_core_fb = jsonObj.optBoolean(Utils.nativeCoreFbKey);
                    editor.putBoolean(Utils.nativeCoreFbKey, native_core_fb);

                    int num_page_core = jsonObj.optInt(Utils.numPageCoreKey);
                    editor.putInt(Utils.numPageCoreKey, num_page_core);
                    int num_chap_core = jsonObj.optInt(Utils.numChapCoreKey);
                    editor.putInt(Utils.numChapCoreKey, num_chap_core);
                    int full_core_delay = jsonObj.optInt(Utils.fullCoreDelayKey);
                    editor.putInt(Utils.fullCoreDelayKey, full_core_delay);
                    boolean download_enable = jsonObj.optBoolean(Utils.downloadEnableKey);
                    editor.putBoolean(Utils.downloadEnableKey, download_enable);

                    boolean gallery = jsonObj.optBoolean(Utils.galleryKey);
                    editor.putBoolean(Utils.galleryKey, gallery);

                    // Update new Manga
                    if (jsonObj.has(Utils.enableAddNewKey)) {
                        int enable_add_new = jsonObj.getInt(Utils.enableAddNewKey);
                        editor.putInt(Utils.enableAddNewKey, enable_add_new);
                    }
                    // Update config for viewpager items
                    if (jsonObj.has(Utils.enableViewpagerItemKey)) {
                        String enable_viewpager_item = jsonObj.optString(Utils.enableViewpagerItemKey);
                        editor.putString(Utils.enableViewpagerItemKey, enable_viewpager_item);
                    }
                    // Update config for language lists
                    if (jsonObj.has(Utils.topVnKey)) {
                        String top_vn = jsonObj.optString(Utils.topVnKey);
                        editor.putString(Utils.topVnKey, top_vn);
                    }
                    if (jsonObj.has(Utils.topEnKey)) {
                        String top_en = jsonObj.optString(Utils.topEnKey);
                        editor.putString(Utils.topEnKey, top_en);
                    }

                    // apply updates the in-memory preferences at once and writes to disk later;
                    // the data version is not part of this edit.
                    editor.apply();

                    // Compare the stored data version with the one in the config
                    int newVersion = 0;
                    if (jsonObj.has(Utils.dataVersionKey)) {
                        newVersion = jsonObj.optInt(Utils.dataVersionKey);
                    }
                    int oldVersion = preferences.getInt(Utils.dataVersionKey, 0);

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

        /**
         * Fetches the full manga list and stores only the entries past the current store count.
         * The version is saved only after new entries are stored, so a failed, empty or
         * non-growing download leaves the old version and the next check downloads again.
         */
        private void updateMangaData(int version) {
            Log.d(tag, "updateNewData: ");
            String response = fetcher.requestText(Constants.mangaDataJsonUrl,
                    1);
            if (response != null) {
                try {
                    // A store reads the language once: a new one counts the language chosen now
                    mangaDatabase = new MangaStore(context);
                    // The store count is the starting index into the downloaded array: entries at
                    // lower positions are treated as already stored.
                    dbSize = mangaDatabase.countMangas();
                    Log.d(tag, "sizeDb = " + dbSize);
                    JSONObject jsonObj = new JSONObject(response);
                    JSONArray mangaArray = jsonObj.optJSONArray("data");
                    // Without a "data" array nothing changes, and hasNewData stays false.
                    if (mangaArray != null) {
                        int size = mangaArray.length();
                        // Zero or one entries counts as maintenance; a longer list ends it.
                        maintenanceMode = size <= 1;
                        // serverAvailable is false only when nothing is stored locally and the
                        // server sent an empty list.
                        if (dbSize == 0 && size == 0) {
                            serverAvailable = false;
                        } else {
                            serverAvailable = true;
                        }
                        // Example: with 120 stored and 125 downloaded, entries 120 to 124 are
                        // built and saved, five in all. If the store already holds as many or
                        // more, nothing is written.
                        if (dbSize < size) {
                            // Counting by language before and after the save gives newMangaCount
                            // for the current language only. For example, 40 before and 43 after
                            // reports 3, even if the five new entries include other languages.
                            int viSizeOld = (int) mangaDatabase.countMangasByLanguage();
                            for (int i = (int) dbSize; i < size; i++) {
                                JSONObject mangaObj = mangaArray.getJSONObject(i);
                                Manga manga = new Manga(mangaObj);
                                pendingMangas.add(manga);
                            }
                            // All new entries are saved in one call, then the buffer is cleared so
                            // the next update starts empty.
                            mangaDatabase.saveMangas(pendingMangas);
                            pendingMangas.clear();
                            hasNewData = true;

                            int viSizeNew = (int) mangaDatabase.countMangasByLanguage();
                            newMangaCount = viSizeNew - viSizeOld;

                            // Save new version offline
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt(Utils.dataVersionKey, version);
                            editor.apply();
                        } else {
                            hasNewData = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Entries read before the failure are not kept for the next update.
                    pendingMangas.clear();
                }
            } else {
                // A failed data request leaves dbSize and maintenanceMode as they were.
                hasNewData = false;
            }
        }

        /**
         * Runs on the main thread after the background step. The listener gets the top list string
         * for the stored language index; an index matching neither VI nor EN gets no callback.
         */
        protected void finishUpdate(Void result) {
            if (newMangaCount > 0) {
                Toast.makeText(context, context.getString(R.string.update) + " " + newMangaCount + " " + context.getString(R.string.new_comics), Toast.LENGTH_LONG).show();
            }
            // Notify the listener with the list for the current language
            int typeLang = preferences.getInt(Utils.languagePrefIndexKey, 0);
            // These defaults apply only when no config has ever stored these keys.
            String top_vn = preferences.getString(Utils.topVnKey, "1,2,3");
            String top_en = preferences.getString(Utils.topEnKey, "3,4,5");
            if (typeLang == Utils.LanguageType.VI.getCode()) {
                listener.onUpdateFinished(hasNewData, top_vn, serverAvailable, newMangaCount);
            } else if (typeLang == Utils.LanguageType.EN.getCode()) {
                listener.onUpdateFinished(hasNewData, top_en, serverAvailable, newMangaCount);
            }
            // The toast shows only when the store was empty at the last data parse and that list
            // had at most one entry. Both values keep older results when this update parsed no
            // data.
            if (dbSize == 0 && maintenanceMode) {
                Toast.makeText(context, "Server is being maintained. Please try again after 15 minutes", Toast.LENGTH_LONG).show();
            }
            // Reset so a later check does not repeat the count or the new data.
            newMangaCount = 0;
            hasNewData = false;
            super.onPostExecute(result);
        }

    }

}
