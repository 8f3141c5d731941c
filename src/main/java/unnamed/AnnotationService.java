package unnamed;

import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.App;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Operations on annotation groups. The server calls run off the main thread; their results go to
 * the group listeners.
 */
public class AnnotationService {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void addGroupListener(GroupOperationListener listener) {
        App.getInstance().getEvents().addListener(listener);
    }

    public void removeGroupListener(GroupOperationListener listener) {
        App.getInstance().getEvents().removeListener(listener);
    }

    /** The id of the annotation sync session; null while there is none. */
    public String getSessionId() {
        // TODO(annotations): the current annotation sync session
        return null;
    }

    /** Makes the group the one that new annotations go to. */
    public void selectGroup(String groupUuid) {
        // TODO(annotations): store the selected group
    }

    public void createGroup(Group group) {
        // TODO(annotations): store the new group and send it to the server
    }

    public void updateGroup(Group group) {
        // TODO(annotations): store the changed group and send it to the server
    }

    public void deleteGroup(String groupUuid) {
        // TODO(annotations): delete the group here and on the server, then onDeleteSuccess
    }

    public void setAnnotationGroups(Annotation annotation, List<String> groupUuids) {
        // TODO(annotations): store the annotation's groups and send them to the server
    }

    public void unsubscribe(String groupUuid) {
        // TODO(annotations): unsubscribe on the server, then onUnsubscribeSuccess or onUnsubscribeError
    }

    public void stopSharing(Group group) {
        executor.execute(() -> new ShareGroupRequest(App.getConnectionProvider(), group.getUuid()).execute());
    }
}
