/*
 * Wraps a parsed calendar event for the result screen. Its two action ids match their positions in
 * getActions. Adding an event builds a calendar insert intent from the event's fields and sends it
 * through the shared launch, which reports to the user when no app takes it. Copying puts the
 * display text on the clipboard.
 */
package handler;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.google.zxing.client.result.CalendarParsedResult;
import com.lizma.scan.R;

import parsed.ParsedResultType;
import scan.ScanResult;

/**
 * An event: add it to the calendar, copy.
 */
public class CalendarResultItem extends ResultItem {
    private static final int ADD_EVENT = 0;
    private static final int COPY = 1;
    /**
     * One day in milliseconds (86,400,000), used as the length of an all-day event that has no
     * end.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final CalendarParsedResult event;

    public CalendarResultItem(Context context, ScanResult result, CalendarParsedResult event) {
        super(context, result, event, ParsedResultType.CALENDAR);
        this.event = event;
    }

    @Override
    public int getTypeLabel() {
        return R.string.result_type_calendar;
    }

    @Override
    public int getIcon() {
        return R.drawable.result_type_calendar;
    }

    @Override
    public ResultAction[] getActions() {
        return new ResultAction[]{
                new ResultAction(R.drawable.result_action_add_event, R.string.result_action_add_event, ADD_EVENT, ResultAction.TYPE_PLAIN),
                new ResultAction(R.drawable.result_action_copy, R.string.result_action_copy, COPY, ResultAction.TYPE_COPY)
        };
    }

    @Override
    public void performAction(int actionId) {
        if (actionId == ADD_EVENT) {
            // An event without an end lasts its whole day when all-day, else it ends as it starts.
            long start = event.getStartTimestamp();
            long end = event.getEndTimestamp();
            // A negative end timestamp means no end was parsed. An all-day start at 0 then ends at
            // 86,400,000, while a timed start at 1,000 ends at 1,000, a zero-length event.
            if (end < 0) {
                end = event.isStartAllDay() ? start + DAY_MS : start;
            }
            Intent intent = new Intent(Intent.ACTION_INSERT);
            // The event item MIME type is what routes the insert intent to a calendar app.
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, event.isStartAllDay());
            intent.putExtra(CalendarContract.Events.TITLE, event.getSummary());
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
            intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());
            // The attendee list goes in only when present, so no null array extra is sent.
            if (event.getAttendees() != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, event.getAttendees());
            }
            // The display text is only what the failure log records if no app takes the intent.
            launch(intent, String.valueOf(getDisplayContents()));
        } else if (actionId == COPY) {
            copy(getDisplayContents());
        }
    }
}
