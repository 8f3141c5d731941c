/*
 * Plays one audio item at a time with an Android MediaPlayer and reports its state to observers
 * through LiveData that starts at STOP. play checks that the version's media map lists the id with
 * an audio/ type, stops any current playback, and opens a new player on a URL built from the
 * server address; the state turns to PLAY only when asynchronous preparation finishes. stop, pause
 * and resume all act on that single player, and completion calls stop, which releases it. State
 * changes use setValue, so these calls belong on the main thread.
 */
package unnamed;

import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.softproduct.mylbw.model.VersionInfo;

import de.welralia.lookup.App;

import java.io.IOException;

/**
 * The reader's AudioPlayer for the audio embedded in a document's pages. It streams the audio from
 * the server's media file (files/media-&lt;id&gt;, the file that DataManager.loadMedia downloads).
 */
public class DocumentAudioPlayer implements AudioPlayer {
    private static final String STATE_AUDIO = "STATE_AUDIO_STATE";
    private final DataManager dataManager;
    private final MutableLiveData<State> state = new MutableLiveData<>(State.STOP);
    private MediaPlayer mediaPlayer;

    public DocumentAudioPlayer(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    @Override
    public LiveData<State> getState() {
        return state;
    }

    @Override
    public void play(long versionId, long mediaId) {
        // An unknown version or a media id missing from its map gives a null type, and the call
        // returns without touching any playback that is already running.
        VersionInfo info = dataManager.getVersionInfo(versionId);
        String type = info == null ? null : info.getMedia().get(mediaId);
        if (type == null || !type.startsWith("audio/")) {
            return;
        }
        stop();
        String server = App.getSettings().getServerUrl();
        MediaPlayer player = new MediaPlayer();
        try {
            // A slash is added only when the server value lacks one, so a value with and one
            // without a trailing "/" both end in ".../files/media-42" for media id 42.
            player.setDataSource((server.endsWith("/") ? server : server + "/") + "files/media-" + mediaId);
        } catch (IOException e) {
            // A player that cannot take the source is released; the state stays at the STOP that
            // stop() just set.
            player.release();
            return;
        }
        // Playing starts once the stream is prepared; a stop before that releases the player.
        player.setOnPreparedListener(p -> {
            p.start();
            state.setValue(State.PLAY);
        });
        player.setOnCompletionListener(p -> stop());
        player.prepareAsync();
        // Stored at once, so a new play() while this one is still preparing releases it before
        // opening the next.
        mediaPlayer = player;
    }

    @Override
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state.setValue(State.STOP);
    }

    @Override
    public void pause() {
        // Acts only from PLAY, so a player that is still preparing, and so still reported as STOP,
        // is left alone.
        if (state.getValue() == State.PLAY) {
            mediaPlayer.pause();
            state.setValue(State.PAUSE);
        }
    }

    @Override
    public void resume() {
        if (state.getValue() == State.PAUSE) {
            mediaPlayer.start();
            state.setValue(State.PLAY);
        }
    }

    @Override
    public void saveState(Bundle outState) {
        // The state is stored as text through String.valueOf.
        outState.putString(STATE_AUDIO, String.valueOf(state.getValue()));
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Playback does not survive a restart of the screen.
        state.setValue(State.STOP);
    }
}
