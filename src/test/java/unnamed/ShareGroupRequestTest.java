/*
 * Runs ShareGroupRequest, which stops the sharing of a group, against a local BackendServer: the
 * app is pointed at that server, a listener on the app's events records the outcomes as text, and
 * the tests check both the server's state and the group stored in the local database. On success
 * the share is cleared in both places and one change event is sent; when the server does not know
 * the group, its error key is reported and the local group stays shared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.softproduct.mylbw.model.Group;

import backend.BackendServer;
import de.welralia.lookup.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareGroupRequestTest {
    /**
     * One server per test, started in setUp and stopped in tearDown.
     */
    private final BackendServer server = new BackendServer();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.start();
        App.getSettings().setServerOverride(server.getBaseUrl());
        // The listener records only stop-share outcomes, as "changed" or "error" lines with the
        // group's uuid.
        App.getInstance().getEvents().addListener(new GroupOperationListener() {
            @Override
            public void onStopShareSuccess(String uuid) {
                events.add("changed " + uuid);
            }

            @Override
            public void onStopShareError(String uuid, ErrorInfo errorInfo) {
                events.add("error " + uuid + " " + errorInfo.getMessage());
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Saves a group that is shared under a share name, so a test can see both fields cleared; the
     * uuid is read from the saved group.
     */
    private Group storeSharedGroup() {
        Group group = new Group();
        group.setName("Team");
        group.setShared(true);
        group.setShareName("Team notes");
        App.getDatabase().save(group);
        return group;
    }

    @Test
    public void stopSharingClearsTheShareOnTheServerAndLocally() {
        Group group = storeSharedGroup();
        // The server is told about the group as well; without this it answers with its not-found
        // error, which the second test relies on.
        server.putGroup(group.getUuid(), "Team", "Team notes");

        // The assertions follow directly, so execute has to finish its work, events included,
        // before it returns.
        new ShareGroupRequest(App.getConnectionProvider(), group.getUuid()).execute();

        assertFalse(server.isShared(group.getUuid()));
        Group stored = App.getDatabase().findGroup(group.getUuid());
        assertFalse(stored.isShared());
        assertNull(stored.getShareName());
        // The name is kept; only the share flag and share name are cleared.
        assertEquals("Team", stored.getName());
        assertEquals(List.of("changed " + group.getUuid()), events);
    }

    @Test
    public void anUnknownGroupReportsTheServersErrorKey() {
        Group group = storeSharedGroup();

        new ShareGroupRequest(App.getConnectionProvider(), group.getUuid()).execute();

        // The error listener receives the server's key, group.not.found, as the ErrorInfo message.
        assertEquals(List.of("error " + group.getUuid() + " group.not.found"), events);
        // A failed request leaves the local group shared.
        assertTrue(App.getDatabase().findGroup(group.getUuid()).isShared());
    }
}
