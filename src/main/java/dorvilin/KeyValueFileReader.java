/*
 * Reads a simple line-based key=value file into a HashMap of strings. Any byte order mark is
 * stripped first, but the text is always decoded with the encoding the caller passes. A line
 * consisting of "." ends the input early, and blank lines are skipped. Any other line without '='
 * aborts the read with its bytes shown. Literal backslash-n sequences in values become real
 * newlines, and a repeated key keeps its last value.
 */
package dorvilin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

public abstract class KeyValueFileReader {
    public static Map readFile(String path, String encoding) throws Exception {
        // setInclude(false) drops a detected BOM, so it cannot end up as part of the first key.
        BOMInputStream bis = BOMInputStream.builder()
                        .setFile(path)
                        .setByteOrderMarks(
                                ByteOrderMark.UTF_8,
                                ByteOrderMark.UTF_16BE,
                                ByteOrderMark.UTF_16LE,
                                ByteOrderMark.UTF_32BE,
                                ByteOrderMark.UTF_32LE)
                        .setInclude(false)
                        .get();

        try(BufferedReader br = new BufferedReader(new InputStreamReader(bis, encoding))) {
            Map data = new HashMap();

            String line;

            while((line = br.readLine()) != null) {
                if(line.equals(".")) {
                    break;
                }

                if(line.isBlank()) {
                    continue;
                }

                int delimiter = line.indexOf('=');

                if(delimiter < 0) {
                    throw new Exception("Invalid file format, missing delimiter '=': '" + line + "', " + Arrays.toString(line.getBytes(StandardCharsets.UTF_8)));
                }

                // Splits at the first '=', so "A=b=c" gives key "A" and value "b=c". Keys are not
                // trimmed. The regex matches a backslash followed by n, so a stored "Line1\nLine2"
                // gets a real line break.
                data.put(line.substring(0, delimiter), line.substring(delimiter + 1).replaceAll("\\\\n", "\n"));
            }

            return data;
        }
    }
}
