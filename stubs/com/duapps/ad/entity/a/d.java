// Stand-in for the shrunk ad SDK's native ad data: a plain holder of the ad's texts and image urls.
package com.duapps.ad.entity.a;

import android.view.View;

import java.util.List;

public class d {

    private final String title;
    private final String description;
    private final String callToAction;
    private final String iconUrl;
    private final String coverUrl;

    /** Clicks on the registered views. */
    public int clicks;

    public d(String title, String description, String callToAction, String iconUrl, String coverUrl) {
        this.title = title;
        this.description = description;
        this.callToAction = callToAction;
        this.iconUrl = iconUrl;
        this.coverUrl = coverUrl;
    }

    public String c() {
        return coverUrl;
    }

    public String d() {
        return iconUrl;
    }

    public String e() {
        return description;
    }

    public String f() {
        return callToAction;
    }

    public String h() {
        return title;
    }

    /** Registers the views for clicks; each click is counted in clicks. */
    public void a(View view, List<View> clickableViews) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks++;
            }
        };
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(listener);
        }
    }
}
