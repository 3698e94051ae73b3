package es.zaltaren.sdk.communication.fetch.serialization;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the server writes them: "yyyy-MM-dd'T'HH:mm:ss.SSS", in the device's time zone.
 * FORMATTER, PARSER and INSTANCE are one serializer.
 */
public final class DateSerializer {

    public static final DateSerializer FORMATTER = new DateSerializer();
    public static final DateSerializer PARSER = FORMATTER;
    public static final DateSerializer INSTANCE = FORMATTER;

    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    private DateSerializer() {
    }

    /**
     * @return the text of the date, or null for a null date.
     */
    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat(PATTERN, Locale.US).format(date);
    }

    /**
     * @return the date of the text, or null when the text is null or not a date.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(PATTERN, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
