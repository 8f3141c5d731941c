package unnamed;

import androidx.collection.LongSparseArray;

/**
 * A map from long keys to values, such as the expanded state of each version row.
 */
public class LongKeyedBooleanMap<E> extends LongSparseArray<E> {
}
