/*
 * Shows the results of a process scan as an animated sequence. While the scan runs, a row is added
 * for each process, then the rows slide in, are popped, a summary card flips in with available
 * memory, the header collapses, and recommendation cards slide up. A background thread polls the
 * shared KillProcessData and posts message 1001 (one process) and 1002 (scan finished) to a
 * main-looper handler, which adds rows and starts the enter transition. Each step starts the next
 * from an animator listener, in this order: startEnterTransition, startSummaryTransition,
 * showMemResult, animateCollapse, addRecommendedCards. When no progress is to be shown, onPreDraw
 * skips the scan and goes straight to showMemResult, and defaultShowProgress returns true only
 * after the static deadline set by the last scan has passed and available memory has moved by more
 * than two percent.
 */
package com.pelvorix.android.animation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.duapps.ad.base.k;
import com.pelvorix.android.R;
import com.pelvorix.android.SdkVersion;
import com.pelvorix.android.TaskManager;
import com.pelvorix.android.ads.FacebookAdManager;
import com.pelvorix.android.ads.FacebookCard;
import com.pelvorix.android.animation.KillProcessData.ProcessInfo;
import com.pelvorix.android.animation.effect.CollapseListener;
import com.pelvorix.android.animation.effect.ExpandListener;
import com.pelvorix.android.tools.Analytics;
import com.pelvorix.android.tools.AppLockLauncher;
import com.pelvorix.android.util.ExplorerLauncher;
import com.pelvorix.android.util.TaskScheduler;
import com.pelvorix.android.util.ToastUtil;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class ShowKillResultActivity extends ItemAnimationActivity<ProcessInfo> {
    private static final String LOG_TAG = ShowKillResultActivity.class.getSimpleName();
    /**
     * Static, so one deadline is shared by every instance of this activity; it stays null until
     * onCreate starts a scan, and isDeadlineExpired treats null as passed.
     */
    public static Delayed killDeadline;
    public static Random random = new Random();
    /**
     * A zero-length array used only as a monitor; it guards each ProcessInfo.killed flag between
     * the scan thread, which reads it, and the handler, which sets it.
     */
    private final byte lock[] = new byte[0];
    /**
     * Set at most once per instance, by whichever handler message first starts the transition, so
     * startEnterTransition never runs twice; it is only touched on the main thread.
     */
    private boolean transitionStarted = false;
    private KillProcessData processData = KillProcessData.getInstance();
    /**
     * Stays null unless shouldShowProgress was true in onCreate; onPreDraw starts it only on that
     * same condition.
     */
    private Thread scanThread = null;

    /**
     * Bound to the main looper so the scan thread's messages run on the UI thread, where views may
     * be changed.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // One process reported by the scan thread.
                case 1001:
                    ProcessInfo processInfo = (ProcessInfo) msg.obj;

                    // The scan thread re-sends unkilled processes on every poll, so the same
                    // ProcessInfo can be queued several times before this runs; checking and
                    // setting killed under the lock lets only the first message add a row.
                    synchronized (lock) {
                        if (!processInfo.killed) {
                            processInfo.killed = true;
                            Log.w(LOG_TAG, "handle create view message");
                            itemContainer.addView(createProcessView(processInfo), itemLayoutParams);
                            updateContainerHeight();
                        }
                    }

                    // start the enter transition once more than two items are shown
                    if (!transitionStarted && itemContainer.getChildCount() > 2) {
                        transitionStarted = true;
                        startEnterTransition();
                    }
                    break;

                // Sent once by the scan thread, after processData reports finished.
                case 1002:
                    if (currentIndex > 0) {
                        int unitDuration = getUnitDuration(itemContainer.getChildCount());
                        AdDisplayManager.getInstance().showAd(ShowKillResultActivity.this, unitDuration, processData.getMode(), true).setCallback(null);
                    }
                    setSkipAnimation(true);
                    Log.e(LOG_TAG, "MsgEndScan()");
                    // Fewer than three rows never started the transition: go on with what is shown.
                    if (!transitionStarted) {
                        transitionStarted = true;
                        // With, say, two rows the transition runs with what is there; with no rows
                        // there is nothing to slide, so the summary comes straight away.
                        if (itemContainer.getChildCount() > 0) {
                            startEnterTransition();
                        } else {
                            hideShadows();
                            showMemResult();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Builds, but does not start, one clockwise turn every 2500 ms repeated without end;
     * animateIntro stores it in pendingAnimation and starts it.
     */
    private Animator createRotateAnimator(Interpolator interpolator, View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", new float[] {0, 360});
        animator.setDuration(2500);
        animator.setInterpolator(interpolator);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        return animator;
    }

    /**
     * Puts the dial into its starting state before the first draw: the layered images hidden,
     * img_bottom fully transparent so animateIntro can fade it in, and the circle showing
     * progressDrawable at progress 1.
     */
    private void resetViews() {
        findViewById(R.id.img_back).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_front).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_top).setVisibility(View.INVISIBLE);
        ViewHelper.setAlpha(findViewById(R.id.img_bottom), 0.0F);

        ImageView circle = findViewById(R.id.img_circle);
        progressDrawable.setProgress(1);
        circle.setImageDrawable(progressDrawable);
    }

    /**
     * Reads the parent's height, so it only works once views are measured; onPreDraw is where it
     * is called.
     */
    private void animateIntro() {
        final View part1 = findViewById(R.id.part1);
        final View parent = (View) part1.getParent();
        ViewGroup.LayoutParams layoutParams = part1.getLayoutParams();
        // Golden-ratio split of the parent height, e.g. a parent 1000 px tall gives part1 618 px.
        layoutParams.height = (int) (0.618 * parent.getHeight());
        part1.setLayoutParams(layoutParams);

        final View imgBottom = findViewById(R.id.img_bottom);
        final View imgCircle = findViewById(R.id.img_circle);

        // Spins the bottom image from 360 to 0, against the front image's later 0 to 360 turn, and
        // keeps going until stopped.
        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(imgBottom, "rotation", new float[] {360, 0});
        rotateAnimator.setDuration(2500);
        final LinearInterpolator interpolator = new LinearInterpolator();
        rotateAnimator.setInterpolator(interpolator);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.start();

        // A 400 ms fade from 0 to 1 that also drives AnimationUtils2.applyProgress on the bottom
        // and circle images with the same fraction.
        ValueAnimator introAnimator = ValueAnimator.ofFloat(0, 1);
        introAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = animation.getAnimatedFraction();
                ViewHelper.setAlpha(imgBottom, value);
                AnimationUtils2.applyProgress(value, imgBottom);
                AnimationUtils2.applyProgress(value, imgCircle);
            }
        });
        // Only once the intro ends do the back and front images appear and the front begin its
        // endless spin.
        introAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.img_back).setVisibility(View.VISIBLE);
                View front = findViewById(R.id.img_front);
                front.setVisibility(View.VISIBLE);
                pendingAnimation = createRotateAnimator(interpolator, front);
                pendingAnimation.start();
            }
        });
        introAnimator.setDuration(400).start();
    }

    /**
     * The spacer goes in at index 0, so process items move to indices 1 and up; the loop below
     * starts at 1 for that reason. It resizes the first three items, or as many as there are when
     * the scan ended with fewer.
     */
    private void startEnterTransition() {
        Log.i(LOG_TAG, "transition2(enter)");
        // Inserting the spacer changes the container's content, so its height is recomputed right
        // after.
        itemContainer.addView(getSpacerView(), 0);
        updateContainerHeight();

        View top = findViewById(R.id.img_top);
        top.setVisibility(View.VISIBLE);

        TextView memText = findViewById(R.id.mem_text);
        memText.setText("0");

        final View part2 = findViewById(R.id.part2);
        final Rect rect = new Rect();

        // Needs part2 laid out; its visible rect supplies both the vertical slide distance and the
        // width the rows start offset by.
        part2.getLocalVisibleRect(rect);
        final int count = itemContainer.getChildCount();
        // count includes the spacer, so two rows give count 3 and two animators, while six rows
        // give count 7 and still three.
        int numToResize = count > 3 ? 3 : count - 1;
        // The same offset is used for all these children, e.g. part2 visible height 800 minus
        // slotHeight 120 gives 680.
        final float slideOffset = rect.height() - slotHeight;
        final float viewWidth = rect.width();
        ValueAnimator[] animators = new ValueAnimator[numToResize];

        for (int i = 1; i <= numToResize; i++) {
            final View child = itemContainer.getChildAt(i);
            // Each runs from 1 to 0 over 500 ms: alpha rises from 0 to 1 while the row slides in
            // from viewWidth to the right and slideOffset below, e.g. at value 0.5 with width 720
            // it sits 360 px right at alpha 0.5.
            animators[i - 1] = ValueAnimator.ofFloat(1, 0);
            animators[i - 1].setDuration(500);
            animators[i - 1].addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float value = (Float) animation.getAnimatedValue();
                    ViewHelper.setAlpha(child, 1 - value);
                    ViewHelper.setTranslationX(child, viewWidth * value);
                    ViewHelper.setTranslationY(child, slideOffset * value);
                }
            });
        }
        // The listener passed here chains on to startSummaryTransition when it ends.
        AnimationUtils2.runAnimations(100, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.w(LOG_TAG, "before action transition3(time:" + System.currentTimeMillis() + ")" + itemContainer.getHeight());
                startSummaryTransition();
            }
        }, animators);

        progressDrawable.setProgress(0);
        AdDisplayManager.getInstance().showAd(this, 5000, 100, false).setCallback(null);
    }

    private void startSummaryTransition() {
        // An ad is requested here only if the scan has already finished; otherwise the 1002
        // handler makes its own request when currentIndex is above zero.
        if (processData.isFinished()) {
            AdDisplayManager.getInstance().showAd(ShowKillResultActivity.this, 2000, processData.getMode(), true).setCallback(null);
        }

        // Records the spacer's current height in the container tag before popItem runs on index 1,
        // the first process row after the spacer.
        itemContainer.setTag(spacerView.getHeight());
        // Its start requests an ad timed from the current child count, and its end hides the
        // shadows and flips in the memory summary.
        Animator animator = popItem(1, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideShadows();
                showMemResult();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                int unitDuration = getUnitDuration(itemContainer.getChildCount());
                AdDisplayManager.getInstance().showAd(ShowKillResultActivity.this, unitDuration, processData.getMode(), true).setCallback(null);
            }
        });

        // popItem may return null. Nothing is started then, so hideShadows and showMemResult are
        // not reached from this call.
        if (null != animator) {
            animator.start();
        }
    }

    private void hideShadows() {
        // Uses alpha 0 rather than visibility, so both views keep their layout space and nothing
        // around them shifts.
        final View bk1 = findViewById(R.id.bk1);
        final View mailboxShadow = findViewById(R.id.mailbox_shadow);
        ViewHelper.setAlpha(bk1, 0f);
        ViewHelper.setAlpha(mailboxShadow, 0f);
    }

    private void animateCollapse() {
        final View part1 = findViewById(R.id.part1);
        final View part2 = findViewById(R.id.part2);
        // Negative shift that moves part1 fully off the top plus the p26 drawable's height, e.g.
        // part1 618 px and a 40 px drawable give -658.
        final float offset = -(part1.getHeight() + resources.getDrawable(R.drawable.p26).getIntrinsicHeight());
        ViewGroup.LayoutParams layoutParams = part2.getLayoutParams();
        // part2 grows by the same amount it will move up, so after the shift its bottom edge stays
        // where it was.
        layoutParams.height = part1.getHeight() + part2.getHeight()
                + resources.getDrawable(R.drawable.p26).getIntrinsicHeight();
        part2.setLayoutParams(layoutParams);

        // One 0 to 1 driver with two update listeners; this first one fades part1 out and slides
        // both parts up together.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                ViewHelper.setAlpha(part1, 1 - value);
                ViewHelper.setTranslationY(part1, offset * value);
                ViewHelper.setTranslationY(part2, offset * value);
            }
        });

        final View imgBottom = findViewById(R.id.img_bottom);
        final View imgTop = findViewById(R.id.img_top);
        final View imgCircle = findViewById(R.id.img_circle);
        // Captures img_top's current alpha as the starting progress value for the three images.
        final float topOffset = ViewHelper.getAlpha(imgTop);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // Falls from that starting alpha to 0, e.g. a starting alpha of 1 gives 0.75 at
                // value 0.25.
                float position = (1 - value) * topOffset;
                // The frame at value 0 is skipped, so the images are left as they are until the
                // animation has actually moved.
                if (0 < value) {
                    AnimationUtils2.applyProgress(position, imgBottom);
                    AnimationUtils2.applyProgress(position, imgTop);
                    AnimationUtils2.applyProgress(position, imgCircle);
                }
            }
        });

        // The recommendation cards come only once the collapse has finished.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                addRecommendedCards();
            }
        });

        animator.addListener(new CollapseListener());
        animator.setDuration(1200).start();
    }

    private void addRecommendedCards() {
        // Positions 1 to count go to createItemView; a null, as position 1 gives without an ad
        // card, is skipped so no animator is built for it.
        int count = getRecommendedCount();
        LinkedList<View> viewToSlip = new LinkedList<View>();
        // updateContainerHeight fixed the height while the rows were shown: wrap the cards again.
        itemContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        for (int i = 0; i < count; i++) {
            View child = createItemView(i + 1);
            if (child != null) {
                itemContainer.addView(child, itemLayoutParams);
                // Kept invisible until its animator runs, so cards waiting their turn do not show
                // in place.
                ViewHelper.setAlpha(child, 0.0F);
                viewToSlip.add(child);
            }
        }

        // Child 0 is the summary card left by showMemResult, so cards start below it near the
        // screen bottom, e.g. a 1920 px screen minus 20 px padding and a 300 px card gives 1600.
        final float slideOffset = resources.getDisplayMetrics().heightPixels
                - (itemContainer.getPaddingTop() + itemContainer.getChildAt(0).getHeight());
        final float viewWidth = itemContainer.getWidth();
        ValueAnimator[] animators = new ValueAnimator[viewToSlip.size()];

        // Same 1 to 0 fade-and-slide as the rows in startEnterTransition, 500 ms each; no end
        // listener, since nothing follows.
        for (int i = 0; i < animators.length; i++) {
            final View child = viewToSlip.get(i);
            animators[i] = ValueAnimator.ofFloat(1, 0);
            animators[i].setDuration(500);
            animators[i].addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float value = (Float) animation.getAnimatedValue();
                    ViewHelper.setAlpha(child, 1 - value);
                    ViewHelper.setTranslationX(child, viewWidth * value);
                    ViewHelper.setTranslationY(child, slideOffset * value);
                }
            });
        }
        AnimationUtils2.runAnimations(100, null, animators);
    }

    private int getRecommendedCount() {
        return 5;
    }

    private boolean isDeadlineExpired() {
        // A missing deadline, or one whose remaining delay in seconds is negative, counts as
        // passed.
        return null == killDeadline || 0 > killDeadline.getDelay(TimeUnit.SECONDS);
    }

    @Override
    protected View createItemView(int pos) {
        View view = null;
        Analytics analytics = Analytics.getTracker(this, true, "TaskManager");
        k.c("DUAD", "ShowKillResultAct pos = " + pos);
        // Position 1 is the ad card, taken from the ad manager's singleton only when it has one
        // ready; otherwise view stays null and the caller skips it.
        if (1 == pos) {
            FacebookCard facebookCard = FacebookAdManager.getInstance().getFacebookCard();
            if (facebookCard != null) {
                facebookCard.addToManager();
                view = facebookCard.refreshContentView();
                FacebookAdManager.getInstance().addCard(facebookCard, true);
                FacebookAdManager.getInstance().incrementShowIndex(getApplicationContext());
            }
        } else {
            int iconId = 0;
            String title = "";
            String content = "";
            String buttonText = "";
            View.OnClickListener listener = null;

            // Positions 2 to 5 share the app_recommended layout and differ only in icon, texts and
            // click action.
            if (2 == pos) {
                iconId = R.drawable.icon_cachejunk;
                title = getString(R.string.cache_label);
                content = getString(R.string.result_card_cache);
                buttonText = getString(R.string.result_btn_try);
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click logs only when a tracker was obtained in createItemView.
                        if (analytics != null) {
                            analytics.logEvent("Click_Cache", "Click_Cache");
                        }
                        Intent intent = new Intent(ShowKillResultActivity.this, TaskManager.class);
                        // Opens TaskManager on page 2 with extras telling it to return to this
                        // result screen, identified by CLASS_HASH.
                        intent.putExtra("default_page", 2);
                        intent.putExtra("backToResult", true);
                        intent.putExtra("backToView", CLASS_HASH);
                        startActivity(intent);
                        // The transition override runs right after startActivity, which it must
                        // follow to apply, and only on Honeycomb or later.
                        if (Build.VERSION_CODES.HONEYCOMB <= SdkVersion.getSdkLevel()) {
                            overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                        }
                    }
                };
            } else if (3 == pos) {
                iconId = R.drawable.icon_applock;
                title = getString(R.string.result_card_lock_title);
                content = getString(R.string.result_card_lock);
                buttonText = getString(R.string.result_btn_protect);
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (analytics != null) {
                            analytics.logEvent("Click_Locker", "Click_Locker");
                        }
                        AppLockLauncher.launch(ShowKillResultActivity.this);
                        if (Build.VERSION_CODES.HONEYCOMB <= SdkVersion.getSdkLevel()) {
                            overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                        }
                    }
                };
            } else if (4 == pos) {
                iconId = R.drawable.icon_appmanager;
                title = getString(R.string.result_card_app_title);
                content = getString(R.string.result_card_app);
                buttonText = getString(R.string.result_btn_uninstall);
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (analytics != null) {
                            analytics.logEvent("Click_AppMgr", "Click_AppMgr");
                        }
                        Intent intent = new Intent();
                        // An explicit component in another package, handed to
                        // ExplorerLauncher.launch with true.
                        intent.setClassName("com.pelvorix.android.pop", "com.pelvorix.android.pop.view.FileExplorerActivity");
                        intent.putExtra("action", "show_app");

                        ExplorerLauncher.launch(ShowKillResultActivity.this, intent, true);

                        if (Build.VERSION_CODES.HONEYCOMB <= SdkVersion.getSdkLevel()) {
                            overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                        }
                    }
                };
            } else if (5 == pos) {
                iconId = R.drawable.icon_sdcard_analyst;
                title = getString(R.string.result_card_file_title);
                content = getString(R.string.result_card_file);
                buttonText = getString(R.string.result_btn_Analyze);
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (analytics != null) {
                            analytics.logEvent("Click_SDCARD", "Click_SDCARD");
                        }
                        try {
                            // ActivityNotFoundException is a subclass of Exception, so it has to
                            // be caught first to get its own handling:
                            // ExplorerLauncher.launchPackage with the not-found text; any other
                            // failure shows a short toast.
                            Intent intent = new Intent("com.pelvorix.android.SHOW_DISK_USAGE");
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            ExplorerLauncher.launchPackage(ShowKillResultActivity.this, "com.pelvorix.android.pop",
                                    getString(R.string.fex_not_find));
                        } catch (Exception e) {
                            ToastUtil.show(ShowKillResultActivity.this, getString(R.string.activity_start_fail), Toast.LENGTH_SHORT);
                        }
                        if (Build.VERSION_CODES.HONEYCOMB <= SdkVersion.getSdkLevel()) {
                            overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                        }
                    }
                };
            } else {
                // Any other position gets this icon with empty texts and no click listener.
                iconId = R.drawable.p18;
            }

            view = inflater.inflate(R.layout.app_recommended, null);
            ImageView iconView = view.findViewById(R.id.icon);
            iconView.setImageResource(iconId);
            TextView header = view.findViewById(R.id.title);
            header.setText(title);
            TextView msgView = view.findViewById(R.id.subtitle);
            msgView.setText(content);
            TextView tryBtn = view.findViewById(R.id.btn_try);
            tryBtn.setText(buttonText);
            // The same listener goes on the whole card and on its button, so tapping either does
            // the same thing.
            view.setOnClickListener(listener);
            view.findViewById(R.id.btn_try).setOnClickListener(listener);
        }

        return view;
    }

    /**
     * Builds one scan row from the app's icon and label as the PackageManager reports them.
     */
    protected View createProcessView(ProcessInfo processInfo) {
        PackageManager pm = getPackageManager();
        Drawable icon = pm.getApplicationIcon(processInfo.appInfo);
        CharSequence label = pm.getApplicationLabel(processInfo.appInfo);
        View view = inflater.inflate(R.layout.running_app_item, null);

        ImageView iconView = view.findViewById(R.id.app_icon);
        iconView.setImageDrawable(icon);
        TextView labelView = view.findViewById(R.id.app_label);
        labelView.setText(label);
        TextView memView = view.findViewById(R.id.mem_occupied);
        // Concatenation turns the pid into text; TextView.setText(int) would instead look the
        // number up as a string resource id.
        memView.setText(processInfo.pid + "");
        return view;
    }

    @Override
    protected boolean defaultShowProgress() {
        // Until the deadline set by the last scan has passed, no progress is shown.
        if (!isDeadlineExpired())
            return false;

        SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing availMem preference reads as 0, so the difference is then the whole current
        // value.
        int memDiff = Math.abs(prefer.getInt("availMem", 0) - TaskManager.getAvailMem(this));

        // e.g. stored 1500, current 1580 and total 4000 give 80 / 4000 = 0.02, which is not above
        // 0.02, so false; a difference of 81 gives true.
        return Math.abs((float) memDiff / (float) TaskManager.getTotalMem()) > 0.02f;
    }

    public void showMemResult() {
        String availFormat = resources.getString(R.string.text_avail_mem);
        String str = resources.getString(R.string.mem_result_state);

        // Without progress the text keeps mem_result_state and progress_txt is hidden.
        if (shouldShowProgress()) {
            int availMem = TaskManager.getAvailMem(this);
            // Above 1000 the value is shown as GB, the integer division truncating it to two
            // decimals: 2345 becomes 234, then 2.34, so "2.34GB"; exactly 1000 still reads
            // "1000MB".
            if (availMem > 1000)
                str = MessageFormat.format(availFormat, (float) (availMem / 10) / 100 + "GB");
            else
                str = MessageFormat.format(availFormat, availMem + "MB");
        } else {
            View txt = findViewById(R.id.progress_txt);
            txt.setVisibility(View.INVISIBLE);
        }

        final View result = inflater.inflate(R.layout.mem_result_view, null);
        TextView mem = result.findViewById(R.id.mem_result);
        mem.setText(str);
        result.setBackgroundResource(R.drawable.p20);

        ViewHelper.setAlpha(result, 1.0F);

        // Removes every row, the spacer and any card, so the summary becomes child 0, which
        // addRecommendedCards later measures.
        itemContainer.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The usual item margin plus the p26 drawable's height.
        layoutParams.topMargin = itemLayoutParams.topMargin + resources.getDrawable(R.drawable.p26).getIntrinsicHeight();
        itemContainer.addView(result, layoutParams);
        ViewHelper.setScrollY(itemContainer, 0);
        // Starts edge-on, turned 90 degrees about its top edge; the 1000 ms animator lays it flat
        // and its end starts animateCollapse.
        ViewHelper.setRotationX(result, 90.0F);
        ViewHelper.setPivotY(result, 0.0F);

        ObjectAnimator animator = ObjectAnimator.ofFloat(result, "rotationX", new float[] {90, 0});
        animator.addListener(new ExpandListener());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animateCollapse();
            }
        });
        animator.setDuration(1000).start();
    }

    @Override
    public void onBackPressed() {
        TaskManager mgr = TaskManager.getInstance();
        // Resets the TaskManager state only when an instance exists.
        if (null != mgr)
            mgr.setState(0);

        finish();
        // The transition override follows finish, which it must do to take effect.
        if (Build.VERSION_CODES.HONEYCOMB <= SdkVersion.getSdkLevel()) {
            overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate(" + System.currentTimeMillis() + ")");
        // The custom title must be requested before setContentView and set after it; Android
        // rejects requestWindowFeature once content has been set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_show_kill_result);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.animation_activity_title);
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Must be assigned before the handler or any transition adds rows.
        itemContainer = findViewById(R.id.items);

        if (FacebookAdManager.getInstance().shouldShowFacebook(this)) {
            FacebookAdManager.getInstance().loadNativeAd(1);
        }

        if (getIntent().getBooleanExtra("from_notification", false)) {
            Analytics analytics = Analytics.getDefault();
            if (analytics != null) {
                analytics.logEvent("Notify_Click","Notify_Click");
            }
        }

        if (shouldShowProgress()) {
            // Created here but started only in onPreDraw, so no row message can arrive before the
            // views are measured.
            scanThread = new Thread() {
                @Override
                public void run() {
                    // Polls until processData reports finished, then sends 1002 exactly once.
                    while (!processData.isFinished()) {
                        // The monitor is held while the map is iterated; wait(100) releases it for
                        // up to 100 ms so other code can change the map or notify, then the loop
                        // re-sends any process still not killed.
                        synchronized (processData) {
                            for (ProcessInfo processInfo : processData.getProcesses().values()) {
                                synchronized (lock) {
                                    if (!processInfo.killed) {
                                        Log.i(LOG_TAG, "send out create view message-> " + processInfo.appInfo);
                                        handler.obtainMessage(1001, processInfo).sendToTarget();
                                    }
                                }
                            }
                            try {
                                processData.wait(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    handler.sendEmptyMessage(1002);
                }
            };

            processData.setRunning(false);
            // A deadline of 180 to 299 seconds, since nextInt(120) gives 0 to 119.
            killDeadline = TaskScheduler.schedule(null, random.nextInt(120) + 180, TimeUnit.SECONDS);
            TaskManager.launch(this, 2, null);
        }

        resetViews();

        final View rootView = findViewById(R.id.show_kill_result_view);
        // Waits for the first frame, when sizes are known; animateIntro and startEnterTransition
        // both read measured heights.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removed first so that later frames cannot start the thread again, which would
                // throw IllegalThreadStateException.
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                if (shouldShowProgress()) {
                    scanThread.start();
                    animateIntro();
                } else {
                    hideShadows();
                    AdDisplayManager.getInstance().init(ShowKillResultActivity.this).loadDelayedAd();
                    showMemResult();
                }
                // Returning true lets this first frame draw.
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // KillProcessData is shared through getInstance, so clearing here keeps a later instance
        // from starting with stale processes.
        // The scan thread iterates the map under the processData monitor, so the clear takes it.
        synchronized (processData) {
            processData.getProcesses().clear();
        }
        // Cleared alongside the map so the shared instance is not left marked as running.
        processData.setRunning(false);
        super.onDestroy();
    }
}
