/*
 * Controls playback of a version's embedded audio media. The state is exposed as LiveData, so
 * observers are told of each change to STOP, PLAY or PAUSE. saveState and restoreState carry
 * playback across recreation of the screen.
 */
package unnamed;

import android.os.Bundle;

import androidx.lifecycle.LiveData;

/**
 * Plays a document's audio; the state tells the reader whether to show its audio button.
 */
public interface AudioPlayer {

    enum State {
        STOP,
        PLAY,
        PAUSE
    }

    LiveData<State> getState();

    /** Plays the version's embedded media of that id, where it is audio. */
    void play(long versionId, long mediaId);

    void stop();

    void pause();

    void resume();

    void saveState(Bundle outState);

    void restoreState(Bundle savedInstanceState);
}
