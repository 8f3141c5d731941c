/*
 * Answers whether one feature is switched on.
 */
package unnamed;

/**
 * Says whether a feature is switched on.
 */
public interface FeatureCheck {
    boolean isEnabled();
}
