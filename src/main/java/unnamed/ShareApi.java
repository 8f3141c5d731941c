/*
 * Requests a page's share text from the server and passes the result to the registered listeners.
 * Each requestShare starts its own thread running a PageShareRequest. That request's success or
 * error callback loops over the shared listener list, so listeners run on that request thread.
 */
package unnamed;

import com.google.gson.JsonObject;

import de.welralia.lookup.App;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Asks the server for a page's share text; listeners get the answer or the error, on any thread.
 */
public class ShareApi {
    /**
     * Copy-on-write, so listeners can be added or removed while a request thread walks the list.
     */
    private final List<ShareListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(ShareListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ShareListener listener) {
        listeners.remove(listener);
    }

    /** page is 1-based. */
    public void requestShare(long versionId, int page) {
        // A new thread per call, so several requests may run at once; listeners tell the answers
        // apart by versionId and page.
        new Thread(() -> new PageShareRequest(versionId, page).execute(), "page-share").start();
    }

    /** Asks the server for the share text of a version's page. */
    private class PageShareRequest extends ApiRequest<JsonObject> {
        private final long versionId;
        private final int page;

        PageShareRequest(long versionId, int page) {
            super(App.getConnectionProvider());
            setRequestType(ApiCalls.Type.SHARE_PAGE);
            this.versionId = versionId;
            this.page = page;
        }

        @Override
        protected void buildRequest(RequestBuilder builder) {
            responseType = JsonObject.class;
            // Sends the session's token as read when the request is built.
            setAuthToken(getSession().getToken());
            builder.setPath("pages");
            builder.setAction("share");
            JsonObject body = new JsonObject();
            body.addProperty("versionId", versionId);
            body.addProperty("page", page);
            builder.setBody(body);
        }

        @Override
        protected void onSuccess(JsonObject resource) {
            // Expects the answer object to carry the share text under "text".
            String text = resource.get("text").getAsString();
            for (ShareListener listener : listeners) {
                listener.onShareText(versionId, page, text);
            }
        }

        @Override
        protected void onError(ErrorInfo errorInfo) {
            // The base error handling runs only when shouldHandleError allows it, but the
            // listeners below are told of every error either way.
            if (shouldHandleError(errorInfo)) {
                super.onError(errorInfo);
            }
            for (ShareListener listener : listeners) {
                listener.onShareError(versionId, page, errorInfo);
            }
        }
    }

    public interface ShareListener {
        void onShareText(long versionId, int page, String text);

        void onShareError(long versionId, int page, ErrorInfo error);
    }
}
