/*
 * Checks that KeyValueFileReader reads a key=value file in the given charset into a map and
 * rejects a line without a delimiter.
 */
package dorvilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyValueFileReaderTest {
    @Test
    void readsKeyValueFileWithBom(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("input.txt");
        // The BOM is dropped, the literal backslash-n becomes a line break and the blank line is
        // skipped. Only the first = splits the line, and the lone dot ends input, so After=1 is
        // never read.
        Files.write(file, ("\uFEFFItemName0=Zeile 1\\nZeile 2\r\n\r\nNote=a=b\r\n.\r\nAfter=1\r\n").getBytes("UTF-16LE"));
        Map read = KeyValueFileReader.readFile(file.toString(), "UTF-16LE");
        assertEquals(Map.of("ItemName0", "Zeile 1\nZeile 2", "Note", "a=b"), read);

        Files.writeString(file, "Key=Value\nno delimiter\n");
        assertThrows(Exception.class, () -> KeyValueFileReader.readFile(file.toString(), "UTF-8"));
    }
}
