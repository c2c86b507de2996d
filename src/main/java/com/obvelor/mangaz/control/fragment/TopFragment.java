/*
 * Shows top manga as a ViewPager of pages with a circle indicator and a ScalePageTransformer.
 * Neighbouring pages show in the side padding. onCreateView reads the saved language, picks a
 * category string from preferences and passes it to MangaPagerAdapter2, with this fragment as its
 * EmptyStateListener. refreshTop later replaces the adapter's data. The adapter shows or hides the
 * empty text through setEmptyVisibility.
 */
package com.obvelor.mangaz.control.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.adapter.MangaPagerAdapter2;
import com.obvelor.mangaz.control.adapter.ScalePageTransformer;
import com.obvelor.mangaz.view.indicator.CirclePageIndicator;

public class TopFragment extends Fragment implements MangaPagerAdapter2.EmptyStateListener{

    private Context context;
    /**
     * Starts empty until onCreateView fills it from preferences.
     */
    private String categories = "";
    private ViewPager pager;
    private MangaPagerAdapter2 adapter;
    private SharedPreferences preferences;
    private TextView emptyText;
    private final String tag = "TOP_FRAGMENT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu below is never called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("THUC", "TOP_FRAGMENT onCreateView");
        View rootView = inflater.inflate(R.layout.top_fragment, container, false);
        emptyText = rootView.findViewById(R.id.tv_no_top);
        // Hidden until the adapter calls setEmptyVisibility.
        emptyText.setVisibility(View.GONE);
        if (context == null) {
            context = getActivity();
        }
        if (context != null) {
            preferences = context.getSharedPreferences(Utils.appPreferenceName, Context.MODE_PRIVATE);
        }
        // With no saved language the index defaults to 0. Only VI's code selects topVnKey (default
        // "1,2"), and any other index selects topEnKey (default "3").
        int languageIndex = preferences.getInt(Utils.languagePrefIndexKey, 0);
        if (preferences != null) {
            if (languageIndex == Utils.LanguageType.VI.getCode())
                categories = preferences.getString(Utils.topVnKey, "1,2");
            else
                categories = preferences.getString(Utils.topEnKey, "3");
        } else {
            categories = "";
        }
        pager = rootView.findViewById(R.id.pager);
        // 35 dp of side padding, with clipToPadding off, lets the pages beside the current one
        // show inside the padding.
        pager.setPadding(Utils.dipToPixels(context, 35), 0, Utils.dipToPixels(context, 35), 0);
        pager.setClipToPadding(false);
        try {
            // true draws pages from last to first, so earlier pages are drawn on top of later ones
            // where they overlap.
            pager.setPageTransformer(true, new ScalePageTransformer());
        } catch (android.support.v4.app.Fragment.InstantiationException e) {
            e.printStackTrace();
        }
        // The category string chosen above is the adapter's starting input.
        adapter = new MangaPagerAdapter2(context, categories, this);
        pager.setAdapter(adapter);
        CirclePageIndicator indicator = rootView.findViewById(R.id.indicator);
        // The indicator is bound to the pager after its adapter has been set.
        indicator.setViewPager(pager);
        return rootView;
    }

    /**
     * The top list (comma-separated manga ids) is passed straight to the adapter.
     */
    public void refreshTop(String listTop) {
        Log.d("THUC", tag + " refresh");
        // Replaces the adapter's data with the given list and then redraws every page.
        adapter.loadMangas(listTop);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setEmptyVisibility(int visibility) {
        // Called by the pager adapter in its role as EmptyStateListener.
        emptyText.setVisibility(visibility);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the top screen's items to the menu the activity builds.
        inflater.inflate(R.menu.menu_top_frag, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


}
