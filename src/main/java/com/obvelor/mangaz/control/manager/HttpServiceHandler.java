/*
 * Wraps HttpURLConnection for three jobs: whole-body text requests, background image downloads to
 * a file, and a connectivity check. Chapter fetching is passed on to ChapterParser. sendRequest
 * reads the response as one UTF-8 string and returns null on any failure. downloadImage first
 * checks for a network, then runs an ImageDownloadTask. That task fetches, decodes and saves the
 * image as PNG, and calls the DownloadListener on the main thread only when the save succeeded.
 * The listener must be set through setListener before a download can succeed.
 */
package com.obvelor.mangaz.control.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Manga;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class HttpServiceHandler {

	private final String tag = "ServiceHandler";
	private final Context context;
	private DownloadListener listener;

	public HttpServiceHandler(Context context) {
		this.context = context;
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * Method code 1 means GET and 2 means POST.
	 */
	public String requestText(String url, int method) {
		return this.sendRequest(url, method, null);
	}

	/**
	 * Returns null for a malformed URL, an I/O failure, or a method code other than 1 or 2. In the
	 * last case no request is sent. The connection is disconnected in every case.
	 */
	public String sendRequest(String url, int method, List<Pair> params) {
		String response = null;
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			// The request method has to be set before getInputStream, because getInputStream opens
			// the connection.
			if (method == 2) {
				//POST request
				urlConnection.setRequestMethod("POST");
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				response = readStream(in);
			} else if (method == 1) {
				//GET request
				urlConnection.setRequestMethod("GET");
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				response = readStream(in);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return response;
	}

	private String readStream(InputStream is) {
		// The delimiter \A matches only at the start of input, so next() returns the whole stream
		// as one token. An empty body has no token and yields "".
		Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}


	/**
	 * Without Wi-Fi or mobile data, nothing is downloaded and the listener is never called.
	 */
	public void downloadImage(String url, File file) {
		if (isNetworkAvailable()) {
			new ImageDownloadTask(file).execute(url);
		}
	}

	public interface DownloadListener {
		public void onDownloadComplete();
	}

	/**
	 * Async task class to download image
	 */
	private class ImageDownloadTask extends AsyncTask<String, Void, Void> {

		/**
		 * Holds the last bitmap decoded and saved. onPostExecute reports success only when this is
		 * non-null.
		 */
		Bitmap bm = null;
		File file;


		public ImageDownloadTask(File file) {
			this.file = file;
		}

		/**
		 * Returns null on a URL or I/O failure, and also when BitmapFactory cannot decode the
		 * bytes.
		 */
		private Bitmap downLoadBitmap(String myurl) {
			HttpURLConnection urlConnection = null;
			InputStream in = null;
			Bitmap myBitmap = null;
			try {
				urlConnection = (HttpURLConnection) new URL(myurl).openConnection();
				urlConnection.connect();
				in = new BufferedInputStream(urlConnection.getInputStream());
				myBitmap = BitmapFactory.decodeStream(in);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return myBitmap;
		}

		/**
		 * Returns null when the image could not be written.
		 */
		private String saveBitmapToSD(Bitmap myBitmap, File file) {
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality argument of 100 has no effect.
				// try-with-resources closes the stream on both success and failure.
				if (!myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
					throw new IOException("Unable to write " + file);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return file.getAbsolutePath();
		}

		@Override
		protected Void doInBackground(String... urls) {
			int count;

			count = urls.length;
			Log.d("THUC", "count = " + count);
			// Every URL is written to the same file, so with several URLs only the last image
			// remains. An image that failed to download leaves the file as it was, and one that
			// failed to save counts as not downloaded.
			for (int i = 0; i < count; i++) {
				bm = downLoadBitmap(urls[i]);
				String path = bm != null ? saveBitmapToSD(bm, file) : null;
				if (path == null) {
					bm = null;
				} else {
					Log.d("THUC", path);
				}
			}
			return null;
		}


		@Override
		protected void onPostExecute(Void aVoid) {
			// This runs on the main thread, and the listener is called without a null check.
			if (bm != null) {
				Log.d(tag, "onPostExecute: downloaded");
				listener.onDownloadComplete();
			} else {
				Log.d(tag, "onPostExecute: not downloaded");
			}
			super.onPostExecute(aVoid);
		}
	}


	/**
	 * Only Wi-Fi and mobile networks are examined, so a device connected only by another network
	 * type gets false.
	 */
	public boolean isNetworkAvailable() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo != null && netInfo.isConnected())
			haveConnectedWifi = true;
		else
			haveConnectedWifi = false;
		netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (netInfo != null && netInfo.isConnected())
			haveConnectedMobile = true;
		else
			haveConnectedMobile = false;
		return haveConnectedWifi || haveConnectedMobile;
	}


	public ArrayList<Chap> getChapters(Manga manga) {
		// Runs on the calling thread, so the caller must stay off the main thread.
		return ChapterParser.getChapters(manga);
	}
}
