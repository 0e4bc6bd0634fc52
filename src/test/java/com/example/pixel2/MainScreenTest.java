/*
 * Drives the main screen's VODFragment through the JavaScript bridge that its WebView registers as
 * "Android", the same calls the web page makes. Each test starts a fresh MainActivity, takes the
 * fragment and the bridge, and tears the activity down afterwards. Streams come from a
 * StreamServer on a random local port, which the whole class shares. Because the fragment builds a
 * new ExoPlayer for each channel, tests look the player up through the player view each time
 * instead of keeping a reference. Timing-dependent checks advance the main looper and real time
 * together through ScreensTest.waitFor.
 */
package com.example.pixel2;

import static com.example.pixel2.ScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import streamserver.StreamServer;

/** The main screen's jobs, driven through the bridge object that the page calls ("Android"). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Created once for the class and stopped in stopServer, so every test's URLs point at the same
     * port.
     */
    private static StreamServer server;
    /**
     * The programme start, five minutes before the test instance is created, in whole unix
     * seconds. Because it lies in the past, the server's mono-START-now playlist already has about
     * thirty 10-second segments.
     */
    private final long start = System.currentTimeMillis() / 1000 - 300;
    private ActivityController<MainActivity> controller;
    private VODFragment fragment;
    private VODFragment.WebAppInterface bridge;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StreamServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startMainScreen() {
        // setup() runs create, start and resume, so the fragment, its WebView and the first player
        // exist when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        fragment = (VODFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // The bridge is the object the fragment registered on its WebView under the name
        // "Android". Calling it here is exactly what the page's JavaScript does.
        bridge = (VODFragment.WebAppInterface) shadowOf(fragment.getWebView()).getJavascriptInterface("Android");
    }

    @After
    public void closeMainScreen() {
        // One test destroys the activity itself and sets controller to null, so this teardown must
        // skip it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** The player on the screen (the fragment makes a new one for each channel). */
    private ExoPlayer player() {
        return (ExoPlayer) ((StyledPlayerView) controller.get().findViewById(R.id.playerview)).getPlayer();
    }

    private String playing() {
        // This is the URI the fragment handed to the player, after any rewriting of the URL it was
        // given.
        return player().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private void waitForReady() throws InterruptedException {
        waitFor(() -> player() != null && player().getPlaybackState() == Player.STATE_READY);
    }

    private String lastScript() {
        // The fragment reports to the page by evaluating JavaScript, so the last script it ran
        // shows the latest update it sent.
        return shadowOf(fragment.getWebView()).getLastEvaluatedJavascript();
    }

    /** The programme start as the page gives it: "yyyyMMddHHmmss Z". */
    private String startString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        // A fixed GMT-05:00 offset makes the fragment honour the offset in the text. Only then
        // does the URL it builds carry exactly the same unix second as start.
        format.setTimeZone(TimeZone.getTimeZone("GMT-05:00"));
        return format.format(new Date(start * 1000));
    }

    @Test
    public void pageIsHiddenWhileLoadingAndShownWhenReady() {
        WebView webView = fragment.getWebView();
        String page = shadowOf(webView).getLastLoadedUrl();
        // These are the client callbacks the WebView would fire around a load. They are called by
        // hand because Robolectric loads no real page.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, page, null);
        assertEquals(View.GONE, webView.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        // After the load finishes, the fragment injects a listener for the page's epgReady event.
        // The page stays hidden until that event reaches onEPGReady.
        assertTrue(lastScript().contains("document.addEventListener('epgReady'"));
        bridge.onEPGReady(); // its requestFocus reaches Robolectric's WebView provider, which takes no focus
        assertEquals(View.VISIBLE, webView.getVisibility());
        bridge.hideWebView();
        // hideWebView uses INVISIBLE, not the GONE used while loading. The two toggles that follow
        // then switch between INVISIBLE and VISIBLE.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        bridge.toggleWebViewVisibility();
        assertEquals(View.VISIBLE, webView.getVisibility());
        bridge.toggleWebViewVisibility();
        assertEquals(View.INVISIBLE, webView.getVisibility());
        bridge.showWebView();
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void clockForThePage() {
        SimpleDateFormat format = new SimpleDateFormat("EEE dd.MM.,HH:mm", Locale.getDefault());
        // Formatting before and after the call lets the check pass even if the minute changes in
        // between.
        String before = format.format(new Date());
        String shown = bridge.getCurrentDateTime();
        assertTrue(shown, shown.equals(before) || shown.equals(format.format(new Date())));
    }

    @Test
    public void vodStreamTimeReachesThePageEachSecond() throws Exception {
        String url = server.url("/vod/30.mp3");
        bridge.playVOD(url);
        waitForReady();
        assertEquals(url, playing());
        // Stream-time updates are posted on the main looper about once a second. Advancing its
        // clock by one second produces the first update.
        ShadowLooper.idleMainLooper(1000);
        String first = lastScript();
        // For a VOD the stream time is the playback position as HH:mm:ss. The three-second gap
        // below makes the next value differ.
        assertTrue(first, first.matches("updateStreamTimeUI\\('00:00:\\d\\d'\\)"));
        ShadowLooper.idleMainLooper(2000);
        assertTrue(lastScript().matches("updateStreamTimeUI\\('00:00:\\d\\d'\\)"));
        assertNotEquals(first, lastScript());
    }

    @Test
    public void liveChannelPlaysFromTheProgrammeStartWithItsStreamTime() throws Exception {
        bridge.playChannel(server.url("/live/mono.m3u8?token=t"), startString());
        waitForReady();
        // The fragment converts the page's start text to unix seconds and rewrites mono.m3u8 into
        // mono-START-now.m3u8. The query string is kept after the rewrite.
        assertEquals(server.url("/live/mono-" + start + "-now.m3u8?token=t"), playing());
        // The stream time is the playlist's first PROGRAM-DATE-TIME (here the start) in local time,
        // once the playlist is read, plus the position.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1000);
            return String.valueOf(lastScript()).startsWith("updateStreamTimeUI('20");
        });
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // "updateStreamTimeUI('" is 20 characters long, so characters 20 to 39 are the
        // 19-character "yyyy-MM-dd HH:mm:ss" stream time.
        long shown = local.parse(lastScript().substring(20, 39)).getTime();
        assertTrue(lastScript(), shown >= start * 1000 && shown <= System.currentTimeMillis());

        bridge.playChannel("rtsp://tv/mono.m3u8", startString());
        // A URL whose scheme the fragment rejects is not played. The page is shown a toast
        // instead.
        waitFor(() -> "Nevalidan URL".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rewindPlaysTheProgrammeFromItsStart() throws Exception {
        // A rewind plays mono-START-36000.m3u8 with the original token, and "&event=true" is
        // appended after the existing query. The same text is shown as a toast before playback.
        String expected = server.url("/live/mono-" + start + "-36000.m3u8?token=t") + "&event=true";
        bridge.rewind(new JSONObject().put("url", server.url("/live/mono.m3u8?token=t")).put("start", startString()).toString());
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        waitForReady();
        assertEquals(expected, playing());
    }

    @Test
    public void playFromEpgPlaysTheUrlFromItsStart() throws Exception {
        String url = server.url("/live/mono-" + start + "-3600.m3u8");
        bridge.PlayFromEPG(url, start, start + 3600);
        waitFor(() -> url.equals(ShadowToast.getTextOfLatestToast()));
        waitForReady();
        assertEquals(url, playing());
        // Under one second means playback began at the start of the given URL's window, not at its
        // live edge.
        assertTrue(player().getCurrentPosition() < 1000);
    }

    @Test
    public void transportActsOnTheCurrentPlayerAlsoAfterAChannelChange() throws Exception {
        // The array lets the anonymous listener set a flag the test can read. It is attached to
        // the player the screen started with.
        boolean[] released = {false};
        player().addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onPlayerReleased(EventTime eventTime) {
                released[0] = true;
            }
        });
        bridge.playChannel(server.url("/live/mono.m3u8"), startString());
        waitForReady();
        // A channel change builds a new player, and the old one must be released by then.
        assertTrue("the player before the channel change is released", released[0]);
        bridge.pauseStream();
        assertFalse(player().getPlayWhenReady());
        bridge.playStream();
        assertTrue(player().getPlayWhenReady());
        fragment.seekToPosition(100_000);
        // The seek calls take seconds: from 100 000 ms, forward 5 gives 105 000 ms and back 20
        // gives 85 000 ms. getCurrentPosition on the fragment and on the player agree.
        bridge.seekForward(5);
        assertEquals(105_000, fragment.getCurrentPosition());
        bridge.seekBackward(20);
        assertEquals(85_000, player().getCurrentPosition());
        bridge.playCurrent();
        Timeline.Window window = player().getCurrentTimeline().getWindow(0, new Timeline.Window());
        // playCurrent seeks to the timeline window's default position, which for this live
        // playlist is the position ExoPlayer picks near the live end.
        assertEquals(window.getDefaultPositionMs(), player().getCurrentPosition());

        String vod = server.url("/vod/30.mp3");
        bridge.playVOD(vod);
        // playVOD and playEPG switch the media item at once, so no wait is needed before checking.
        assertEquals(vod, playing());
        String other = server.url("/live/mono-" + start + "-600.m3u8");
        fragment.playEPG(other, start);
        assertEquals(other, playing());
        fragment.playFromURL("file:///sdcard/film.mp4");
        // A local file URL is refused with the same toast as a bad scheme.
        assertEquals("Nevalidan URL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerErrorIsRetriedThreeTimesAfterThreeSecondsTimesTheAttempt() throws Exception {
        List<Long> errors = new ArrayList<>();
        player().addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                errors.add(SystemClock.uptimeMillis());
            }
        });
        // The server sends MP3 bytes for any N.mpd name, so the DASH parser fails and every
        // attempt ends in a player error.
        bridge.playVOD(server.url("/vod/3.mpd")); // MP3 bytes: not a DASH manifest
        for (int attempt = 1; attempt <= 3; attempt++) {
            int seen = attempt;
            waitFor(() -> errors.size() == seen);
            // For example, with the first error at time T, this advances the clock to T + 3000 −
            // 100 for attempt 1 and T + 6000 − 100 for attempt 2. The real-time sleep and idle
            // then let any retry run, and the count must not have grown yet.
            ShadowLooper.idleMainLooper(errors.get(attempt - 1) + 3000L * attempt - 100 - SystemClock.uptimeMillis());
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            assertEquals(attempt, errors.size());
            // These 200 ms cross the deadline of 3000 × attempt ms, so the retry fires and its
            // failure adds one more error.
            ShadowLooper.idleMainLooper(200);
            waitFor(() -> errors.size() == seen + 1);
        }
        ShadowLooper.idleMainLooper(20_000);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // Four errors means the first failure plus three retries. Twenty more seconds bring no
        // fifth attempt.
        assertEquals(4, errors.size());
    }

    @Test
    public void pauseStopsThePlayerAndWakeLockResumeTakesThemBackDestroyLetsGo() {
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        ExoPlayer player = player();
        // The fragment holds a wake lock while the screen is resumed.
        assertTrue(wakeLock.isHeld());
        controller.pause();
        assertFalse(wakeLock.isHeld());
        assertFalse(player.getPlayWhenReady());
        // Pausing releases the wake lock and stops the player, leaving it idle with playWhenReady
        // off. Resuming takes the lock again and prepares the same player.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        controller.resume();
        assertTrue(wakeLock.isHeld());
        assertTrue(player.getPlayWhenReady());
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
        controller.pause().stop().destroy();
        // Cleared so that closeMainScreen does not drive an already destroyed activity.
        controller = null;
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void dateConversionsHlsCheckAndAssetTypes() throws Exception {
        assertEquals(1797582600L, call(fragment, "convertToUnixTimestamp", "20261218093000 +0100"));
        // Text that does not fit "yyyyMMddHHmmss Z" gives 0 instead of an exception.
        assertEquals(0L, call(fragment, "convertToUnixTimestamp", "18.12.2026 09:30"));
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed only for this call and restored in the finally block, so
        // other tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            // The playlist instant in Z equals the +0100 text above. extractInitialTime returns it
            // in milliseconds plus the default zone's offset, here 5 × 3600 s later. A playlist
            // without PROGRAM-DATE-TIME gives 0.
            assertEquals((1797582600L + 5 * 3600) * 1000, call(fragment, "extractInitialTime",
                    "#EXTM3U\n#EXT-X-PROGRAM-DATE-TIME:2026-12-18T08:30:00.000Z\n#EXTINF:10.0,\na.mp3\n"));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(0L, call(fragment, "extractInitialTime", "#EXTM3U\n#EXTINF:10.0,\na.mp3\n"));
        assertEquals(true, call(fragment, "isValidHlsStream", "#EXTM3U\n#EXT-X-VERSION:3\n"));
        assertEquals(false, call(fragment, "isValidHlsStream", "<html></html>"));

        // MyHTTPD is private to VODFragment. It is built by reflection with the activity as its
        // only constructor argument.
        Class<?> httpd = Class.forName(VODFragment.class.getName() + "$MyHTTPD");
        Object server = httpd.getConstructors()[0].newInstance(controller.get());
        String[][] types = {{"/a.html", "text/html"}, {"/a.js", "application/javascript"}, {"/a.css", "text/css"},
                {"/a.png", "image/png"}, {"/a.jpg", "image/jpeg"}, {"/a.jpeg", "image/jpeg"}, {"/a.txt", "text/plain"}};
        for (String[] type : types) {
            assertEquals(type[1], call(server, "getMimeType", type[0]));
        }
    }

    private static Object call(Object target, String name, String argument) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, String.class);
        // The targets are private methods, so access is forced before invoking.
        method.setAccessible(true);
        return method.invoke(target, argument);
    }
}
