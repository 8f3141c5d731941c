package unnamed;

/**
 * Marks a source of text locations, such as IndexedLocationMapper.
 */
public interface LocationSource {
}
