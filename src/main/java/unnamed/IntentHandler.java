/*
 * Checks the intent's data URI against the group-link pattern and passes the group's uuid to the
 * annotation groups' invite when the link's base equals the configured server URL.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import de.welralia.lookup.App;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles the data URI that the library screen was started with: a link of the app's server,
 * annotations/groups/&lt;uuid&gt;, invites to that shared annotation group.
 */
public class IntentHandler {
    /**
     * matches needs the whole URI to fit, so anything after the uuid, such as a query, makes it
     * fail; the greedy first group takes everything before the last annotations/groups segment.
     */
    private static final Pattern GROUP_LINK = Pattern.compile("(.*)/annotations/groups/([0-9A-Fa-f-]{1,36})");
    private final Activity activity;

    public IntentHandler(Activity activity) {
        this.activity = activity;
    }

    public void handle(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        Matcher link = GROUP_LINK.matcher(intent.getData().toString());
        // Trailing slashes are stripped from the server URL, so a setting of S/ matches a link
        // that starts with S/annotations/groups/.
        if (link.matches() && link.group(1).equals(App.getSettings().getServerUrl().replaceAll("/+$", ""))) {
            App.getAnnotationGroups().invite(link.group(2));
        }
    }
}
