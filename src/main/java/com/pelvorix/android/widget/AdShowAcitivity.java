/*
 * Runs when the memory widget is tapped. It frees memory through TaskManager according to the
 * configured kill mode and, in pick mode 0, draws a copy of the widget over its home-screen
 * position. It then animates that copy away and shows a result card with the freed amount and, in
 * compact style, a Facebook native ad card. onCreate reads the modes and starts the kill, and the
 * first window focus places the widget copy. The kill callback goes through scheduleKill to the
 * exit animation and showToast, whose flip or enter animation ends by clearing ignoreTouches so a
 * touch can dismiss. View work and delayed dismissals go through the shared handler.
 */
package com.pelvorix.android.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duapps.ad.base.k;
import com.pelvorix.android.R;
import com.pelvorix.android.TaskManager;
import com.pelvorix.android.IgnoreListEditor;
import com.pelvorix.android.SdkVersion;
import com.pelvorix.android.ads.FacebookAdManager;
import com.pelvorix.android.ads.FacebookCard;
import com.pelvorix.android.animation.ShowKillResultActivity;
import com.pelvorix.android.util.AnimationFactory;
import com.pelvorix.android.util.DeviceUtil;
import com.pelvorix.android.tools.Analytics;
import com.pelvorix.android.tools.AdSettings;

import java.text.MessageFormat;

public class AdShowAcitivity extends Activity {
    /**
     * Holds the most recently created instance. launch checks it so that a tap while one is
     * showing starts no second copy.
     */
    public static AdShowAcitivity instance = null;
    /**
     * Created during construction on the main thread, so everything posted here runs on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private ImageView closeButton;
    private ViewGroup containerView;
    private RelativeLayout toastContainer;
    private RelativeLayout rootLayout;
    private View adContentView;
    private LinearLayout titleLayout;
    private int screenWidth;
    private int screenHeight;
    private Rotate3dAnimation flipAnimation;
    private Animation enterAnimation;
    /**
     * Ad card from FacebookAdManager, fetched only in compact style. It stays null otherwise, and
     * the card is then built without an ad.
     */
    private FacebookCard adView;
    private float centerX;
    private float centerY;
    /**
     * Window y position of rootLayout, taken on first focus. A nonzero value means the layout sits
     * below the status bar.
     */
    private int statusBarOffset;
    /**
     * Screen bounds of the tapped widget, taken from the intent's source bounds.
     */
    private int anchorLeft;
    private int anchorTop;
    private int anchorWidth;
    private int anchorHeight;
    private View widgetView;
    /**
     * Amount freed by the last kill as reported by TaskManager. updateMemText shows it.
     */
    private int freedMb;
    /**
     * While true, touches on rootLayout are swallowed without dismissing. It is set in onCreate
     * and cleared when the last card animation ends.
     */
    private boolean ignoreTouches = false;
    /**
     * Makes onWindowFocusChanged place the widget copy only on the first focus.
     */
    private boolean needsLayout;
    /**
     * Read from IgnoreListEditor in onCreate. A value of 0 means the widget copy is shown and
     * animated away before the card; any other value shows the card directly.
     */
    private int pickMode = 0;
    /**
     * True when the widget style setting is nonzero, which is the default. It selects the top exit
     * animation, a top-placed card, the ad card and the TaskManager target on title press.
     */
    private boolean compactStyle = false;

    /**
     * Asks before killing. OK runs the kill with argument 2 and hands the result to scheduleKill;
     * Cancel just closes the activity.
     */
    private void showKillConfirmDialog(final Context context) {
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.note_title).setMessage(R.string.kill_all_confirm).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TaskManager.killApps(context, 2,
                                new TaskManager.KillCallback() {
                                    @Override
                                    public void onComplete(int mb) {
                                        AdShowAcitivity.this.scheduleKill(mb);
                                    }

                                    @Override
                                    public void onProgress(int mb) {
                                    }
                                });
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AdShowAcitivity.this.finish();
            }
        }).show();
    }

    @SuppressLint("NewApi")
    public static void launch(Context context, Intent intent) {
        if (instance == null || instance.isFinishing()) {
            Intent showIntent = new Intent(context, AdShowAcitivity.class);
            Rect bounds = intent.getSourceBounds();
            showIntent.setSourceBounds(bounds);
            showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(showIntent);
        }
    }

    private void updateMemText(TextView memText) {
        if (isMemoryHigh(this.freedMb)) {
            String fmt = getString(R.string.text_free_mem);
            // The format's placeholder receives text such as "120MB". Below the isMemoryHigh
            // threshold a fixed good-state message is shown instead.
            memText.setText(MessageFormat.format(fmt, this.freedMb + "MB"));
        } else {
            memText.setText(getString(R.string.text_good_state));
        }
    }

    private boolean isCompactMode() {
        // A missing setting reads as 1, so compact is the default; only an explicit 0 selects the
        // full style.
        return AdSettings.getInt(AdSettings.KEY_WIDGET_STYLE, 1) != 0;
    }

    @SuppressLint("NewApi")
    private void computeAnchorBounds() {
        Intent intent = getIntent();
        // These are the bounds passed on by launch, in screen coordinates.
        Rect bounds = intent.getSourceBounds();
        if (bounds != null) {
            this.anchorLeft = bounds.left;
            this.anchorTop = bounds.top;
            this.anchorWidth = bounds.width();
            this.anchorHeight = bounds.height();
        } else {
            finish();
        }
        addWidgetView();
    }

    private boolean isMemoryHigh(int mem) {
        if (mem <= 0) {
            return false;
        }
        // mem is taken as a rounded percentage of TaskManager.getTotalMemory(). For example, with
        // a total of 2000, a mem of 50 gives 2.5, which rounds to 3 and counts as high; a mem of
        // 40 gives 2 and does not.
        int percent = (int) Math.round(mem * 1.0D / TaskManager.getTotalMemory() * 100D);
        return percent > 2;
    }

    private void addWidgetView() {
        widgetView = View.inflate(getApplicationContext(), R.layout.appwidget_provider_tm, null);
        ImageView widgetBg = widgetView.findViewById(R.id.widget_bg_tm);
        ImageView dot = widgetView.findViewById(R.id.iv_scan);
        TextView tv = widgetView.findViewById(R.id.tv_scale);

        // The copy shows the current memory percentage, with a red background above 70 and blue
        // otherwise; for example, 71 is red and 70 is blue.
        int percent = TaskManager.getMemoryPercent(this);
        tv.setText(percent + "");

        if (percent > 70) {
            widgetBg.setImageResource(R.drawable.red_bg);
        } else {
            widgetBg.setImageResource(R.drawable.blue_bg);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(anchorWidth, anchorHeight);
        int statusBarHeight = DeviceUtil.getStatusBarHeight();
        // Source bounds are in screen coordinates but margins are relative to rootLayout. When
        // rootLayout starts below the status bar, the bar's height is subtracted; for example, a
        // top of 300 with a 24 px bar gives a margin of 276.
        if (statusBarOffset != 0) {
            layoutParams.topMargin = anchorTop - statusBarHeight;
        } else {
            layoutParams.topMargin = anchorTop;
        }
        layoutParams.leftMargin = anchorLeft;
        rootLayout.addView(widgetView, layoutParams);
        // The scan indicator runs a 500 ms animation from AnimationFactory.
        Animation circleAnim = AnimationFactory.createScanAnimation(500L);
        dot.startAnimation(circleAnim);
    }

    private void scheduleKill(final int mb) {
        // Posting keeps the view work on the handler's UI thread, whatever thread calls back.
        // pickMode 0 animates the widget copy away first; other modes have no copy and show the
        // card at once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pickMode == 0) {
                    startExitAnimation(mb);
                } else {
                    freedMb = mb;
                    showToast();
                }
            }
        });
        // This call runs immediately on the calling thread, not in the posted task, and includes
        // refreshWidget's 100 ms sleep.
        refreshWidget();
    }

    private void showToast() {
        // Only one card is kept: a card from an earlier call is removed before a new one is
        // inflated.
        if (toastContainer != null) {
            rootLayout.removeView(toastContainer);
        }
        toastContainer = (RelativeLayout) View.inflate(this, R.layout.toastlayout, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Full style pins the card to the bottom, lifted by a fifth of the screen height (384 px
        // on a 1920 px screen). Compact style leaves it at the top.
        if (!compactStyle) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = screenHeight / 5;
        }
        // Must run before the flip below, because it creates titleLayout and sets the centerX and
        // centerY values used there.
        layoutToast();
        rootLayout.addView(toastContainer, params);
        // Posted so the flip starts after the card has been added to the layout. FlipEndListener
        // continues the sequence when the flip ends.
        handler.post(new Runnable() {

            @Override
            public void run() {
                flipAnimation = new Rotate3dAnimation(-90, 0,
                        centerX, centerY, 0.f, true);
                flipAnimation.setDuration(800);
                OvershootInterpolator interpolator = new OvershootInterpolator(2.f);
                flipAnimation.setInterpolator(interpolator);
                flipAnimation.setAnimationListener(new FlipEndListener());
                titleLayout.startAnimation(flipAnimation);
            }
        });

    }

    private int calcRightMargin() {
        boolean isLarge = DeviceUtil.isLargeScreen(this);
        boolean isPortrait = DeviceUtil.isPortrait(this);
        int margin;
        // Small screens and any portrait screen get a 6 dp margin. A large screen in landscape
        // gets a quarter of the width, such as 320 px on a 1280 px display.
        if (!isLarge || isPortrait) {
            margin = DeviceUtil.dpToPx(this, 6);
        } else {
            margin = screenWidth / 4;
        }
        return margin;

    }

    private void layoutToast() {
        // Each showing refreshes the ad content, advances the ad show index and hands the card
        // back to the manager.
        if (adView != null) {
            adContentView = adView.refreshContentView();
            FacebookAdManager.getInstance().incrementShowIndex(getApplicationContext());
            FacebookAdManager.getInstance().addCard(adView, true);
        }
        int rightMargin = calcRightMargin();
        closeButton = toastContainer.findViewById(R.id.iv_close_widget);
        // Measuring with unspecified specs gives measured sizes before layout. The close button's
        // height later becomes the container's top margin, so the card sits below the button.
        closeButton.measure(0, 0);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        lp.rightMargin = rightMargin;
        closeButton.setLayoutParams(lp);

        containerView = (ViewGroup) View.inflate(this, R.layout.contain, null);
        titleLayout = containerView.findViewById(R.id.ll_title);
        // The title's measured size gives the flip center and the ad view's top offset.
        titleLayout.measure(0, 0);
        centerX = (titleLayout.getMeasuredWidth() / 2f);
        centerY = (titleLayout.getMeasuredHeight() / 2f);
        lp = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
        lp.leftMargin = rightMargin;
        lp.rightMargin = rightMargin;
        titleLayout.setLayoutParams(lp);

        updateMemText(containerView.findViewById(R.id.tv_free_mem));

        if (adContentView != null) {
            // A view can have only one parent, and adding one that still has a parent throws, so
            // the ad view's previous parent is emptied first.
            if (adContentView.getParent() != null) {
                ((ViewGroup) adContentView.getParent()).removeAllViews();
            }
            setTouchDismiss();
            // Kept invisible until the flip ends. Index 0 draws it under the title, and the top
            // margin places it just below the title.
            adContentView.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rparams.topMargin = titleLayout.getMeasuredHeight();
            rparams.leftMargin = rightMargin;
            rparams.rightMargin = rightMargin;

            containerView.addView(adContentView, 0, rparams);
        }
        titleLayout.setOnClickListener(titleClickListener);
        RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cparams.topMargin = closeButton.getMeasuredHeight();
        toastContainer.addView(containerView, cparams);
    }

    private void setTouchDismiss() {
        // Any touch on the ad schedules dismissal one second later. Returning false lets the ad
        // handle the touch itself.
        adView.setTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismiss();
                                        }
                                    }
                        , 1000);
                return false;
            }
        });
    }

    /**
     * Only the title uses this listener. On a title press, old SDK levels and compact style open
     * TaskManager; otherwise ShowKillResultActivity opens without its progress display. The
     * activity then closes.
     */
    private View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            k.c("DUAD", "ADShowAct Toast click :" + v.getId());
            switch (v.getId()) {
                case R.id.ll_title:
                    Analytics.getInstance(AdShowAcitivity.this, true, "Shadow").logEvent("Toast_Press", "Toast_Press");
                    final Intent intent;
                    if (SdkVersion.getSdkLevel() < Build.VERSION_CODES.ICE_CREAM_SANDWICH || compactStyle) {
                        intent = new Intent(AdShowAcitivity.this, TaskManager.class);
                    } else {
                        intent = new Intent(AdShowAcitivity.this, ShowKillResultActivity.class);
                        intent.putExtra("showProgress", false);
                    }
                    startActivity(intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Kill modes 0, 3 and 4 kill with arguments 2, 3 and 1 and report the result to scheduleKill.
     * Mode 1 starts the PICK_TASK_MANAGER action and closes, and mode 2 asks first. Any other
     * value starts nothing.
     */
    private void handleWidgetPress() {
        Analytics.getInstance(this, true, "Shadow").logEvent("Widget_Press", "Widget_Press");
        int killMode = IgnoreListEditor.getKillMode(this);
        if (killMode == 0) {
            TaskManager.killApps(this, 2, new TaskManager.KillCallback() {
                @Override
                public void onComplete(int mb) {
                    AdShowAcitivity.this.scheduleKill(mb);
                }

                @Override
                public void onProgress(int mb) {

                }

            });
        } else if (killMode == 1) {
            Intent intent = new Intent("android.intent.action.PICK_TASK_MANAGER").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else if (killMode == 2) {
            showKillConfirmDialog(this);
        } else if (killMode == 3) {
            TaskManager.killApps(this, 3, new TaskManager.KillCallback() {
                @Override
                public void onComplete(int mb) {
                    AdShowAcitivity.this.scheduleKill(mb);
                }

                @Override
                public void onProgress(int mb) {

                }

            });
        } else if (killMode == 4) {
            TaskManager.killApps(this, 1, new TaskManager.KillCallback() {
                @Override
                public void onComplete(int mb) {
                    AdShowAcitivity.this.scheduleKill(mb);
                }

                @Override
                public void onProgress(int mb) {

                }
            });
        }
    }

    private void refreshWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        try {
            // Blocks the calling thread for 100 ms before redrawing the widgets. An interruption
            // only cuts the wait short.
            Thread.sleep(100);
        } catch (InterruptedException e) {

        }
        TmWidgetProvider.updateWidgets(this, manager);
    }

    /**
     * Shared by the flip and the ad enter animation, which are told apart by comparing against the
     * flipAnimation and enterAnimation fields.
     */
    private class FlipEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation.equals(flipAnimation)) {
                // When there is an ad, it appears and slides in, and touches are allowed only
                // after that enter animation ends.
                if (adContentView != null) {
                    adContentView.setVisibility(View.VISIBLE);
                    adView.addToManager();
                    enterAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_enter);
                    enterAnimation.setAnimationListener(new FlipEndListener());
                    adContentView.startAnimation(enterAnimation);
                } else {
                    // With ignoreTouches false, the next touch on rootLayout dismisses.
                    ignoreTouches = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    }, 1500);
                }
            } else if (animation.equals(enterAnimation)) {
                ignoreTouches = false;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

    }

    private void dismiss() {
        // Hiding the root takes the overlay off screen before finish completes. Clearing the
        // callback undoes the one set in onCreate.
        if (rootLayout != null) {
            rootLayout.setVisibility(View.GONE);
        }
        FacebookAdManager.getInstance().setCallback(null);
        finish();
    }

    private class ExitAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The exit animation has just shrunk the widget copy away, so the root is cleared
            // before the card is added.
            rootLayout.removeAllViews();
            showToast();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    public void startExitAnimation(int freedMb) {
        this.freedMb = freedMb;
        Animation translate;
        if (compactStyle) {
            translate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_tran_top);
        } else {
            translate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_tran);
        }
        // Shrinks the widget copy to nothing around its center over 500 ms while the resource
        // translation moves it, using the top variant in compact style. AnimationSet(false) lets
        // each animation keep its own interpolator, and fillAfter holds the end state until the
        // views are removed.
        final ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(500);
        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(true);
        set.addAnimation(scale);
        set.addAnimation(translate);
        set.setAnimationListener(new ExitAnimationListener());

        // The copy stays visible for one second first. If it was never placed, the activity just
        // closes.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (widgetView != null) {
                    widgetView.startAnimation(set);
                } else {
                    dismiss();
                }
            }
        }, 1000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen size, margins and the widget position are measured only once, so a configuration
        // change closes the activity instead of laying it out again.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the current orientation so the measured positions stay valid.
        if (DeviceUtil.isPortrait(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        overridePendingTransition(R.anim.noanim, R.anim.noanim);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;

        // The modes are read before handleWidgetPress starts the kill, because scheduleKill and
        // the card layout consult pickMode and compactStyle.
        pickMode = IgnoreListEditor.getPickMode(this);
        compactStyle = isCompactMode();
        handleWidgetPress();

        // Touches are ignored until the card animations finish. Setting instance stops launch from
        // starting a second copy.
        ignoreTouches = true;
        instance = this;
        needsLayout = true;

        setContentView(R.layout.ad_activity);
        rootLayout = findViewById(R.id.ad_root);
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch is consumed. Touches only dismiss once an animation stage has
                // cleared ignoreTouches.
                if (!ignoreTouches) {
                    dismiss();
                }
                return true;
            }
        });
        // Only compact style uses an ad card, and the manager's callback closes this activity.
        if (compactStyle) {
            adView = FacebookAdManager.getInstance().getFacebookCard();
            if (adView != null) {
                FacebookAdManager.getInstance().setCallback(new Runnable() {

                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            } else {
                k.c("DUAD", "ADSHowActivity oncreate face :" + adView);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests the next native ad when the manager says ads should be shown.
        if (FacebookAdManager.getInstance().shouldShowFacebook(this)) {
            FacebookAdManager.getInstance().loadNativeAd(1);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Placing the widget copy needs the laid-out window to know where rootLayout sits, so it
        // waits for the first focus and happens only in pickMode 0.
        if (pickMode == 0 && needsLayout) {
            int[] location = new int[2];
            rootLayout.getLocationInWindow(location);
            statusBarOffset = location[1];
            computeAnchorBounds();
            needsLayout = false;
        }
    }

}
