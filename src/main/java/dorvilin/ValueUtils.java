/*
 * Shared parsing helpers. Numbers and dates parsed here throw on null or malformed input, and date
 * conversion uses the JVM's default time zone.
 */
package dorvilin;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public abstract class ValueUtils {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static double parseDecimal(String value) {
        // Support both comma and point (requires only one to be present)
        return Double.parseDouble(value.replaceAll(",", "."));
    }

    public static LocalDate parseLocalDate(String value) {
        return LocalDate.parse(value);
    }

    public static Date toUtilDate(LocalDate localDate) {
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
