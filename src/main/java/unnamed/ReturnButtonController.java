/*
 * Keeps a short history of reader pages, each a page id plus index, behind a return button.
 * pushEntry adds a page unless it equals the top entry, records the time and rearms a 60-second
 * timer on the main looper. A click pops the newest entry and passes it to the listener. When the
 * timer fires, the history is cleared and the button disabled. saveState and restoreState carry
 * the stack and timestamp across recreation, and pause and resume stop and re-check the timer.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.feuertrutz.brandschutzatlas.R;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

public class ReturnButtonController {

    private Stack<BackEntry> backStack = new BoundedStack<>(5);
    private BackEntryListener listener = null;
    private Handler handler = new Handler(Looper.getMainLooper());
    private ImageView returnButton;
    /**
     * Wall-clock time of the last accepted push; pops do not update it.
     */
    private long lastEntryTimestamp;

    private View.OnClickListener clickListener = view -> onReturnClick(view);

    private Runnable timeoutRunnable = () -> clearHistory();

    public ReturnButtonController(Activity activity) {
        returnButton = activity.findViewById(R.id.reader_return);
        returnButton.setOnClickListener(clickListener);
    }

    /**
     * The button is disabled while the stack is empty, so a click normally finds an entry to pop.
     */
    private void onReturnClick(View view) {
        BackEntry backEntry = backStack.pop();
        if (backEntry != null && listener != null) {
            listener.onBackEntry(backEntry.getPageId(), backEntry.getPageIndex());
        }
        refreshTimeout();
    }

    private void clearHistory() {
        backStack.clear();
        setButtonEnabled(false);
    }

    private void setButtonEnabled(boolean value) {
        returnButton.setEnabled(value);
    }

    /**
     * Within 60 s of the last push, this enables the button and reposts the clear timer for a full
     * 60 s from now, so a pop also postpones clearing. Past 60 s it only disables the button and
     * leaves the stack as it is. The empty-stack check runs last so it overrides any enable.
     */
    private void refreshTimeout() {
        if (System.currentTimeMillis() - lastEntryTimestamp > 60000L) {
            setButtonEnabled(false);
        } else {
            setButtonEnabled(true);
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 60000L);
        }

        if (backStack.size() == 0) {
            setButtonEnabled(false);
        }

    }

    public void pushEntry(long pageId, int pageIndex) {
        BackEntry backEntry = new BackEntry(pageId, pageIndex);

        BackEntry previous = null;
        try {
            // Stack.peek throws EmptyStackException on an empty stack; previous then stays null
            // and the new entry is pushed.
            previous = backStack.peek();
        } catch (EmptyStackException e) {
            // empty stack: there is no previous entry
        }

        // Only consecutive duplicates are skipped. Pushing page 7 twice in a row stores it once,
        // but 7, 8, 7 stores three entries.
        if (!backEntry.equals(previous)) {
            backStack.push(backEntry);
            lastEntryTimestamp = System.currentTimeMillis();
            refreshTimeout();
        }
    }

    /**
     * Expects a bundle written by saveState; if the list is missing, addAll gets null and throws.
     * Entries are appended in saved order, and the timer is not rearmed until resume.
     */
    public void restoreState(Bundle savedInstanceState) {
        ArrayList<BackEntry> list = savedInstanceState.getParcelableArrayList(
                "STATE_BACK_STACK");
        backStack.addAll(list);
        lastEntryTimestamp = savedInstanceState.getLong("STATE_LAST_ENTRY_ADDED_TIMESTAMP");
    }

    /**
     * Copies the stack in iteration order, bottom entry first, so restoreState rebuilds the same
     * order.
     */
    public void saveState(Bundle outState) {
        outState.putParcelableArrayList("STATE_BACK_STACK", new ArrayList<BackEntry>(backStack));
        outState.putLong("STATE_LAST_ENTRY_ADDED_TIMESTAMP", lastEntryTimestamp);
    }

    /**
     * Re-evaluates against elapsed wall time, so a pause longer than 60 s leaves the button
     * disabled.
     */
    public void resume() {
        refreshTimeout();
    }

    /**
     * Drops the pending clear so it cannot fire while paused.
     */
    public void pause() {
        handler.removeCallbacks(timeoutRunnable);
    }

    public void setListener(BackEntryListener listener) {
        this.listener = listener;
    }

    /**
     * INVISIBLE keeps the button's layout space.
     */
    public void setButtonVisible(boolean visible) {
        returnButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public interface BackEntryListener {
        public void onBackEntry(long pageId, int pageIndex);
    }

    /**
     * The parcel layout is the id as a long followed by the index as an int. The Parcel
     * constructor must read in the same order writeToParcel writes.
     */
    private static class BackEntry implements Parcelable {
        private int pageIndex;
        private long pageId;

        // recreates entries from a Parcel
        public static final Parcelable.Creator<BackEntry> CREATOR = new Parcelable.Creator<BackEntry>() {
            @Override
            public BackEntry createFromParcel(Parcel in) {
                return new BackEntry(in);
            }

            @Override
            public BackEntry[] newArray(int size) {
                return new BackEntry[size];
            }
        };

        BackEntry(long pageId, int pageIndex) {
            setPageId(pageId);
            setPageIndex(pageIndex);
        }

        BackEntry(Parcel in) {
            pageId = in.readLong();
            pageIndex = in.readInt();
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public long getPageId() {
            return pageId;
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Entries match on equal page id and page index; pushEntry uses this to skip repeats.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj instanceof BackEntry) {
                BackEntry entry = (BackEntry) obj;
                return this.getPageId() == entry.getPageId()
                        && this.getPageIndex() == entry.getPageIndex();

            }
            return false;
        }

        public void setPageId(long pageId) {
            this.pageId = pageId;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeLong(pageId);
            out.writeInt(pageIndex);
        }
    }
}
