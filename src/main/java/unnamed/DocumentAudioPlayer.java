package unnamed;

import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * The reader's AudioPlayer for the audio embedded in a document's pages.
 */
public class DocumentAudioPlayer implements AudioPlayer {
    private static final String STATE_AUDIO = "STATE_AUDIO_STATE";
    private final DataManager dataManager;
    private final MutableLiveData<State> state = new MutableLiveData<>(State.STOP);

    public DocumentAudioPlayer(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    @Override
    public LiveData<State> getState() {
        return state;
    }

    @Override
    public void stop() {
        // TODO(reader audio): stop the playing audio.
        state.setValue(State.STOP);
    }

    @Override
    public void pause() {
        // TODO(reader audio): pause the playing audio.
        if (state.getValue() == State.PLAY) {
            state.setValue(State.PAUSE);
        }
    }

    @Override
    public void resume() {
        // TODO(reader audio): go on playing the paused audio.
        if (state.getValue() == State.PAUSE) {
            state.setValue(State.PLAY);
        }
    }

    @Override
    public void saveState(Bundle outState) {
        outState.putString(STATE_AUDIO, String.valueOf(state.getValue()));
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Playback does not survive a restart of the screen.
        state.setValue(State.STOP);
    }
}
