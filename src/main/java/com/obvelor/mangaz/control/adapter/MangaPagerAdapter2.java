/*
 * Builds the pages of a horizontal pager of manga covers from the local store. loadMangas fills
 * the list either with every stored manga or with those whose ids appear in a comma-separated
 * string, and tells the host through EmptyStateListener whether its empty view should show.
 * instantiateItem inflates one page per manga, loads the cover through the shared image loader and
 * opens the chapter screen on a tap. The page view it returns is the key that isViewFromObject and
 * destroyItem work with.
 */
package com.obvelor.mangaz.control.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.object.Manga;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MangaPagerAdapter2 extends PagerAdapter {
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    Context context;
    private ArrayList<Manga> mangas;
    /**
     * Called from the constructor through loadMangas, so it must be non-null when the adapter is
     * built.
     */
    private EmptyStateListener listener;

    // Display option for the image
    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_book_verti)
            .showImageForEmptyUri(R.drawable.ic_book_verti)
            .showImageOnFail(R.drawable.ic_book_verti)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
    public MangaPagerAdapter2(Context context, String top, EmptyStateListener listener) {
        this.context = context;
        this.listener = listener;
        loadMangas(top);
    }
    /**
     * An empty string selects every stored manga and shows or hides the empty view by count.
     * Otherwise the string is read as ids, e.g. "3,7,12" gives 3, 7 and 12. An id the store cannot
     * find is skipped, and the empty view is hidden even when nothing was found. The list is
     * replaced each call, not appended to.
     */
    public void loadMangas(String listTop) {
        Log.d("pager.log", "listTop: " + listTop);
        MangaStore database = new MangaStore(context);
        if (listTop.equals("")) {
            mangas = database.listMangas();
            if (mangas.size() > 0) {
                listener.setEmptyVisibility(View.GONE);
            } else {
                listener.setEmptyVisibility(View.VISIBLE);
            }
        } else {
            int[] mIdList = parseIds(listTop);
            mangas = new ArrayList<Manga>();
            mangas.clear();
            for (int id : mIdList) {
                Manga m = database.getManga(id);
                if (m != null)
                    mangas.add(m);
            }
            listener.setEmptyVisibility(View.GONE);
        }
    }

    @Override
    public int getCount() {
        return mangas.size();
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        // instantiateItem returns the inflated page itself as the key, so an identity check is
        // enough.
        return v == obj;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // A new listener per page, but the record of covers that have already faded in is static
        // and shared by all of them.
        FadeInImageListener listener = new FadeInImageListener();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.item_viewpager, container,
                false);
        TextView tvMangaName = viewLayout.findViewById(R.id.tvName);
        ImageView imgThumbnail = (ImageView) viewLayout
                .findViewById(R.id.imgThumbnail);
        tvMangaName.setText(mangas.get(position).getTitle());

        imageLoader.displayImage(mangas.get(position).getImgPath(),
                imgThumbnail,
                displayOptions,
                listener);
        final String mangaTitle = mangas.get(position).getTitle();
        // Position is captured here, but the manga is read from the list at tap time.
        imgThumbnail.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChapActivity.class);
                intent.putExtra(Utils.mangaKey, mangas.get(position));
                intent.putExtra(Utils.mangaIdKey, mangas.get(position).getId());
                context.startActivity(intent);
            }
        });
        container.addView(viewLayout);
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root view of item_viewpager to be a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }

    /* helper functions */
    private int[] parseIds(String ids) {
        // Each entry goes to Integer.parseInt, so an entry such as " 7" in "3, 7" or the empty one
        // in "3,,7" throws NumberFormatException out of loadMangas.
        String[] mangaIds = ids.split(",");
        int[] result = new int[mangaIds.length];
        for (int i = 0; i < mangaIds.length; i ++)
            result[i] = Integer.parseInt(mangaIds[i]);
        return result;
    }

    private static class FadeInImageListener extends SimpleImageLoadingListener {
        /**
         * Static, so the record outlives each listener and adapter; a page rebuilt for a cover
         * that already faded in shows it without animating again.
         */
        static final List<String> loadedImageUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean animationFlag = !loadedImageUris.contains(imageUri);

                if (animationFlag) {
                    // A 500 ms fade, after which the URI is recorded so later loads of it skip the
                    // animation.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    loadedImageUris.add(imageUri);
                }
            }
        }
    }

    /**
     * Implemented by the host to show or hide its empty-state view; it receives View.GONE or
     * View.VISIBLE.
     */
    public interface EmptyStateListener {
        void setEmptyVisibility(int visibility);
    }
}
