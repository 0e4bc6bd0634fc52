/*
 * Hosts a video player and a web interface on one screen, with JavaScript in the page driving
 * playback through a bridge object registered as "Android". Bridge calls arrive off the main
 * thread and are moved onto it. Each one either swaps the media on the current player or rebuilds
 * the player before loading a URL. Player state changes start or stop a once-a-second loop that
 * pushes a formatted stream time into the page, and video size changes push the resolution. An
 * embedded HTTP server serves files from the app's assets, and the lifecycle callbacks pause,
 * resume and release the player, wake lock, timers, worker thread and server.
 */
package com.example.pixel2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * Several paths replace the player instance, so code that must act on the current player reads the
 * player field each time instead of keeping its own reference.
 */
public class VODFragment extends Fragment {
    /**
     * Rebuilt by initializePlayer and left null for a short time in playMedia and playFromURL,
     * between releasing the old instance and building the new one.
     */
    private ExoPlayer player;
    /**
     * Milliseconds added to the playback position to form the displayed time. It is written on the
     * worker thread after a playlist download and read by the main-thread time loop, hence
     * volatile. Zero means the raw position is shown.
     */
    private volatile long initialStreamTime = 0;

    /**
     * The no-argument constructor binds this handler to the looper of the thread that constructs
     * the fragment. It carries the time loop and delayed retries, and onPause and onDestroy clear
     * everything posted to it.
     */
    private Handler handler = new Handler();
    private MyHTTPD server;
    /**
     * Holds the most recently started time loop so stopStreamTimeLogging can remove it. Each start
     * overwrites it.
     */
    private Runnable updateTimeRunnable;
    /**
     * Set true on STATE_READY, false on other states or errors, and forced true in onResume. The
     * time loop checks it on each tick and stops rescheduling once it is false.
     */
    private boolean isPlaying = false;
    private boolean catchup;
    /**
     * tv and vod are set by playChannel and playVOD and decide which time loop starts on
     * STATE_READY. If both are false, no loop starts.
     */
    private boolean tv;

    private boolean vod;

    private WebView webView;
    private StyledPlayerView playerView;
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Counts retries since the last reset. The reset happens on STATE_READY, on every player
     * rebuild and in playVOD.
     */
    private int retryCount = 0;
    /**
     * Created in onCreateView and acquired in onResume without a timeout. It is released in
     * onPause or onDestroy only if held.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * A single thread, so playlist downloads and the deferred rebuild in playMedia run in the
     * order they were submitted.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vod, container, false);
        playerView = view.findViewById(R.id.playerview);
        webView = view.findViewById(R.id.webView);
        // The player must exist before setupWebView, and the bridge is registered before the page
        // is loaded, so page scripts can call "Android" from the start.
        initializeWakeLock();
        initializePlayer();
        setupWebView();
        startLocalServer(view.getContext());
        webView.loadUrl(getString(R.string.web_ui_url));

        webView.requestFocus();
        return view;
    }
    private void initializeWakeLock() {
        PowerManager powerManager = (PowerManager) requireContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
    }
    private void initializePlayer() {
        // Releasing the old instance first frees its decoders and connections. When playMedia or
        // playFromURL has already released it, player is null and this branch is skipped.
        if (player != null) {
            player.release();
            player = null;
        }
        resetRetryCount();
        // Cross-protocol redirects allow http to https hops and the reverse. Because this HLS
        // factory is the player's media source factory, every MediaItem set with setMediaItem is
        // loaded as HLS.
        HttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true);
        MediaSourceFactory mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory);
        // Setovanje bufferSO
        LoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        50000,
                        50000,
                        1000,
                        2000
                )
                .build();
        // The load control above buffers at most 50 s ahead, starts playback once 1 s is buffered,
        // and needs 2 s after a rebuffer.
        player = new ExoPlayer.Builder(getContext()).setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(new DefaultTrackSelector(getContext()))
                .setLoadControl(loadControl)
                .build();
        playerView.setPlayer(player);
        playerView.setKeepScreenOn(true);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(@Player.State int playbackState) {
                // Only this listener updates isPlaying, so the time loops depend on it being
                // attached to every player that initializePlayer builds.
                isPlaying = playbackState == Player.STATE_READY;
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        Log.d("PlayerFragment", "Player je u stanju idle.");
                        stopStreamTimeLogging();
                        break;
                    case Player.STATE_BUFFERING:
                        Log.d("PlayerFragment", "Player bufferuje.");
                        stopStreamTimeLogging();
                        break;
                    case Player.STATE_READY:
                        Log.d("PlayerFragment", "Player je spreman za reprodukciju.");
                        // A loop starts on each transition to READY. IDLE, BUFFERING and ENDED
                        // remove the loop last stored in updateTimeRunnable.
                        resetRetryCount();
                        if(tv){
                            startStreamTimeLogging();}
                        else if(vod){
                            startStreamTimeLoggingVOD();}
                        break;
                    case Player.STATE_ENDED:
                        Log.d("PlayerFragment", "Reprodukcija je završena.");
                        stopStreamTimeLogging();
                        break;
                }
            }
            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e("PlayerFragment", "Greška u plejeru: " + error.getMessage());
                isPlaying = false;
                // The retry re-prepares whichever player is current when its delay expires.
                retryPlayback();
            }
        });
        // Each new size is sent as width x height, e.g. 1280 and 720 become "1280x720".
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                // Generisanje rez
                String resolutionText = width + "x" + height;
                // Prosledi rezoluciju WebView-u
                updateWebViewWithResolution(resolutionText);

                Log.d("PlayerFragment", "Promena veličine videa: " + resolutionText);
            }
        });
    }
    /**
     * Used by the bridge's seek methods. Values are in milliseconds.
     */
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }
    public void seekToPosition(long PositionMS) {
        player.seekTo(PositionMS);
    }
    private void playMedia(final String url) {
        // Only http and https URLs are accepted. Anything else, including null, shows a toast and
        // leaves the current player playing.
        if (url != null&& (url.startsWith("http://") || url.startsWith("https://"))) {if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            player.clearMediaItems();
            player.release();
            player = null;
        }

            // The hop through the worker thread and back delays the rebuild until the current
            // main-thread task ends and earlier worker tasks finish.
            executorService.execute(() -> {
                getActivity().runOnUiThread(() -> {
                    initializeAndPlayMedia(url);
                });
            });
        } else {
            Log.e("PlayerFragment", "Nevalidan URL: " + url);
            Toast.makeText(getContext(), "Nevalidan URL", Toast.LENGTH_LONG).show();
        }
    }
    private void initializeAndPlayMedia(String url) {
        initialStreamTime = 0;
        // This method runs on the main thread, where runOnUiThread executes at once, so the new
        // player exists by the next line.
        getActivity().runOnUiThread(() -> initializePlayer());

        MediaItem mediaItem = MediaItem.fromUri(url);
        player.setMediaItem(mediaItem);

        // This second listener fetches the playlist on every READY to set the time offset. Until
        // the download finishes, the loop started by the first listener adds an offset of 0.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(@Player.State int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    executorService.execute(() -> {
                        String playlistContent = downloadPlaylistContent(url);
                        if (playlistContent != null && isValidHlsStream(playlistContent)) {
                            initialStreamTime = extractInitialTime(playlistContent);
                        } else {
                            Log.e("PlayerFragment", "Nevalidan HLS sadržaj");
                        }
                    });
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e("PlayerFragment", "Greška prilikom puštanja strima: " + error.getMessage());
                retryPlayback();
            }
        });

        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * A blocking call. Every caller shown runs it on executorService. It builds a new client per
     * call with 5 s connect, read and write timeouts. A non-2xx status or an I/O failure is logged
     * and returns null.
     */
    private String downloadPlaylistContent(String url) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(url).build();
        try (okhttp3.Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
            return response.body().string();
        } catch (IOException e) {
            Log.e("PlayerFragment", "Error downloading playlist: " + e.getMessage());
            return null;
        }
    }

    /**
     * Only the prefix is checked, so content starting with whitespace or a byte-order mark fails.
     */
    private boolean isValidHlsStream(String playlistContent) {
        return playlistContent != null && playlistContent.startsWith("#EXTM3U");
    }
    /**
     * Worked delays: the first error waits 3000 ms, the second 6000 ms and the third 9000 ms. A
     * fourth returns at once until the count is reset. A pending retry is dropped if onPause
     * clears the handler.
     */
    private void retryPlayback() {
        if (retryCount >= MAX_RETRY_COUNT) return;
        long delay = 3000L *  (++retryCount);
        Log.d("PlayerFragment", "Retrying playback... Attempt " + retryCount);
        handler.postDelayed(() -> {
            if (player != null) {player.prepare();
                player.setPlayWhenReady(true);
            }
        }, delay);
    }
    private void resetRetryCount() {
        retryCount = 0;}
    private void setupWebView() {
        // JavaScript and DOM storage are enabled for the page. The transparent background lets
        // whatever is drawn behind the WebView show through.
        WebSettings webSettings = webView.getSettings();
        WebView.setWebContentsDebuggingEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebViewClient(new CustomWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // Poziv JSbridge-a
        webView.addJavascriptInterface(new WebAppInterface(getActivity(), webView, player), "Android");
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Hides the page from the start of every load until the page signals readiness through the
     * bridge.
     */
    private static class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            view.setVisibility(View.GONE); // Sakrivanje while loading
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Pozivanje javaskripta
            view.evaluateJavascript(
                    "(function() {" +
                            "document.addEventListener('epgReady', function() { " +
                            "  Android.onEPGReady();" +
                            "});" +
                            "})()",
                    null
            );
        }
    }
    /**
     * Calls from the page arrive on a WebView background thread, so each method posts to the main
     * thread before touching views or the player. As an inner class it reads the fragment's
     * current player field, so rebuilt players are picked up. The player argument to the
     * constructor is not stored.
     */
    public class WebAppInterface {
        /**
         * The activity passed from setupWebView, cast back to Activity to reach runOnUiThread.
         */
        Context mContext;
        WebView mWebView;

        WebAppInterface(Context c, WebView webView, ExoPlayer player) {
            mContext = c;
            mWebView = webView;
        }
        @JavascriptInterface
        public String getCurrentDateTime() {
            // Result shape: abbreviated weekday, a space, dd.MM. with trailing dots, a comma, then
            // 24-hour HH:mm, in the default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE dd.MM.", Locale.getDefault());
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date currentDate = new Date();
            return sdf.format(currentDate) + "," + sdfTime.format(currentDate);
        }

        @JavascriptInterface
        public void toggleWebViewVisibility() {
            ((Activity) mContext).runOnUiThread(() -> {
                // GONE also counts as not VISIBLE, so toggling the view hidden by onPageStarted
                // shows it. Hiding uses INVISIBLE, which keeps its layout space.
                if (mWebView.getVisibility() == View.VISIBLE) {
                    mWebView.setVisibility(View.INVISIBLE);
                } else {
                    mWebView.setVisibility(View.VISIBLE);
                }
            });
        }
        @JavascriptInterface
        public void onEPGReady() {
            ((Activity) mContext).runOnUiThread(() -> {
                mWebView.setVisibility(View.VISIBLE);
                mWebView.requestFocus();
            });
        }
        @JavascriptInterface
        public void playVOD(String videoUrl) {vod=true; tv=false;
            ((Activity) mContext).runOnUiThread(() -> {
                if (player != null) {
                    player.stop();
                    player.clearMediaItems();
                }
                initialStreamTime = 0;
                resetRetryCount();
                MediaSource mediaSource = buildMediaSource(Uri.parse(videoUrl));
                player.setMediaSource(mediaSource);
                player.prepare();
                player.setPlayWhenReady(true);
            });
        }
        private MediaSource buildMediaSource(Uri uri) {
            // getLastPathSegment excludes the query, so ".../film.mpd?x=1" gives "film.mpd" and a
            // DASH source. A URL with no path throws inside playVOD's main-thread runnable.
            String lastPathSegment = uri.getLastPathSegment();
            if (lastPathSegment == null) {
                throw new IllegalArgumentException("URL mora imati ekstenziju fajla");
            }
            MediaSourceFactory mediaSourceFactory;
            if (lastPathSegment.endsWith(".m3u8")) {
                mediaSourceFactory = new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory());
            } else if (lastPathSegment.endsWith(".mpd")) {
                mediaSourceFactory = new DashMediaSource.Factory(new DefaultHttpDataSource.Factory());
            } else if (lastPathSegment.endsWith(".ism")) {
                mediaSourceFactory = new SsMediaSource.Factory(new DefaultHttpDataSource.Factory());
            } else {
                mediaSourceFactory = new ProgressiveMediaSource.Factory(new DefaultHttpDataSource.Factory());
            }

            return mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri));
        }

        @JavascriptInterface
        public void playChannel(String urlKanala, String TimeStart) {tv=true; vod=false;
            ((Activity) mContext).runOnUiThread(() -> {
                long channelUrlTimeStart = convertToUnixTimestamp(TimeStart);
                String dynamicPart = "mono-" + channelUrlTimeStart + "-now.m3u8";
                String fullUrl = urlKanala.replace("mono.m3u8", dynamicPart);
                playMedia(fullUrl);
            });
        }

        @JavascriptInterface
        public void hideWebView() {
            ((Activity) mContext).runOnUiThread(() -> mWebView.setVisibility(View.INVISIBLE));
        }

        @JavascriptInterface
        public void showWebView() {
            ((Activity) mContext).runOnUiThread(() -> mWebView.setVisibility(View.VISIBLE));
        }

        @JavascriptInterface
        public void playStream() {
            getActivity().runOnUiThread(() -> {
                play();
            });
        }

        @JavascriptInterface
        public void pauseStream() {
            getActivity().runOnUiThread(() -> {
                pause();
            });
        }

        @JavascriptInterface
        public void seekBackward(int i) {
            getActivity().runOnUiThread(() -> {
                // Seconds become milliseconds, e.g. i = 10 at position 60000 seeks to 50000.
                seekToPosition(getCurrentPosition() - (i * 1000));
            });
        }

        @JavascriptInterface
        public void seekForward(int i) {
            getActivity().runOnUiThread(() -> {
                seekToPosition(getCurrentPosition() + (i * 1000));
            });
        }


        @JavascriptInterface
        public void rewind(String currentChannelJson) {
            ((Activity) mContext).runOnUiThread(() -> {
                try {JSONObject currentChannel = new JSONObject(currentChannelJson);
                    String channelURL = currentChannel.getString("url");
                    String start = currentChannel.getString("start");
                    long channelUrlTimeStart = convertToUnixTimestamp(start);
                    String dynamicPart = "mono-" + channelUrlTimeStart + "-36000.m3u8";
                    String fullUrl = channelURL.replace("mono.m3u8", dynamicPart) + "&event=true";
                    System.out.println(fullUrl);
                    executorService.execute(() -> {
                        String playlistContent = downloadPlaylistContent(fullUrl);
                        if (playlistContent != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(mContext, fullUrl, Toast.LENGTH_SHORT).show();
                                getActivity().runOnUiThread(() -> {
                                    playFromURL(fullUrl);
                                });
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();}
            });
            
        }

        @JavascriptInterface
        public void playCurrent() {
            ((Activity) mContext).runOnUiThread(() -> {
                // Jumps to the current item's default position, which for a live stream is near
                // the live edge.
                if (player != null) {player.seekToDefaultPosition();
                }
            });
        }
        @JavascriptInterface
        public void PlayFromEPG(String urlKanala, long epgdatastart, long epgdatastop) {
            ((Activity) mContext).runOnUiThread(() -> {
                // Sets the offset from the playlist's program date-time first, then plays the URL
                // even if the playlist was invalid, in which case the previous offset is kept.
                // playFromURL does not reset it.
                executorService.execute(() -> {
                    String playlistContent = downloadPlaylistContent(urlKanala);
                    if (playlistContent != null && isValidHlsStream(playlistContent)) {initialStreamTime = extractInitialTime(playlistContent);
                    } else {
                        Log.e("PlayerFragment", "Nevalidan HLS sadržaj");
                    }
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(mContext, urlKanala, Toast.LENGTH_SHORT).show();
                        getActivity().runOnUiThread(() -> {
                            playFromURL(urlKanala);
                        });
                    });
                });
            });
        }
    }
    private void updateWebViewWithResolution(String resolutionText) {
        // Called from the analytics listener's thread. The text is placed inside single quotes in
        // a call to the page's updateResolutionUI function.
        getActivity().runOnUiThread(() -> {webView.evaluateJavascript("updateResolutionUI('" + resolutionText + "')", null);});}
    private void startStreamTimeLogging() {
        // Log stream time as UNIX timestamp
        handler.postDelayed(updateTimeRunnable = new Runnable() {
            @Override
            public void run() {
                if (isPlaying) {
                    long currentPosition = player.getCurrentPosition();
                    long currentTimeMillisUnix = initialStreamTime + currentPosition;
                    updateUIWithStreamTime(currentTimeMillisUnix); // Prosledi UNIX vreme u UI
                    System.out.print(currentTimeMillisUnix);
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    private void startStreamTimeLoggingVOD() {
        // Log stream time as UNIX timestamp
        handler.postDelayed(updateTimeRunnable = new Runnable() {
            @Override
            public void run() {
                if (isPlaying) {
                    long currentPosition = player.getCurrentPosition();
                    long currentTimeMillisUnix = initialStreamTime + currentPosition;
                    updateUIWithStreamTimeVOD(currentTimeMillisUnix); // Prosledi UNIX vreme u UI
                    System.out.print(currentTimeMillisUnix);
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }
    private void stopStreamTimeLogging() {
        // Removes only the runnable last stored in updateTimeRunnable. Any earlier loop still
        // scheduled ends itself once isPlaying is false.
        handler.removeCallbacks(updateTimeRunnable);
    }

    private void updateUIWithStreamTime(long streamTimeMillisUnix) {
        // Formatting in UTC undoes nothing: extractInitialTime already added the local zone
        // offset, so the page sees the stream's local wall-clock date and time.
        Date date = new Date(streamTimeMillisUnix);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedTime = sdf.format(date);
        Log.d("StreamTime", "Current stream time: " + formattedTime);
        if (webView != null) {
            webView.evaluateJavascript("updateStreamTimeUI('" + formattedTime + "')", null);
        }
    }

    private void updateUIWithStreamTimeVOD(long streamTimeMillisUnix) {
        // With a zero offset this shows the elapsed position, e.g. 3725000 ms gives "01:02:05".
        // There is no day field, so 25 hours shows as "01:00:00".
        Date date = new Date(streamTimeMillisUnix);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedTime = sdf.format(date);
        Log.d("StreamTime", "Current stream time: " + formattedTime);
        if (webView != null) {
            webView.evaluateJavascript("updateStreamTimeUI('" + formattedTime + "')", null);
        }
    }

    /**
     * A start failure such as a port already in use is only printed, and the fragment carries on
     * without the server.
     */
    private void startLocalServer(Context context) {
        server = new MyHTTPD(context);
        try {
            server.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves asset files on port 8080. NanoHTTPD calls serve on its own threads, so this class
     * touches no fragment state.
     */
    private static class MyHTTPD extends NanoHTTPD {
        private final Context context;

        public MyHTTPD(Context context) {
            super(8080);
            this.context = context;
        }
        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri();
            // The root maps to index.html, and the leading slash is stripped because asset paths
            // are relative.
            if (uri.equals("/")) {uri = "/index.html";}
            if (!isAssetPathInside(uri)) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
            }
            // The whole file is read into memory so the fixed-length response knows its size. A
            // missing asset throws IOException and yields 404.
            try (InputStream inputStream = context.getAssets().open(uri.substring(1));
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                int nRead;
                byte[] data = new byte[1024];
                while ((nRead = inputStream.read(data)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                byte[] content = buffer.toByteArray();
                String mimeType = getMimeType(uri);
                return newFixedLengthResponse(Response.Status.OK, mimeType, new ByteArrayInputStream(content), content.length);
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
            }
        }
        private boolean isAssetPathInside(String uri) {
            // Examples: "/js/app.js" passes, while "/js/../x", "/./x" or a path with a backslash
            // or NUL fails. A limit of -1 keeps trailing empty segments, and empty segments such
            // as in "/a//b" are allowed.
            if (uri == null || !uri.startsWith("/") || uri.indexOf('\\') >= 0 || uri.indexOf('\0') >= 0) {
                return false;
            }
            for (String segment : uri.substring(1).split("/", -1)) {
                if (segment.equals("..") || segment.equals(".")) {
                    return false;
                }
            }
            return true;
        }
        private String getMimeType(String uri) {
            // Matching is by suffix and case-sensitive, so ".JS" or any unknown type falls back to
            // text/plain.
            if (uri.endsWith(".html")) {return "text/html";} else if (uri.endsWith(".js")) {return "application/javascript";} else if (uri.endsWith(".css")) {return "text/css";} else if (uri.endsWith(".png")) {return "image/png";} else if (uri.endsWith(".jpg") || uri.endsWith(".jpeg")) {return "image/jpeg";} else {return "text/plain";}
        }
    }

    private long extractInitialTime(String playlistContent) {
        // Only the first tag with millisecond precision and a literal Z matches. Other forms fall
        // through to return 0.
        Pattern pattern = Pattern.compile("#EXT-X-PROGRAM-DATE-TIME:(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z)");
        Matcher matcher = pattern.matcher(playlistContent);

        if (matcher.find()) {
            String dateTimeStr = matcher.group(1);
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = sdf.parse(dateTimeStr);

                TimeZone localTimeZone = TimeZone.getDefault();
                long offset = localTimeZone.getOffset(date.getTime());
                // The result is local wall-clock time encoded as milliseconds, not a true epoch
                // value. For a zone at +1 h it is the UTC value plus 3600000, which
                // updateUIWithStreamTime then formats in UTC.
                return date.getTime() + offset;
            } catch (ParseException e) {
                Log.e("PlayerFragment", "Failed to parse date: " + e.getMessage());
            }
        }
        return 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops but keeps the player instance so onResume can re-prepare it. Clearing the handler
        // drops pending retries and time ticks.
        if (player != null) {player.setPlayWhenReady(false);
            player.stop();
            isPlaying = false;}
        if (wakeLock != null && wakeLock.isHeld()) { wakeLock.release();}
        handler.removeCallbacksAndMessages(null);}

    @Override
    public void onResume() {
        super.onResume();
        // Marks isPlaying before the player reports READY. The time loop itself restarts only when
        // READY arrives.
        if (player != null) {player.prepare();
            player.setPlayWhenReady(true);
            isPlaying = true;}
        // Pokretanje wakeLocka = resuma
        if (wakeLock != null) {wakeLock.acquire();}}
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shutdown lets already-queued worker tasks finish but accepts no new ones. The server is
        // stopped last.
        if (player != null) {player.release();
            player = null;}
        if (wakeLock != null && wakeLock.isHeld()) {wakeLock.release();}

        handler.removeCallbacksAndMessages(null);
        executorService.shutdown();
        if (server != null) {server.stop();}
    }

    private long convertToUnixTimestamp(String dateStr) {

        // Expected text: fourteen digits, a space, then an RFC 822 offset such as +0200. That
        // parsed offset fixes the instant, so the zone set on the next line does not change a
        // successful result. Milliseconds are truncated to seconds, and a failure returns 0.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
        try {
            Date date = sdf.parse(dateStr);
            return date.getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
    public void pause() {
        // No null check, so the player must exist. Called from the bridge on the main thread.
        player.pause();
    }

    public void play() {
        player.play();
    }


    /**
     * Fully releases and rebuilds the player, then loads the URL through its HLS factory.
     */
    public void playFromURL(String url) {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            if (player != null) {
                player.setPlayWhenReady(false);
                player.stop();
                player.clearMediaItems();
            player.release();
                player = null;
            }

            initializePlayer();
            MediaItem mediaItem = MediaItem.fromUri(url);
            player.setMediaItem(mediaItem);
            player.addListener(new Player.Listener() {
                // One-shot listener: on the first READY it seeks to 0, the start of the playlist
                // window, and removes itself so later READY events don't rewind. On error it also
                // removes itself, so a retried prepare no longer seeks.
                @Override
                public void onPlaybackStateChanged(@Player.State int state) {
                    if (state == Player.STATE_READY) {
                        player.seekTo(0);
                        player.setPlayWhenReady(true);
                        player.removeListener(this);
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    Log.e("PlayerFragment", "Error occurred: " + error.getMessage());
                    player.removeListener(this);
                    retryPlayback();
                }
            });
            player.prepare();
            player.setPlayWhenReady(true);

        } else {
            Log.e("PlayerFragment", "Nevalidan URL: " + url);
            Toast.makeText(getContext(), "Nevalidan URL", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Reuses the existing player: it replaces the item, seeks to 0 ms and sets play-when-ready. If
     * player is null it only prints the URL.
     */
    public void playEPG(String url, long epgdatastart) {
        if (player != null) {
            MediaItem mediaItem = MediaItem.fromUri(url);
            player.setMediaItem(mediaItem);
            long startPositionMs = 0;
            player.seekTo(startPositionMs);
            player.setPlayWhenReady(true);}
        System.out.println(url);
    }
}
