/*
 * Shows a notice with clickable links, taken live from a Firebase Realtime Database reference and
 * chosen by the saved app language. onCreateView subscribes to FirebaseUtil.getNotiRef(). On each
 * change the listener stores the en and vi child values and renders, as HTML, the one whose
 * language matches the index in the app preferences. onDestroyView unsubscribes using the same
 * saved listener.
 */
package com.obvelor.mangaz.control.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.firebase.FirebaseUtil;

public class InfoFragment extends Fragment {
    private View rootView;
    private Context context;
    /**
     * Latest vi and en values seen. A snapshot that lacks a key leaves the older value in place,
     * and these fields outlive the view.
     */
    private String viNotice;
    private String enNotice;
    private SharedPreferences preferences;

    private TextView infoText;
    // Added with each view and removed with it, so no earlier view keeps following the notice.
    private ValueEventListener noticeListener;
    private final String tag = "INFOFRAGMENT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (context == null) {
            context = getActivity();
        }
        rootView = inflater.inflate(R.layout.info_fragment, container, false);
        infoText = rootView.findViewById(R.id.tv_infor);
        // Lets links in the HTML notice respond to taps.
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
        noticeListener = FirebaseUtil.getNotiRef().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When the reference holds no data, no notice is replaced, but the values already
                // stored are still rendered below.
                if (dataSnapshot.exists()) {
                    for (DataSnapshot noti : dataSnapshot.getChildren()) {
                        // Only children keyed en and vi are read, and any other key is skipped.
                        // Each value is turned into text with toString.
                        if (noti.getKey().toString().equals("en")) {
                            enNotice = noti.getValue().toString();
                            Log.d(tag, "enNotice: " + enNotice);
                        } else if (noti.getKey().toString().equals("vi")) {
                            viNotice = noti.getValue().toString();
                            Log.d(tag, "viNotice: " + viNotice);
                        }
                    }
                }
                // Read again on every change, so a language saved since the last update is
                // honoured.
                preferences = context.getSharedPreferences(Utils.appPreferenceName, Context.MODE_PRIVATE);
                // With no saved language this is -1, which matches neither branch below, so the
                // text is left as it was.
                int languageIndex = preferences.getInt(Utils.languagePrefIndexKey, -1);
                // A language whose notice is still null also leaves the current text unchanged.
                if (languageIndex == Utils.LanguageType.EN.getCode() && enNotice != null) {
                    infoText.setText(Html.fromHtml(enNotice));
                } else if (languageIndex == Utils.LanguageType.VI.getCode() && viNotice != null) {
                    infoText.setText(Html.fromHtml(viNotice));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Uses the listener saved in onCreateView, so only this view's subscription is dropped.
        FirebaseUtil.getNotiRef().removeEventListener(noticeListener);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
