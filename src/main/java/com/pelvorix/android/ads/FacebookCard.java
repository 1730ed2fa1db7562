/*
 * Builds and manages the view for one native ad from its d data. The constructor caches the icon
 * and cover URLs and builds the view at once. createView fills in the title, description, button
 * label and images, then collects the clickable views. addToManager passes that view and list to
 * the data's a method. refreshContentView reloads both images into the existing view, first
 * swapping recycled bitmaps for defaults.
 */
package com.pelvorix.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.ad.base.k;
import com.duapps.ad.entity.a.d;
import com.pelvorix.android.R;

import java.util.ArrayList;
import java.util.List;

public class FacebookCard {
    private String coverUrl;
    private String iconUrl;
    private View contentView;
    private long createTime;
    private d nativeAdData;

    /**
     * The adds all come at the end of createView, so an exception during inflation or lookup
     * leaves this list empty. Otherwise it holds icon, title, summary, button and image container,
     * in that order.
     */
    List<View> clickableViews = new ArrayList<View>();



    /**
     * nativeAdData must be non-null. Calling getView here creates contentView, so later getView
     * calls return that same view.
     */
    public FacebookCard(d nativeAdData, Context context) {
        this.nativeAdData = nativeAdData;
        iconUrl = this.nativeAdData.d();
        coverUrl = this.nativeAdData.c();


        getView(context);
    }

    /**
     * Falls back to the default only when the current drawable is a BitmapDrawable whose bitmap is
     * null or recycled, so a dead bitmap is not drawn while the new load is pending. Errors in
     * this check are swallowed, and the load runs in every case.
     */
    private void setImageSafely(ImageView imageView, String url, int defaultResId) {
        try {
            Drawable d = imageView.getDrawable();
            if (d != null) {
                if (d instanceof BitmapDrawable) {
                    BitmapDrawable bd = (BitmapDrawable) d;
                    Bitmap b = bd.getBitmap();
                    if (b == null || b.isRecycled()) {
                        imageView.setImageResource(defaultResId);
                    }
                }
            }
        } catch (Exception e) {
        }

        loadIntoView(imageView, url, defaultResId);


    }

    /**
     * Returns null if inflation fails. A later failure returns a partly filled view. The summary
     * is hidden when e() is empty, and the button falls back to action_open when f() is empty.
     * Without a cover URL, the image's parent container is hidden so the layout collapses.
     */
    private View createView(Context context) {
        View view = null;
        try {
            view = LayoutInflater.from(context).inflate(R.layout.facebook_layout, null, false);


            ImageView icon = view.findViewById(R.id.item_icon);
            loadIntoView(icon, iconUrl, R.drawable.card_icon_default);

            TextView title = view.findViewById(R.id.item_name);
            title.setText(nativeAdData.h());

            TextView summary = view.findViewById(R.id.item_short_desc);
            if (nativeAdData.e() != null && !TextUtils.isEmpty(nativeAdData.e())) {
                summary.setText(nativeAdData.e());
            } else {
                summary.setVisibility(View.GONE);
            }

            ImageView imageView = view.findViewById(R.id.largeImageView);
            Button btn = view.findViewById(R.id.btn);
            String buttonCta = nativeAdData.f();
            if (!TextUtils.isEmpty(buttonCta)) {
                btn.setText(buttonCta);
            } else {
                btn.setText(context.getString(R.string.action_open));
            }

            View imageLayout = (View) imageView.getParent();
            if (coverUrl != null && coverUrl.length() > 0) {
                imageLayout.setVisibility(View.VISIBLE);
                loadIntoView(imageView, coverUrl, R.drawable.facebook_default);

            } else {
                imageLayout.setVisibility(View.GONE);
            }

            clickableViews.add(icon);
            clickableViews.add(title);
            clickableViews.add(summary);
            clickableViews.add(btn);
            clickableViews.add(imageLayout);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * With a URL, the view keeps its current image until the asynchronous load delivers a bitmap.
     */
    private void loadIntoView(ImageView imageView, String url, int defaultResId) {
        // An ad without this image keeps the default in its place.
        if (url == null) {
            imageView.setImageResource(defaultResId);
            return;
        }
        ImageLoader.loadImage(imageView, url);
    }


    /**
     * Creates the view only on the first call, and records createTime then. On later calls the
     * context is ignored.
     */
    public View getView(Context context) {
        if (contentView == null) {
            contentView = createView(context);
            createTime = System.currentTimeMillis();
        }
        return contentView;
    }

    /**
     * Requires a view built by getView; if inflation failed, contentView is null.
     */
    public void addToManager() {
        nativeAdData.a(contentView, clickableViews);
    }

    public void setTouchListener(View.OnTouchListener listener) {
        contentView.setOnTouchListener(listener);
    }

    /**
     * Returns null when no view was built; otherwise reloads the icon and cover into the same
     * ImageViews.
     */
    public View refreshContentView() {
        if (contentView != null) {

            k.c("DUADContent", "getContentView not null");


            ImageView icon = contentView.findViewById(R.id.item_icon);

            ImageView imageView = contentView.findViewById(R.id.largeImageView);

            setImageSafely(icon, iconUrl, R.drawable.card_icon_default);
            setImageSafely(imageView, coverUrl, R.drawable.facebook_default);
        } else {
            k.c("DUADContent", "getContentView is null");
        }
        return contentView;
    }

}
