/*
 * Replaces the file's whole content with "OK" or "Error", creating it if needed. An unknown
 * encoding name fails in Charset.forName before anything is written.
 */
package dorvilin;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public abstract class ResultFileWriter {
    public static void writeStatus(String path, boolean success, String encoding) throws IOException {
        String status = success ? "OK" : "Error";

        Files.writeString(Paths.get(path), status, Charset.forName(encoding), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }
}
