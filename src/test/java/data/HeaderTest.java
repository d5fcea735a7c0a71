/*
 * Saves a Header to a temporary file and checks that load returns an equal object, then replaces
 * the file with ten zero bytes so load runs out of input and must throw EOFException.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HeaderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void savedHeaderLoadsEqualAndShortFileFails() throws Exception {
        File file = dir.newFile();
        Header header = new Header(3, 5, 1700000000000L, 4096L);
        header.save(file);
        assertEquals(header, Header.load(file));
        Files.write(file.toPath(), new byte[10]);
        assertThrows(EOFException.class, () -> Header.load(file));
    }
}
