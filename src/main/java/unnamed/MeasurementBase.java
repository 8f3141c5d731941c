package unnamed;

/**
 * Base of the measurement types.
 */
public interface MeasurementBase {
}
