/*
 * Declares the single callback through which an owner of cached content hears that its source
 * changed.
 */
package unnamed;

/**
 * Owns cached content and is told when its source changes.
 */
interface CacheOwner {
    void onContentChanged();
}
