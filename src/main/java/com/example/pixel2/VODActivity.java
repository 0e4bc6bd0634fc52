/*
 * Plays one video-on-demand stream whose URL and title arrive as intent extras. onCreate builds
 * the ExoPlayer first, then links the title to the controller's visibility, then passes the URL to
 * playVOD. playVOD picks a streaming format from the extension of the URI's last path segment. The
 * activity closes itself when no URL is given or playback ends. onPause, onResume and onDestroy
 * stop, re-prepare and finally release the single player held in the field.
 */
package com.example.pixel2;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

public class VODActivity extends AppCompatActivity {

    private ExoPlayer player;
    private StyledPlayerView playerView;
    private TextView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod);

        playerView = findViewById(R.id.vodPlayerView);
        titleTextView = findViewById(R.id.exo_title);

        // Set the VOD title to the TextView
        String vodTitle = getIntent().getStringExtra("VOD_TITLE");
        if (vodTitle != null) {
            titleTextView.setText(vodTitle);
        }

        // Inicijalizacija playera
        initializePlayer();

        // The title follows the controls: it is visible only while they are, and removed from
        // layout otherwise.
        playerView.setControllerVisibilityListener(new StyledPlayerView.ControllerVisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                if (visibility == View.VISIBLE) {
                    // Show the title when the player controls are visible
                    titleTextView.setVisibility(View.VISIBLE);
                } else {
                    // Hide the title when the player controls are hidden
                    titleTextView.setVisibility(View.GONE);
                }
            }
        });

        // Učitaj URL iz Intent-a
        String vodUrl = getIntent().getStringExtra("VOD_URL");
        // With no URL the activity finishes right away; the player built above is still released
        // in onDestroy.
        if (vodUrl != null) {
            playVOD(vodUrl);
        } else {
            Toast.makeText(this, "Nevalidan URL", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initializePlayer() {
        // The player is kept in a field so playVOD and the lifecycle callbacks act on the same
        // instance.
        player = new ExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(this)).build();
        playerView.setPlayer(player);
        playerView.setKeepScreenOn(true);
        playerView.setControllerAutoShow(true);

        // Listener for player events
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Only the ended state closes the screen; errors just show a toast and leave the
                // activity open.
                if (state == Player.STATE_ENDED) {
                    finish(); // Close the activity if playback has ended
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Toast.makeText(VODActivity.this, "Error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void playVOD(String url) {
        Uri uri = Uri.parse(url);
        MediaSource mediaSource = buildMediaSource(uri);
        // The source must be set before prepare, and playWhenReady then starts playback once
        // enough is buffered.
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true); // Auto-play
    }

    private MediaSource buildMediaSource(Uri uri) {
        MediaSourceFactory mediaSourceFactory;
        // The query string is not part of the segment, so a path ending in /v/index.m3u8 followed
        // by ?t=1 gives index.m3u8 and selects HLS. The segment is null when the URI has no path.
        String path = uri.getLastPathSegment();

        // The match is case-sensitive, so a file ending in .M3U8 falls through to the progressive
        // source.
        if (path != null && path.endsWith(".m3u8")) {
            mediaSourceFactory = new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory());
        } else if (path != null && path.endsWith(".mpd")) {
            mediaSourceFactory = new DashMediaSource.Factory(new DefaultHttpDataSource.Factory());
        } else if (path != null && path.endsWith(".ism")) {
            mediaSourceFactory = new SsMediaSource.Factory(new DefaultHttpDataSource.Factory());
        } else {
            // Default to progressive media source for MP4 or other files
            mediaSourceFactory = new ProgressiveMediaSource.Factory(new DefaultHttpDataSource.Factory());
        }

        // Each branch uses a default HTTP data source, so the URI must be http or https.
        return mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.setPlayWhenReady(false);
            // stop frees buffers but keeps the media source set in playVOD, which lets onResume
            // prepare it again.
            player.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate, when the player is already prepared; prepare then
        // has no effect.
        if (player != null) {
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // After release the player must not be used again.
            player.release();
        }
    }
}
