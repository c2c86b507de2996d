package com.obvelor.mangaz.control.downloadservice;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.control.manager.HttpServiceHandler;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.db.SqlChapterStore;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Manga;

import java.util.ArrayList;

/**
 * This {@code IntentService} does the app's actual work.
 * {@code SampleAlarmReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for this service while the service does its work.
 */
public class SampleSchedulingService extends IntentService {

	/**
	 * Checked before each manga. Setting it to false skips the remaining checks in the current
	 * run, and onDestroy resets it to true.
	 */
	public static volatile boolean enabled = true;
	/**
	 * Set at the start of each intent and cleared only in onDestroy, so it stays true across
	 * queued intents.
	 */
	public static boolean handling = false;
	private Context context;
	private MangaStore mangaDatabase;
	private SqlChapterStore chapDatabase;
	private ArrayList<Manga> favoriteMangas;
	private HttpServiceHandler serviceHandler;
	private NotificationManager notificationManager;
	private Messenger replyMessenger;

	public SampleSchedulingService() {
		super("SchedulingService");
	}

	@Override
	public void onCreate() {
		Log.d("THUC", "onCreate");
		// onCreate runs before any onHandleIntent, so both stores exist for every intent.
		this.context = this;
		this.mangaDatabase = new MangaStore(context);
		this.chapDatabase = new SqlChapterStore(context);
		super.onCreate();
	}

	/**
	 * In order to change state and notify the UI, the Service needs to call the Activity's Handler via Messages
	 * @param intent intent to be handled
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		handling = true;
		Log.d("THUC", "onHandleIntent");
		if (intent != null) {
			Bundle b = intent.getExtras();
			// Replaced on each intent. When the caller sent no messenger, this is null and
			// sendStatus sends nothing.
			replyMessenger = (Messenger) b.get("MESSENGER");
			// -1 means no specific manga was given, so all favorites are checked.
			long mangaId = b.getLong("MANGA_ID", -1);

			Log.d("THUC", "SampleSchedulingService Id Manga =  " + mangaId);
			// Callers get arg1 = 1 at the start. arg1 = 2 follows only for a single-manga check.
			sendStatus (1);
			if (mangaId != -1) {
				broadcastStatus(1);
				Manga manga = mangaDatabase.getManga(mangaId);
				checkMangaUpdate(manga);
				// notify the caller that the check of this manga has finished
				sendStatus (2);
			} else {
				checkFavoriteUpdates();
			}
			// releases the wake lock the alarm receiver took for this work
			SampleAlarmReceiver.completeWakefulIntent(intent);
		}
	}

	/**
	 * send update of current status (start and finish) to activity
	 * @param state current state of the service
	 */
	private void sendStatus(int state) {
		// Any state other than 1 or 2 sends a message with arg1 left at 0.
		Message msg = Message.obtain();
		// Set the information of the message.
		switch (state) {
			case 1:
				msg.arg1 = 1;
				break;
			case 2:

				msg.arg1 = 2;
				break;
		}

		try {
			if (replyMessenger != null) {
				replyMessenger.send(msg);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void checkFavoriteUpdates() {
		Log.d("THUC", "SampleSchedulingService checkUpdateForFavorite() ");
		// Begin broadcast update of list
		broadcastStatus(1);
		// The favorite list is reloaded from the database on every run.
		favoriteMangas = mangaDatabase.listFavoriteMangas();

		for (Manga manga : favoriteMangas) {
			checkMangaUpdate(manga);
		}
	}

	/**
	 * Compares chapter counts only, and assumes the new chapters are the first entries of the
	 * parser's list. For example, 10 stored and 13 parsed gives 3, so entries 2, 1, 0 are saved in
	 * that order. When oldChaps is null, nothing is done.
	 */
	private void checkMangaUpdate(Manga manga) {
		if (enabled) {
			Log.d("THUC", "SampleSchedulingService checkUpdateForManga() " + manga.getTitle());
			ArrayList<Chap> oldChaps = chapDatabase.getChaps(manga.getId(), manga.getLinkType());
			ArrayList<Chap> newChaps;
			ArrayList<Chap> chapsToAdd = new ArrayList<Chap>();
			int newChapCount;
			//Check the current number of chapters from manga parser
			if (oldChaps != null) {
				serviceHandler = new HttpServiceHandler(context);
				newChaps = serviceHandler.getChapters(manga);
				int oldSize = oldChaps.size();
				int updateSize = newChaps.size();
				// Zero or a negative difference saves nothing.
				newChapCount = updateSize - oldSize;

				// Updates only when something has changed
				if (newChapCount > 0) {
					//Adds the chapters updates to chapter database
					for (int j = newChapCount - 1; j >= 0; j--) {
						chapsToAdd.add(newChaps.get(j));
					}
					// When the store was empty, every parsed chapter is saved, and no notification
					// is shown.
					chapDatabase.saveChaps(chapsToAdd);

					// To make sure to show the notification only when it has more than 0 chapters
					if (oldSize > 0) {
						// Shows a notification on the device.
						showNewChapterNotification(manga, newChapCount);
					}

				} else {
					Log.d("THUC", "Chap Db doesn't need to be updated");
				}
			}
		}
	}

	private void showNewChapterNotification(Manga m, int noOfChap) {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(this, ChapActivity.class);
		notificationIntent.putExtra(Utils.mangaKey, m);
		notificationIntent.putExtra(Utils.mangaIdKey, m.getId());
		notificationIntent.putExtra(Utils.newChapNumberKey, noOfChap);
		Log.d("THUC", "id putExtra = " + m.getId());

		// The manga id serves as both request code and notification id, so each manga gets its own
		// PendingIntent, and a newer notice replaces the older one for that manga, extras included.
		PendingIntent contentIntent = PendingIntent.getActivity(this, (int) m.getId(), notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.icon_mangaz_blur)
				.setContentTitle(m.getTitle())
				.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.new_chapter)))
				.setContentText(context.getString(R.string.new_chapter))

				.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);
		notificationManager.notify((int) m.getId(), mBuilder.build());
	}

	private void broadcastStatus(int state) {
		// Status 1 means a check started, and 3 means the service was destroyed. Receivers must
		// filter on the action "Broadcast Service".
		Intent broadcastIntent = new Intent("Broadcast Service");
		broadcastIntent.putExtra("Service callback", state);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		// An IntentService is destroyed once its queue is empty, so this marks the end of all
		// queued work.
		handling = false;
		enabled = true;
		broadcastStatus(3);
		super.onDestroy();
	}
}
