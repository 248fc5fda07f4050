// Stand-in for the AWS SDK's DateUtils: parses a date text in a pattern, in UTC.
package jp.cyriria.sdk.services.actionlog.aws.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /** Throws IllegalArgumentException when the text does not match the pattern. */
    public static Date parse(String pattern, String text) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unable to parse \"" + text + "\" as " + pattern, e);
        }
    }
}
