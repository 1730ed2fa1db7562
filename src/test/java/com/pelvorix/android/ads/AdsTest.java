/*
 * Checks the ad side of the app: the show limit and its reset, the alarms that reset it and reload
 * ads, ad cards on the result screen and in the widget overlay, the image loader with its memory
 * and file caches, and the task executor and object pool. setUp starts a local HTTP server whose
 * handler serves one 40 by 20 PNG at every path, after failing a set number of requests for that
 * path. Every image URL points at that server, so hits shows how many downloads were tried and
 * decoded widths show what arrived.
 */
package com.pelvorix.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.ad.entity.a.d;
import com.duapps.ad.g_2;
import com.nineoldandroids.animation.ValueAnimator;
import com.pelvorix.android.Host;
import com.pelvorix.android.R;
import com.pelvorix.android.StoragePaths;
import com.pelvorix.android.animation.ShowKillResultActivity;
import com.pelvorix.android.prefs.PrefsUtils;
import com.pelvorix.android.util.PreferenceHelper;
import com.pelvorix.android.widget.AdShowAcitivity;
import com.pelvorix.android.widget.TmWidgetProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Show limit, reset alarms, ad cards and the image cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
    private static final int PID = 10294;
    /**
     * One hour in milliseconds; alarm intervals are compared with multiples of it.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Concurrent maps because the handler runs on the server's threads while the test reads them.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private HttpServer server;
    private byte[] png;

    @Before
    public void setUp() throws IOException {
        // The loop has no body: the call in its condition repeats until it returns null.
        while (new g_2(app, PID).c() != null) {
            // drops ads an earlier test left in the stand-in
        }
        AdShowAcitivity.instance = null;
        Host.memory(4000, 1000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The native graphics mode makes this a real encoded PNG, whose width of 40 every image
        // check expects after decoding.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        // this machine serves png at every path, once failures for the path are used up
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            // A path never listed gets -1 and succeeds at once; with 2 listed, requests see 1 and
            // 0 (both 500), then -1 (200), so the third attempt succeeds.
            boolean fail = failures.merge(path, -1, Integer::sum) >= 0;
            // Length -1 sends the 500 with no body; the 200 declares the PNG's exact length.
            exchange.sendResponseHeaders(fail ? 500 : 200, fail ? -1 : png.length);
            if (!fail) {
                exchange.getResponseBody().write(png);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // stop(0) closes without waiting, and the next test starts its own server on a new port.
        server.stop(0);
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private d offer(String title) {
        // The title goes into both image paths, so each offered ad has its own URLs.
        d ad = new d(title, "Ad text", "Get it", url("/icon-" + title), url("/cover-" + title));
        g_2.offer(PID, ad);
        return ad;
    }

    private void config(String key, int value) {
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    private int showIndex() {
        return PreferenceHelper.getInt(app, "facebook_show_index", 0);
    }

    private static void advance(long ms) {
        // Unlike WidgetTest's version this settles again after the frames, so loads the frames
        // started also end.
        Host.settle(600);
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        Host.settle(300);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int width(View view) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view).getDrawable();
        // -1 marks an ImageView with no drawable yet; any other drawable type fails the cast.
        return drawable == null ? -1 : drawable.getBitmap().getWidth();
    }

    /** Interval of each scheduled RTC alarm by its action; fires those of the given action. */
    private Map<String, Long> alarms(String fire) {
        ShadowAlarmManager manager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Map<String, Long> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : manager.getScheduledAlarms()) {
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            // Non-RTC alarms map to -1 so a wrong type fails the interval comparison; a repeated
            // action keeps the last alarm's value.
            alarms.put(action, alarm.getType() == AlarmManager.RTC ? alarm.getIntervalMs() : -1);
            // With fire null nothing fires, since equals(null) is false.
            if (action.equals(fire)) {
                manager.fireAlarm(alarm);
            }
        }
        // fireAlarm sends the broadcast; idling runs its receivers before the map is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return alarms;
    }

    @Test
    public void appStartInitsAdsAndSchedulesAlarmsWhoseBroadcastsResetAndLoad() {
        // App start logs exactly once under this tag.
        assertEquals(1, ShadowLog.getLogsForTag("AdSdkHelper").size());
        Map<String, Long> expected = new HashMap<>();
        expected.put("facebook_show_reset", 24 * HOUR);
        expected.put("download_ad_time", 4 * HOUR);
        PreferenceHelper.putInt(app, "facebook_show_index", 7);
        // Map equality also proves no other alarm is scheduled: reset every 24 h, download_ad_time
        // every 4 h, and firing the latter leaves the show index at 7.
        assertEquals(expected, alarms("download_ad_time"));
        assertEquals(7, showIndex());
        alarms("facebook_show_reset");
        // Firing the reset broadcast puts the show index back to 0.
        assertEquals(0, showIndex());
    }

    @Test
    public void alarmsRescheduleWhenConfiguredHoursChange() {
        // the app's start scheduled 24 hours and its first refresh only recorded them
        assertEquals(24, PrefsUtils.getInt(app, "facebook_alarm_time", 0));
        config("facebook_reset_time", 12);
        config("download_ad_time", 2);
        config("notify_check_time", 1);
        AlarmScheduler.getInstance().refreshAll();
        Map<String, Long> alarms = alarms(null);
        // The configured hours 12, 2 and 1 become intervals of 12 h, 2 h and 1 h after one
        // refreshAll.
        assertEquals(Arrays.asList(12 * HOUR, 2 * HOUR, HOUR),
                Arrays.asList(alarms.get("facebook_show_reset"), alarms.get("download_ad_time"), alarms.get("check_notify_show")));

        // the process restarts with the notify check now off: its old alarm is cancelled
        config("facebook_reset_time", 6);
        config("notify_check_time", 0);
        // Clearing the singleton and calling init again acts as a new process start that reads the
        // new config.
        ReflectionHelpers.setStaticField(AlarmScheduler.class, "instance", null);
        AlarmScheduler.getInstance().init(app);
        AlarmScheduler.getInstance().refreshAll();
        alarms = alarms(null);
        assertEquals(Long.valueOf(6 * HOUR), alarms.get("facebook_show_reset"));
        assertFalse(alarms.containsKey("check_notify_show"));
    }

    @Test
    public void resultScreenShowsAdCardAndCountsTheShow() {
        // Clears animators left by earlier tests, which would otherwise keep running here.
        ValueAnimator.clearAllAnimations();
        ShadowChoreographer.setPaused(true);
        d ad = offer("First");
        Intent intent = new Intent(app, ShowKillResultActivity.class).putExtra("showProgress", false);
        ShowKillResultActivity activity = Robolectric.buildActivity(ShowKillResultActivity.class, intent).setup().get();
        advance(3000);
        // The ad card is expected as the second child of the items list.
        View card = ((ViewGroup) activity.findViewById(R.id.items)).getChildAt(1);
        assertEquals(Arrays.asList("First", "Ad text", "Get it"),
                Arrays.asList(text(card, R.id.item_name), text(card, R.id.item_short_desc), text(card, R.id.btn)));
        card.findViewById(R.id.btn).performClick();
        card.findViewById(R.id.item_icon).performClick();
        // The button and the icon each count a click on the ad, two in all, while the screen
        // counted one show.
        assertEquals(2, ad.clicks);
        assertEquals(1, showIndex());
        assertEquals(40, width(card.findViewById(R.id.item_icon)));
        // Icon and cover both decode to the server's 40 px wide PNG.
        assertEquals(40, width(card.findViewById(R.id.largeImageView)));
    }

    /** The widget press, and the overlay's window once the kill and the toast are done. */
    private View press() {
        Intent press = new Intent(app, TmWidgetProvider.class).setAction(TmWidgetProvider.ACTION_PRESS);
        press.setSourceBounds(new Rect(0, 0, 100, 100));
        app.sendBroadcast(press);
        shadowOf(Looper.getMainLooper()).idle();
        AdShowAcitivity activity = Robolectric.buildActivity(AdShowAcitivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // advance(0) runs no frames; its two settles are enough for the kill and the toast.
        advance(0);
        return activity.getWindow().getDecorView();
    }

    @Test
    public void widgetToastInCompactStyleShowsAdCardOrNone() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pick_mode", "1").commit();
        // With no ad offered the overlay has no ad card and counts no show.
        assertNull(press().findViewById(R.id.item_name));
        assertEquals(0, showIndex());

        AdShowAcitivity.instance = null;
        // The cover URL is null, yet the card still appears with its icon.
        d ad = new d("Toast", "Ad text", "Get it", url("/icon-Toast"), null);
        g_2.offer(PID, ad);
        View root = press();
        assertEquals("Toast", text(root, R.id.item_name));
        assertEquals(1, showIndex());
        root.findViewById(R.id.btn).performClick();
        assertEquals(1, ad.clicks);
        assertEquals(40, width(root.findViewById(R.id.item_icon)));

        // a touch on the ad closes the overlay a second later
        View card = (View) root.findViewById(R.id.item_icon).getParent().getParent();
        long now = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The touch does not finish the overlay at once; after 1 s of frames it has.
        assertFalse(AdShowAcitivity.instance.isFinishing());
        advance(1000);
        assertTrue(AdShowAcitivity.instance.isFinishing());
    }

    private String cachePath(String url) {
        // Cache files are named by the URL's hashCode under the cards folder, so the test can
        // compute the same name.
        return StoragePaths.pelvorixDir + "/cache/cards/" + url.hashCode();
    }

    private ImageView load(String url) {
        ImageView view = new ImageView(app);
        // Starts at 80 by 80; the load must leave the layout height at 40.
        view.setLayoutParams(new ViewGroup.LayoutParams(80, 80));
        ImageLoader.loadImage(view, url);
        Host.settle(2000);
        return view;
    }

    @Test
    public void imageLoaderRetriesDownloadRenamesAndCachesInMemoryThenFile() throws IOException {
        // two failed attempts, then the third lands in a temp file renamed into place
        String url = url("/flaky.png");
        // Two failures: requests 1 and 2 get 500 and request 3 succeeds, so hits reaches 3.
        failures.put("/flaky.png", 2);
        ImageView view = load(url);
        assertEquals(Arrays.asList(40, 40, 3), Arrays.asList(width(view), view.getLayoutParams().height, hits.get("/flaky.png")));
        File file = new File(cachePath(url));
        assertTrue(file.exists());
        // The download is written to the name plus ".download" first and renamed, so the temp file
        // must be gone.
        assertFalse(new File(file + ".download").exists());

        // memory cache first: no file and no request needed
        assertTrue(file.delete());
        assertEquals(40, width(load(url)));
        assertEquals(Integer.valueOf(3), hits.get("/flaky.png"));

        // then the file cache
        String cached = url("/cached.png");
        // The PNG is written under the cache name before any request, so the load finds the file
        // and the server is never hit.
        try (FileOutputStream out = new FileOutputStream(cachePath(cached))) {
            out.write(png);
        }
        assertEquals(40, width(load(cached)));
        assertNull(hits.get("/cached.png"));

        // three failures: nothing shown, nothing stored
        String broken = url("/broken.png");
        // With 3 failures the counter goes 2, 1, 0, all answered 500; no fourth request follows,
        // and no file, final or temporary, is left.
        failures.put("/broken.png", 3);
        assertNull(load(broken).getDrawable());
        assertEquals(Integer.valueOf(3), hits.get("/broken.png"));
        assertFalse(new File(cachePath(broken)).exists() || new File(cachePath(broken) + ".download").exists());
    }

    @Test
    public void taskExecutorRunsUrgentNewestFirstThenInOrder() throws InterruptedException {
        // One worker, so only one task runs at a time and the rest wait in the executor's list.
        TaskExecutor executor = new TaskExecutor(1);
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        List<String> cleaned = new ArrayList<>();
        // started reaches zero with the first task; later awaits return at once, so they only make
        // sure "first" holds the worker before the others are submitted.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // the one worker is busy with "first" while the others wait in the executor's list
        for (String name : new String[] {"first", "a", "b!", "c!", "d"}) {
            executor.submitWithPriority(new TaskExecutor.Task() {
                @Override
                public void execute(TaskExecutor.TaskListener listener) {
                    started.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    order.add(name);
                }

                @Override
                public void cleanup() {
                    // Records the name with whether it ran on the main looper; a plain list serves
                    // because only the main thread adds to it.
                    cleaned.add(name + (Looper.myLooper() == Looper.getMainLooper()));
                }
            }, name.endsWith("!"));
            assertTrue(started.await(10, TimeUnit.SECONDS));
        }
        // One release frees every waiting task, since all await the same latch.
        release.countDown();
        Host.settle(1000);
        // "first" was already running; then the urgent ones newest first (c! came after b!), then
        // the normal ones in submission order.
        assertEquals(Arrays.asList("first", "c!", "b!", "a", "d"), order);
        // cleanup follows on the main thread
        assertEquals(Arrays.asList("firsttrue", "c!true", "b!true", "atrue", "dtrue"), cleaned);
    }

    @Test
    public void objectPoolFillsFreeSlotsAndDropsWhenFull() {
        // Room for two objects.
        ObjectPool<String> pool = new ObjectPool<>(2);
        assertNull(pool.acquire());
        pool.release("a");
        pool.release("a");
        // The second "a" takes its own slot; "b" finds none free and is dropped.
        pool.release("b");
        assertEquals(Arrays.asList("a", "a", null), Arrays.asList(pool.acquire(), pool.acquire(), pool.acquire()));
    }

    @Test
    public void showLimitComesFromSettingsAndResetReopensIt() {
        FacebookAdManager ads = FacebookAdManager.getInstance();
        // At 29 shows a show is allowed, at 30 it is not, so the default limit is 30; a limit of
        // 31 reopens shows with no reset.
        PreferenceHelper.putInt(app, "facebook_show_index", 29);
        assertTrue(ads.shouldShowFacebook(app));
        ads.incrementShowIndex(app);
        assertFalse(ads.shouldShowFacebook(app));
        config("facebook_limit", 31);
        assertTrue(ads.shouldShowFacebook(app));

        // past the limit no card is built and the ad stays in the stand-in
        config("facebook_limit", 30);
        offer("Held");
        assertNull(ads.getFacebookCard());
        assertEquals(1, new g_2(app, PID).b());
        // The reset sets the index to 0, below the limit, so the held ad becomes a card.
        ads.resetShowIndex(app);
        assertNotNull(ads.getFacebookCard());
    }
}
