/*
 * Starts each screen from an Intent, as Android would, and checks what it shows and plays. The
 * screens covered are the activation screen, the VOD player screen with and without a URL, the
 * bare VOD layout, and the launcher's main screen. Media comes from a shared StreamServer on a
 * random local port. The main screen's web UI is fetched from its own server on localhost:8080.
 * The static waitFor helper is also used by MainScreenTest.
 */
package com.example.pixel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import streamserver.StreamServer;

/** The screens as Android starts them: by their intents. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static StreamServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StreamServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and its clock) until condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper's clock by 20 ms and also sleeps 20 ms of real time,
        // because players load over real sockets on other threads. 500 rounds give about ten
        // seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20);
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails the test instead of passing
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> screen, String vodUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (vodUrl != null) {
            // The VOD screens read the URL and title from these extras. With a null URL the intent
            // carries neither.
            intent.putExtra("VOD_URL", vodUrl).putExtra("VOD_TITLE", "Film");
        }
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static Player vodPlayer(Activity activity) {
        return ((StyledPlayerView) activity.findViewById(R.id.vodPlayerView)).getPlayer();
    }

    @Test
    public void activationScreenShowsOneActivateFragmentAlsoAfterRecreation() {
        ActivityController<ActivateActivity> controller = start(ActivateActivity.class, null);
        Fragment fragment = controller.get().getSupportFragmentManager().findFragmentById(R.id.activate_fragment);
        assertTrue(fragment instanceof ActivateFragment);
        assertTrue(fragment.getView() instanceof TextView);
        controller.recreate();
        // After recreation the restored fragment must still be the only one, so the activity must
        // not add a second copy.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void vodScreenPlaysTheUrlWithItsTitleGoesOnAfterLeavingAndClosesAtTheEnd() throws Exception {
        String url = server.url("/vod/3.mp3");
        ActivityController<VODActivity> controller = start(VODActivity.class, url);
        VODActivity activity = controller.get();
        TextView title = activity.findViewById(R.id.exo_title);
        // The title in the player controls comes from the VOD_TITLE extra.
        assertEquals("Film", title.getText().toString());
        Player player = vodPlayer(activity);
        assertEquals(url, player.getCurrentMediaItem().localConfiguration.uri.toString());
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady());
        // Going to the home screen pauses and stops the activity, which must stop playback.
        controller.pause().stop(); // Home
        assertEquals(false, player.getPlayWhenReady());
        controller.restart().resume(); // back again
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady());
        StyledPlayerView playerView = activity.findViewById(R.id.vodPlayerView);
        playerView.hideController();
        // The title is hidden together with the controller, which happens after a delay, hence the
        // wait.
        waitFor(() -> title.getVisibility() == View.GONE);
        playerView.showController();
        assertEquals(View.VISIBLE, title.getVisibility());
        // The file is three seconds long, and the screen closes itself when playback ends.
        waitFor(activity::isFinishing);
    }

    @Test
    public void vodScreenPicksTheSourceTypeFromTheSuffix() throws Exception {
        // The stand-in answers any N.mpd or N.ism with MP3 bytes: only a progressive source plays them.
        VODActivity hls = start(VODActivity.class, server.url("/vod/3.m3u8")).get();
        waitFor(() -> vodPlayer(hls).getPlaybackState() == Player.STATE_READY);
        for (String manifest : new String[] {"/vod/3.mpd", "/vod/3.ism"}) {
            // Cleared so that the check below sees this manifest's "Error" toast, not the previous
            // one's.
            ShadowToast.reset();
            VODActivity activity = start(VODActivity.class, server.url(manifest)).get();
            waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(vodPlayer(activity).getPlayerError() != null);
        }
    }

    @Test
    public void vodScreenWithoutUrlSaysSoAndCloses() {
        VODActivity activity = start(VODActivity.class, null).get();
        // A missing URL is reported with a toast and the screen closes itself during setup.
        assertEquals("Nevalidan URL", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bareVodLayoutHasNoPlayer() {
        activity_vod activity = start(activity_vod.class, null).get();
        assertTrue(activity.findViewById(R.id.vodPlayerView) instanceof StyledPlayerView);
        // activity_vod only inflates the layout: the player view is there, but no player is
        // attached to it.
        assertNull(vodPlayer(activity));
    }

    @Test
    public void launcherStartsTheMainScreenWithTheWebUiFromTheLocalServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package manager resolves the manifest's launcher intent to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        VODFragment fragment = (VODFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // The web UI is served on port 8080, separate from the media server's random port.
        assertEquals("http://localhost:8080", shadowOf(fragment.getWebView()).getLastLoadedUrl());
        assertTrue(shadowOf(fragment.getWebView()).getJavascriptInterface("Android") instanceof VODFragment.WebAppInterface);
        assertTrue(((StyledPlayerView) activity.findViewById(R.id.playerview)).getPlayer() != null);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        HttpURLConnection page = get("/");
        assertEquals(200, page.getResponseCode());
        assertEquals("text/html", page.getContentType());
        // The served index page contains the epgReady event the fragment waits for before showing
        // the page.
        assertTrue(new Scanner(page.getInputStream()).useDelimiter("\\A").next().contains("epgReady"));
        // A missing file, a path with an encoded dot segment, a dot segment, a backslash or a NUL
        // must all be answered 404 with the plain body "Not Found".
        for (String outside : new String[] {"/missing.js", "/%2e%2e/index.html", "/./index.html", "/%5Cindex.html", "/index.html%00"}) {
            HttpURLConnection answer = get(outside);
            assertEquals(outside, 404, answer.getResponseCode());
            assertEquals("Not Found", new Scanner(answer.getErrorStream()).useDelimiter("\\A").next());
        }
    }

    private static HttpURLConnection get(String path) throws Exception {
        // This port is the fragment's web UI server, not StreamServer.
        return (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
    }
}
