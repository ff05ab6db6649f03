/*
 * Builds a coverage with fixed grid metadata, changing only the cell depth, the layer text and the
 * cell blob. It writes the tuple list through a StAX writer into a string and compares the text.
 * The tests show that sub-byte cells are unpacked starting at the high bit and that multi-byte
 * cells are read big-endian. With more than one layer, values within a cell are joined by commas
 * and cells are separated by spaces.
 */
package oracle.spatial.wcs.beans.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringWriter;
import java.sql.Blob;

import javax.sql.rowset.serial.SerialBlob;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

import oracle.spatial.ows.exception.OWSException;

/** The tuple list RectifiedGridCoverage writes from the cells the database returns. */
public class RectifiedGridCoverageTest {

    private static String tuples(String cellDepth, String layers, Blob cells) throws Exception {
        RectifiedGridCoverage c = new RectifiedGridCoverage(AbstractCoverage.SUBTYPE.RectifiedGridCoverage, "c", "srs", "E N", "m m",
                "0", "8", "0", "7", "1 0", "0", "1", "0", "0", "0 -1", "d", layers, cellDepth, cells, null, "1");
        StringWriter out = new StringWriter();
        XMLStreamWriter sw = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        c.writeTupleList(sw);
        // The writer may buffer, so it is flushed before the StringWriter is read.
        sw.flush();
        return out.toString();
    }

    @Test
    void subByteCellsAreUnpackedFromTheHighBit() throws Exception {
        // 0xC5 is 1100 0101. At 1BIT that gives each bit; at 2BIT the pairs 11 00 01 01 give 3 0 1
        // 1; at 4BIT the nibbles 1100 and 0101 give 12 and 5.
        byte[] cells = {(byte) 0xC5};
        assertEquals("1 1 0 0 0 1 0 1", tuples("1BIT", "1|a", new SerialBlob(cells)));
        assertEquals("3 0 1 1", tuples("2BIT", "1|a", new SerialBlob(cells)));
        assertEquals("12,5", tuples("4BIT", "1,2|a,b", new SerialBlob(cells)));
    }

    @Test
    void signedAndWideCellsAreReadBigEndian() throws Exception {
        byte[] cells = {(byte) 0xFF, (byte) 0xFE, 0x01, 0x00};
        // FF FE read as one signed value is -2 and as unsigned is 65534. 01 00 is 256 either way.
        assertEquals("-2 256", tuples("16BIT_S", "1|a", new SerialBlob(cells)));
        assertEquals("65534 256", tuples("16BIT_U", "1|a", new SerialBlob(cells)));
        // At 8BIT_S with four layers, FF and FE become -1 and -2, giving one comma-joined cell.
        assertEquals("-1,-2,1,0", tuples("8BIT_S", "1,2,3,4|a,b,c,d", new SerialBlob(cells)));
    }

    @Test
    void unreadableCellsFailTheCoverage() throws Exception {
        SerialBlob freed = new SerialBlob(new byte[] {1});
        // Reading a freed SerialBlob throws, and the coverage must report that as an OWSException.
        freed.free();
        assertThrows(OWSException.class, () -> tuples("8BIT_U", "1|a", freed));
    }
}
