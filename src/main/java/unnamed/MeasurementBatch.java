package unnamed;

/**
 * One batch of measurements.
 */
public interface MeasurementBatch {
}
