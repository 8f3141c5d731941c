/*
 * Each call returns a new random version-4 UUID as its 36-character string.
 */
package unnamed;

import java.util.UUID;

/**
 * Makes a new device identifier (ifv).
 */
public class IfvGenerator {

    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
