/*
 * Tracks whether the reader is logged in and whether the screen is in login or registration mode.
 * The mode is kept in the SavedStateHandle under "STATE_LOGIN_TOGGLE", so it is restored after
 * recreation and defaults to LOGIN. As an Accounts listener it saves the plain login name on
 * login, and on logout resets the session and clears the stored token and user id; both cases post
 * the new state to loggedIn. The listener is removed in onCleared.
 */
package de.welralia.lookup.ui.fragment.reader;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;

import de.welralia.lookup.App;

import unnamed.AuthType;
import unnamed.Accounts;
import unnamed.Settings;
import androidx.lifecycle.MutableLiveData;
import unnamed.DeviceUtils;

class ReaderLoginViewModel extends ViewModel implements Accounts.Listener {

    private final SavedStateHandle savedState;
    private final MutableLiveData<LoginMode> loginMode;
    /**
     * Starts from the account state at construction; afterwards only the listener callbacks change
     * it.
     */
    private final MutableLiveData<Boolean> loggedIn = new MutableLiveData<>(App.getAccounts().isLoggedIn());
    private final Handler handler = new Handler(Looper.getMainLooper());

    ReaderLoginViewModel(SavedStateHandle savedStateHandle) {
        this.savedState = savedStateHandle;

        // The LiveData is backed by the handle, so the default set below also reaches it.
        loginMode = savedStateHandle.getLiveData("STATE_LOGIN_TOGGLE");
        if (savedStateHandle.get("STATE_LOGIN_TOGGLE") == null) {
            savedStateHandle.set("STATE_LOGIN_TOGGLE", LoginMode.LOGIN);
        }

        App.getAccounts().addListener(this);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        App.getAccounts().removeListener(this);
    }

    @Override
    public void onLoggedIn() {
        ReaderLoginProvider loginProvider = App.getCredentials().getLoginProvider();
        String username = App.getCredentials().getLogin();
        // Only a login that is not through a social network, and has a non-null name, is saved.
        if (loginProvider.getType() == SocialNet.NONE && username != null) {
            DeviceUtils.setSavedLogin(App.getCredentials().getLogin());
        }

        // postValue lets this callback run on any thread; observers get the value on the main
        // thread afterwards.
        loggedIn.postValue(Boolean.TRUE);
    }

    @Override
    public void onLoggedOut() {
        // Session reset happens only when an auth type is set; token and user id are cleared in
        // every case.
        if (Settings.authType != AuthType.NONE) {
            App.getSession().setUser(null);
            App.getSession().setEndpoint(App.getDefaultEndpoint());
            App.getSession().getStore().reset();
        }
        DeviceUtils.setToken(null);
        DeviceUtils.setUserId(null);

        loggedIn.postValue(Boolean.FALSE);
    }

    LiveData<LoginMode> getLoginMode() {
        return loginMode;
    }

    boolean isRegistering() {
        // Reads the current value, which may not yet reflect a setLoginMode call because postValue
        // delivers later.
        return getLoginMode().getValue() == LoginMode.REGISTRATION;
    }

    void setLoginMode(LoginMode mode) {
        // Posting to the handle-backed LiveData also stores the mode in the saved state once it is
        // delivered.
        loginMode.postValue(mode);
    }

    enum LoginMode {
        LOGIN, REGISTRATION
    }
}
