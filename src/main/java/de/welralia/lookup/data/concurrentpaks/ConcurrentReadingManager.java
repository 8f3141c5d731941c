package de.welralia.lookup.data.concurrentpaks;

/**
 * A service of the app; App creates one and hands it out.
 */
public class ConcurrentReadingManager {
}
