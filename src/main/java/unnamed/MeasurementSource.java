/*
 * Extends the measurement base with a config getter, a listener setter, first and last batches and
 * a count.
 */
package unnamed;

import com.google.android.gms.internal.measurement.b2;
import com.google.android.gms.internal.measurement.w1;

public interface MeasurementSource extends MeasurementBase {
    w1 getConfig();

    void setListener(b2 listener);

    MeasurementBatch getLastBatch();

    int getCount();

    MeasurementBatch getFirstBatch();
}
