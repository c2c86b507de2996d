/*
 * Fetches a JSON document from the URL given to the constructor on a background thread and turns
 * each entry of its house-ad array into a MangaItem. It also stores ad placement ids and server
 * settings in the app's private shared preferences. loadAdInfo starts a DownloadAdInfoTask, which
 * makes a GET request through HttpServiceHandler.requestText. The task then hands the collected
 * items to the ItemsCallback on the main thread. The callback runs even when the request or the
 * parsing fails.
 */
package com.obvelor.mangaz.control.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obvelor.mangaz.Utils.Constants;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.object.Manga;
import com.obvelor.mangaz.view.item.MangaItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigLoader {
	private final String tag = "ParseJson";
	/**
	 * The constructor always replaces this value with its apiUrl argument.
	 */
	private String apiUrl = "http://api.androidhive.info/contacts/";
	private final String comicType = "comic";

	private final String
			versionKey = "version",
			dataKey = "data",
			idKey = "id",
			languageKey = "language",
			nameKey = "name",
			linkKey = "link",
			backupLinkOne = "link du phong 1",
			backupLinkTwo = "link du phong 2",
			imagePathKey = "img path",
			topKey = "top",
			noticeKey = "notice",
			authorKey = "author",
			typeKey = "type";

	private final HttpServiceHandler serviceHandler;
	private ItemsCallback listener;
	private final SharedPreferences prefs;
	private final SharedPreferences.Editor prefsEditor;
	private final Context context;
	private final ArrayList<Manga> mangas;
	private final MangaStore mangaDatabase;
	private boolean loaded = false;
	private boolean finished;
	private String sessionText = "";
	private String sessionTextTwo = "";
	private String sessionTextThree = "";

	public AdConfigLoader(Context context, String apiUrl, ItemsCallback listener) {
		this.context = context;
		this.apiUrl = apiUrl;
		this.listener = listener;
		this.prefs = this.context.getSharedPreferences(Utils.appPreferenceName, Context.MODE_PRIVATE);
		// One editor is kept for the object's lifetime, and nothing it holds is saved until the
		// commit in doInBackground.
		this.prefsEditor = this.prefs.edit();
		this.serviceHandler = new HttpServiceHandler(this.context);
		this.mangaDatabase = new MangaStore(this.context);
		this.mangas = new ArrayList<>();
		finished = false;
	}

	public void loadAdInfo() {
		DownloadAdInfoTask task = new DownloadAdInfoTask();
		// Each call creates and runs a new task, so repeated calls make separate requests and
		// deliver separate callbacks.
		task.execute(apiUrl);
	}


	/**
	 * Async task class to get json by making HTTP call
	 */
	private class DownloadAdInfoTask extends AsyncTask<String, Void, Void> {
		/**
		 * Created in doInBackground and read in onPostExecute, so the callback gets the list from
		 * this task's own run.
		 */
		ArrayList<MangaItem> items;

		@Override
		protected Void doInBackground(String... urls) {
			String url = urls[0];
			items = new ArrayList<MangaItem>();

			// Making a request to url and getting response
			String jsonStr = serviceHandler.requestText(url, 1);


			// requestText returns null when the request fails, and then the list stays empty and
			// no preference is written.
			if (jsonStr != null) {
				try {
					// If the response is not a JSON object, or lacks the house-ad array, a
					// JSONException skips everything below, including every preference write.
					JSONObject jsonObject = new JSONObject(jsonStr);

					// Getting JSON Array node
					JSONArray houseAds = jsonObject.getJSONArray(Constants.houseAdBannerName);

					// looping through all items
					for (int i = 0; i < houseAds.length(); i++) {
						JSONObject c = houseAds.getJSONObject(i);
						MangaItem mangaItem = new MangaItem(c);
						items.add(mangaItem);
					}

					// fetch facebook ad placement ids and server settings and save to shared preferences
					String facebookBannerId = jsonObject.optString("FacebookBannerPlacementID");
					// optString gives an empty string when the key is absent, so a missing id
					// overwrites any stored one.
					prefsEditor.putString("banner_fb_id", facebookBannerId);

					String facebookInterstitialId = jsonObject.optString("FacebookInterstitialPlacementID");
					prefsEditor.putString("interstitial_fb_id", facebookInterstitialId);

					// A missing or non-numeric step stores the banner's default step.
					long bannerSwitchStep = jsonObject.optLong("BannerSwitchStep", Constants.adRefreshSeconds);
					prefsEditor.putLong("banner_switch_step", bannerSwitchStep);

					// optBoolean and optInt fall back to false and 0 when the key is absent or
					// unconvertible.
					boolean isServerTurnOn = jsonObject.optBoolean("ServerTurnOn");
					prefsEditor.putBoolean("is_server_turn_on", isServerTurnOn);

					int overTimeOpenApp = jsonObject.optInt("OpenAppTimeShowOnlineData");
					prefsEditor.putInt("over_time_open_app", overTimeOpenApp);

					// commit writes synchronously, which is acceptable here because this runs off
					// the main thread.
					prefsEditor.commit();

					Log.d("vanthuc", "DownloadAdInfoAsync: "+jsonObject.toString());


				} catch (final JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// If parsing failed partway through the array, the listener receives the items parsed
			// before the failure.
			listener.onItemsLoaded(items);
		}

	}


}
