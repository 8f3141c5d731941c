/*
 * Declares the callbacks for per-version events, an error that carries its ErrorInfo and a change,
 * each naming its Document and Version, with a no-op adapter so a listener can override only the
 * events it handles.
 */
package unnamed;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

/**
 * What the library tells its listeners about single versions.
 */
public class VersionEvents {

    public interface Listener {
        void onVersionError(Document document, Version version, ErrorInfo errorInfo);

        void onVersionChanged(Document document, Version version);
    }

    /** A listener that ignores every event; subclasses override what they need. */
    public static class ListenerAdapter implements Listener {
        @Override
        public void onVersionError(Document document, Version version, ErrorInfo errorInfo) {
        }

        @Override
        public void onVersionChanged(Document document, Version version) {
        }
    }
}
