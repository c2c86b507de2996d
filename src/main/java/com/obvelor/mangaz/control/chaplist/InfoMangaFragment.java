/*
 * Shows one manga's details. The text fields come from the Manga object, the chapter count from
 * the local SQL chapter store, and a Read or Resume label from the last chapter saved in that
 * title's SharedPreferences. The loaded thumbnail is also blurred into a background view of the
 * host activity. A report dialog sends a ReadingReport with the saved chapter and a typed reason
 * to Firebase. getInstance shares one object, and setup sets the context and manga. loadManga uses
 * views found in onCreateView, so setManga must come after it.
 */
package com.obvelor.mangaz.control.chaplist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.control.firebase.FirebaseUtil;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.db.SqlChapterStore;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Manga;
import com.obvelor.mangaz.model.object.user.ReadingReport;
import com.obvelor.mangaz.model.object.user.UserAccount;

import jp.wasabeef.blurry.Blurry;

import java.util.ArrayList;

/**
 * One shared fragment until it is destroyed. setup and setManga overwrite the state every caller
 * sees.
 */
public class InfoMangaFragment extends Fragment{
    private static InfoMangaFragment instance = null;

    /**
     * Set by setup, else taken from the host activity in onCreateView.
     */
    private Context context;
    private Manga manga;

    private View rootView;
    private TextView titleText;
    private TextView authorText;
    private TextView descriptionText;
    private TextView typeText;
    private TextView readButton;

    private TextView chapCountText;
    private TextView reportButton;
    private EditText reportInput;

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageView thumbView;
    private ImageView blurView;
    private DisplayImageOptions displayOptions;

    private ArrayList<Chap> chapters;
    private SqlChapterStore chapDb;
    private MangaStore mangaDb;
    /**
     * Per-title preferences opened by loadManga; sendReport reads the saved chapter from them, so
     * loadManga must run before a report is sent.
     */
    private SharedPreferences prefs;

    public static InfoMangaFragment getInstance(){
        if(instance == null){
            synchronized (InfoMangaFragment.class){
                if(instance == null){
                    instance = new InfoMangaFragment();
                }
            }
        }
        return instance;
    }

    /**
     * Besides storing the context and manga, builds image options that show the book icon while
     * loading, for an empty link and on failure, with memory and disk caching.
     */
    public void setup(Context context, Manga manga){
        this.context = context;
        this.manga = manga;

        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_book)
                .showImageForEmptyUri(R.drawable.ic_book)
                .showImageOnFail(R.drawable.ic_book)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.info_manga_fragment, container, false);
        if(context == null) {
            context = getActivity();
        }

        titleText = rootView.findViewById(R.id.title);
        authorText = rootView.findViewById(R.id.author);
        descriptionText = rootView.findViewById(R.id.tv_noi_dung);
        typeText = rootView.findViewById(R.id.type);
        chapCountText = rootView.findViewById(R.id.chap_number);

        // Both stores are built from the context, so they need the fallback above when setup was
        // not called.
        chapDb = new SqlChapterStore(context);
        mangaDb = new MangaStore(context);

        // After recreation, the manga is reloaded from the local store by the id written in
        // onSaveInstanceState.
        if(savedInstanceState != null){
            long mangaId = savedInstanceState.getLong("onSaveMangaId");
            manga = mangaDb.getManga(mangaId);
        }

        /**REPORT MANGA*/
        reportButton = rootView.findViewById(R.id.btn_report);
        // Each click builds a new report dialog.
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View reportView) {
                showReportDialog();
            }
        });

        loadManga();

        return rootView;
    }
    /**
     * Needs onCreateView to have run, because loadManga writes into its views.
     */
    public void setManga(Manga manga){
        this.manga = manga;
        loadManga();
    }
    private void loadManga(){
        titleText.setText(manga.getTitle());
        authorText.setText(manga.getAuthor());
        descriptionText.setText(manga.getNotice());
        typeText.setText(manga.getType());

        // SharedPreferences names may not contain a path separator, so "/" is dropped; for
        // example, a title "A/B" opens the prefix followed by "AB".
        String prefName = Utils.preferencePrefix + manga.getTitle().replace("/", "");
        prefs= context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        chapters = chapDb.getChaps(manga.getId(), manga.getLinkType());

        readButton = rootView.findViewById(R.id.btn_read);
        // The default -1 applies when nothing was saved; -1, 0 and 1 show "Read", and 2 or more
        // shows "Resume".
        int currentChap = prefs.getInt(Utils.preferenceName, -1);
        if(currentChap <= 1) {
            readButton.setText("Read");
        }
        else{
            readButton.setText("Resume");
        }
        // Clicks call the host activity's startReading, so the host must be a ChapActivity or the
        // cast throws.
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChapActivity)getActivity()).startReading();
            }
        });

        // Reads the chapter store again to get the count, giving 0 when it returns null.
        int chapCount = countChapters();
        chapCountText.setText(""+chapCount);

        thumbView = rootView.findViewById(R.id.image_thumb);

        /**Load the thumbnail with Glide and blur it into the background once the resource is ready*/
        if(getActivity() != null){
            // The blur target is in the activity layout, not in this fragment's view.
            blurView = getActivity().findViewById(R.id.background_blur);
        }

        // Without a blur target, the thumbnail is not loaded either.
        if(blurView != null) {
            Glide.with(context).load(manga.getImgPath())
                .placeholder(R.drawable.ic_book)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false lets Glide handle the failure with its own error
                        // handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable>
                            target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Blurs an eighth-size copy of thumbView at radius 10 under a white tint
                        // of alpha 170 of 255, off the main thread. Returning false still lets
                        // Glide put the image into thumbView.
                        Blurry.with(context).radius(10).sampling(8).color(Color.argb(170, 255, 255, 255)).async()
                            .capture(thumbView).into(getActivity().findViewById(R.id.background_blur));
                        return false;
                    }
            }).centerCrop().into(thumbView);
        }

        hookExtra();
    }
    private void hookExtra(){

    }
    private void showReportDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = li.inflate(R.layout.dialog_report, null);

        // Replaced with each new dialog, so the button handlers read the input of the dialog just
        // shown.
        reportInput = dialogView.findViewById(R.id.edt_request);
        reportInput.setHint("Chap number or Comment");
        reportInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Forces the soft keyboard open when the field gains focus; dialog is assigned
                    // below, before the dialog can be shown and focused.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dialogBuilder.setTitle(getResources().getString(R.string.report_manga));
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendReport(reportInput.getText().toString());
                reportInput.setText("");
                if (InfoMangaFragment.this.dialog != null) InfoMangaFragment.this.dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling also clears the typed reason.
                reportInput.setText("");
                if (InfoMangaFragment.this.dialog != null) InfoMangaFragment.this.dialog.dismiss();
            }
        });
        dialog = dialogBuilder.create();
        dialog.show();
    }
    /**
     * Last report dialog shown, kept so its button handlers can dismiss it.
     */
    private AlertDialog dialog = null;
    private void sendReport(String reason){
        UserAccount userAccount = FirebaseUtil.getAccount();
        // -1 when no chapter was saved for this title.
        int currentChap = prefs.getInt(Utils.preferenceName, -1);
        // ServerValue.TIMESTAMP is replaced by the server's time when the report is written, and
        // push() stores it under a new unique key.
        ReadingReport report = new ReadingReport(userAccount, manga.getId()+"", manga.getTitle(),
                currentChap, reason, ServerValue.TIMESTAMP);

        FirebaseUtil.getReportRef().push().setValue(report, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // The toast tells whether the report was stored.
                if (databaseError == null) {
                    Toast.makeText(context, "Your report is sent", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Your report is not sent", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    public void setChapCount(int chapCount){
        // May run before onCreateView has found the view; the count is then dropped.
        if(chapCountText != null) chapCountText.setText(chapCount+"");
    }
    private int countChapters(){
        ArrayList<Chap> chaps = chapDb.getChaps(manga.getId(), manga.getLinkType());

        // A null list from the store counts as 0 chapters.
        if(chaps != null) return chaps.size();
        return 0;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back by onCreateView to reload the manga after recreation.
        outState.putLong("onSaveMangaId", manga.getId());
    }
    @Override
    public void onDestroy(){
        // The next screen gets a new fragment, so this one no longer holds the old activity.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
