/*
 * Event form that builds a VEVENT block line by line from the fields. Title and start are
 * required, and the other properties are written only when filled in. Dates are parsed strictly
 * from either the day or the day-and-time pattern, then reformatted into compact iCalendar form.
 * Prefill runs the reverse path from zxing's parsed calendar result.
 */
package encoder;

import android.os.Bundle;

import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.lizma.scan.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import encode.EncodeException;

/**
 * Input form for an event: title, start and end ("yyyy-MM-dd HH:mm", or "yyyy-MM-dd" for a whole
 * day), place and description, written as a VEVENT.
 */
public class CalendarEncoderFragment extends EncoderFragment {

    /**
     * Input and prefill pattern for a whole-day date; its length of 10 also decides which pattern
     * toICal uses.
     */
    private static final String DAY = "yyyy-MM-dd";
    private static final String TIME = "yyyy-MM-dd HH:mm";

    public CalendarEncoderFragment() {
        super(R.layout.encoder_event);
    }

    @Override
    public Bundle buildEncodeData() throws EncodeException {
        // Properties are newline-separated, so escape must keep every value on one line.
        StringBuilder event = new StringBuilder("BEGIN:VEVENT\n");
        event.append("SUMMARY:").append(escape(required(field(R.id.event_title)))).append('\n');
        event.append("DTSTART:").append(toICal(required(field(R.id.event_start)))).append('\n');
        // Optional fields are trimmed to "" when left blank, and then their property line is left
        // out entirely.
        String end = field(R.id.event_end);
        if (!end.isEmpty()) {
            event.append("DTEND:").append(toICal(end)).append('\n');
        }
        String location = field(R.id.event_location);
        if (!location.isEmpty()) {
            event.append("LOCATION:").append(escape(location)).append('\n');
        }
        String description = field(R.id.event_description);
        if (!description.isEmpty()) {
            event.append("DESCRIPTION:").append(escape(description)).append('\n');
        }
        return data("CALENDAR_TYPE", event.append("END:VEVENT\n").toString());
    }

    private static String escape(String value) {
        // The CRLF pair is replaced first so that it becomes a single literal \n rather than
        // leaving a stray carriage return behind.
        return value.replace("\r\n", "\\n").replace("\n", "\\n");
    }

    private static String toICal(String value) throws EncodeException {
        // A value of 10 characters or fewer uses the day pattern and gives yyyyMMdd; a
        // 16-character value with time uses the time pattern and gives yyyyMMdd'T'HHmmss, in the
        // default time zone with no zone suffix.
        boolean wholeDay = value.length() <= DAY.length();
        SimpleDateFormat in = new SimpleDateFormat(wholeDay ? DAY : TIME, Locale.ROOT);
        // Strict parsing rejects out-of-range parts such as month 13, which a lenient format would
        // roll over into the next year.
        in.setLenient(false);
        try {
            Date date = in.parse(value);
            return new SimpleDateFormat(wholeDay ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss", Locale.ROOT).format(date);
        } catch (ParseException e) {
            throw new EncodeException("Not a date", e);
        }
    }

    @Override
    void prefill(Bundle data) {
        ParsedResult parsed = parse(data);
        if (parsed instanceof CalendarParsedResult) {
            CalendarParsedResult event = (CalendarParsedResult) parsed;
            setField(R.id.event_title, event.getSummary());
            setField(R.id.event_start, format(event.getStartTimestamp(), event.isStartAllDay()));
            // A negative end timestamp means the parsed event had no end, so the end field keeps
            // its current text.
            if (event.getEndTimestamp() >= 0) {
                setField(R.id.event_end, format(event.getEndTimestamp(), event.isEndAllDay()));
            }
            setField(R.id.event_location, event.getLocation());
            setField(R.id.event_description, event.getDescription());
        }
    }

    private static String format(long time, boolean wholeDay) {
        return new SimpleDateFormat(wholeDay ? DAY : TIME, Locale.ROOT).format(new Date(time));
    }
}
