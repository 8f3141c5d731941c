/*
 * Producer side of a result task: hands out one task through getTask and forwards each result or
 * exception to it, with the try variants returning the task's boolean outcome.
 */
package unnamed;

import androidx.annotation.RecentlyNonNull;

public class CompletionSource<TResult> {
    /**
     * The single task that every getTask call returns, so all consumers see the same completion.
     */
    private final ResultTaskImpl<TResult> taskSource = new ResultTaskImpl<>();

    public ResultTask<TResult> getTask() {
        return taskSource;
    }

    public void setException(@RecentlyNonNull Exception e) {
        taskSource.setException(e);
    }

    public void setResult(TResult result) {
        taskSource.setResult(result);
    }

    public boolean trySetException(@RecentlyNonNull Exception e) {
        return taskSource.trySetException(e);
    }

    public boolean trySetResult(TResult result) {
        return taskSource.trySetResult(result);
    }
}
