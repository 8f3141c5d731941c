/*
 * Runs one server call on the calling thread. execute first lets the subclass load local data,
 * then has it fill a RequestBuilder aimed at the configured server URL, sends the request with the
 * stored auth token, and parses the reply with Gson into responseType. A failure thrown as
 * ErrorInfo goes to onError and skips onSuccess; otherwise the parsed result goes to onSuccess.
 */
package unnamed;

import android.util.Log;

import de.welralia.lookup.App;

/**
 * A server call: the subclass fills the request, and gets the answer, mapped to responseType, in
 * onSuccess, or the error in onError.
 */
public abstract class ApiRequest<T> {
    private static final String TAG = "ApiRequest";
    private final ConnectionProvider connectionProvider;
    private ApiCalls.Type requestType;
    private String authToken;
    /**
     * Set by the subclass; this is the class Gson parses the reply text into.
     */
    protected Class<T> responseType;

    public ApiRequest(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    protected void setRequestType(ApiCalls.Type requestType) {
        this.requestType = requestType;
    }

    protected void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    protected Session getSession() {
        return App.getSession();
    }

    protected App getApp() {
        return App.getInstance();
    }

    protected abstract void buildRequest(RequestBuilder builder);

    /** Loads the local data that the answer is applied to; runs before the request is sent. */
    protected void loadGroup() {
    }

    protected void onSuccess(T resource) {
    }

    protected void onError(ErrorInfo errorInfo) {
        // The label is null unless the subclass called setRequestType.
        Log.w(TAG, requestType + " failed: " + errorInfo.getMessage());
    }

    /** Blocked-reader errors are shown by the screens themselves. */
    protected boolean shouldHandleError(ErrorInfo errorInfo) {
        return !ErrorMessages.isReaderBlockedException(errorInfo);
    }

    /** Runs the call on the calling thread. */
    public void execute() {
        // Runs before buildRequest, so the subclass can use what it loaded while filling the
        // request.
        loadGroup();
        RequestBuilder builder = new RequestBuilder(App.getSettings().getServerUrl());
        buildRequest(builder);
        T result;
        try {
            // Only ErrorInfo is caught here; any other exception from sending or parsing reaches
            // the caller of execute.
            result = RequestBuilder.GSON.fromJson(builder.send(authToken), responseType);
        } catch (ErrorInfo e) {
            onError(e);
            return;
        }
        onSuccess(result);
    }
}
