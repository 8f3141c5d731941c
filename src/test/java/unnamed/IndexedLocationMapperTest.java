/*
 * Tests how IndexedLocationMapper turns a range of global offsets into one line that names the
 * file and local offset at each end, using a table of file start offsets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class IndexedLocationMapperTest {

    @Test
    public void buildLinesNamesTheFileAndOffsetOfEachEnd() {
        IndexedLocationMapper mapper = new IndexedLocationMapper(null, false) {
        };
        IndexedLocationMapper.OffsetTable offsets = mapper.loadOffsets("[[0, \"src/a.txt\"], [100, \"src/b.txt\"]]");
        // Offset 5 falls in src/a.txt, which starts at 0, giving 5; offset 150 falls in src/b.txt,
        // which starts at 100, giving 50; the common "src" is written once, ahead of each
        // remainder.
        assertEquals(Collections.singletonList("src,/a.txt:5,/b.txt:50"),
                mapper.buildLines(Arrays.asList(new LocationRange(5, 150)), offsets));
    }
}
