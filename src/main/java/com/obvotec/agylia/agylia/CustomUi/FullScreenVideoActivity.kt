/*
 * Plays a local video file full screen with ExoPlayer and marks the matching catalogue item
 * complete once playback ends. onCreate reads the item id, file path and start time from the
 * intent and builds the player. A listener watches for the ended state and updates the record
 * through RealmDB. playbackPosition carries the position across pause, stop and recreation:
 * onPause captures it, it is saved under "timer", and it is used to seek when the player is
 * rebuilt or the state is restored. The player is released in onPause on API 23 and below, and in
 * onStop above that.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.app.Activity
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.RealmDB
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import java.io.File

class FullScreenVideoActivity : Activity()  {
    /**
     * Null whenever the player has been released; onResume treats null as the sign to rebuild it.
     */
    private var player: SimpleExoPlayer? = null
    private var playerView: PlayerView? = null
    var itemId = ""
    internal var path: String = ""
    /**
     * Start offset in milliseconds, taken from the "TIME" extra, 0 when absent.
     */
    internal var time: Int = 0
    /**
     * Last known position in milliseconds, written in onPause and in onRestoreInstanceState.
     */
    var playbackPosition = 0L

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fullscreen_videoview)
        playerView = findViewById(R.id.player_view)
        // The ITEM and PATH extras are required; if either is missing, this throws.
        itemId = intent.getStringExtra("ITEM")!!
        path = intent.getStringExtra("PATH")!!
        time = intent.getIntExtra("TIME", 0)
        initializePlayer()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    private fun initializePlayer() {
        player = SimpleExoPlayer.Builder(this, DefaultRenderersFactory(this))
            .setTrackSelector(DefaultTrackSelector(this))
            .setLoadControl(DefaultLoadControl())
            .build()
        playerView!!.player = player
        player!!.playWhenReady = true
        // Sets the start point before any media is given; with TIME 15000, playback begins 15 s
        // into window 0.
        player!!.seekTo(0, time.toLong())
        val file = File(path)
        // If no file exists at the path, the player is still created and attached to the view but
        // gets no media and no listener, so the item is never marked complete.
        if (file.exists()) {
            val uri = Uri.fromFile(file)
            val mediaSource = buildMediaSource(uri)
            // resetPosition false keeps the seek made above instead of starting at 0, and
            // resetState false keeps the current player state.
            player!!.prepare(mediaSource, false, false)
            initFullscreenButton()
            player!!.addListener(eventListener)
        }
    }

    private fun initFullscreenButton() {
    }

    /**
     * Of these callbacks, only the state callback acts; it links the end of playback to the
     * catalogue record.
     */
    var eventListener: Player.Listener = object : Player.Listener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            // Do nothing.

        }

        override fun onLoadingChanged(isLoading: Boolean) {
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
        override fun onPlayerError(error: PlaybackException) {}

        override fun onRepeatModeChanged(repeatMode: Int) {}

        override fun onTracksChanged(
            tracks: Tracks
        ) {
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {

                }
                Player.STATE_ENDED -> {
                    // Playback finished: mark the catalogue item as complete
                    val agyliaApplication = this@FullScreenVideoActivity.application as AgyliaApplication
                    // The lookup may return null, for example for an unknown id, and then nothing
                    // is marked.
                    val catalogueItem =
                        RealmDB(agyliaApplication).getCatalogItemViaIdOrNull(
                            itemId
                        )
                    catalogueItem?.itemComplete(agyliaApplication)
                }
            }
        }

        fun onTimelineChanged(timeline: Timeline, manifest: Any?) {
            // Do nothing.
        }


        fun onPositionDiscontinuity() {

        }

        override fun onPositionDiscontinuity(reason: Int) {

        }
    }

    /**
     * Reads the file as one progressive stream through a default data source; the second argument
     * is its user agent string.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        return ProgressiveMediaSource.Factory(
            DefaultDataSourceFactory(this, "ua")
        )
            .createMediaSource(MediaItem.fromUri(uri))
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Stores the position captured in the last onPause, in milliseconds.
        savedInstanceState.putLong("timer", playbackPosition);
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        playbackPosition = savedInstanceState.getLong("timer")
        // Runs after onCreate has built a new player, so this moves playback from the TIME offset
        // to the saved position.
        player!!.seekTo(playbackPosition)
    }

    override fun onResume() {
        super.onResume()
        // A player released in onPause or onStop is built again, at the position captured then.
        if (player == null) {
            initializePlayer()
            // The rebuild first seeks to the TIME offset; this then moves to the position captured
            // in onPause, for example 42000 ms instead of a starting 0.
            player!!.seekTo(playbackPosition)
        }
    }

    override fun onPause() {
        super.onPause()
        // Captured before any release, so onResume can seek back to it.
        playbackPosition = player!!.currentPosition

        // On API 23 and below the player is released here. Above that, onStop releases it, so the
        // player stays alive while the activity is paused but still visible.
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }


    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }

    /**
     * The null check lets the onPause and onStop paths both reach this without releasing the same
     * player twice.
     */
    private fun releasePlayer() {
        if (player != null) {
            player!!.release()
            player = null
        }
    }

}
