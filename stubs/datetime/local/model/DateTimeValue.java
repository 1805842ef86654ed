// Stand-in for the date value library the app was built with (no served package has this name):
// an immutable local date and time to the minute, handing the work on to java.time.
package datetime.local.model;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class DateTimeValue {

    private final LocalDateTime value;

    public DateTimeValue(int year, int month, int day, int hour, int minute) {
        this(LocalDateTime.of(year, month, day, hour, minute));
    }

    private DateTimeValue(LocalDateTime value) {
        this.value = value;
    }

    public DateTimeValue plusDays(int days) {
        return new DateTimeValue(value.plusDays(days));
    }

    public DateTimeValue withHour(int hour) {
        return new DateTimeValue(value.withHour(hour));
    }

    public DateTimeValue withMinute(int minute) {
        return new DateTimeValue(value.withMinute(minute));
    }

    public int getYear() {
        return value.getYear();
    }

    public int getMonth() {
        return value.getMonthValue();
    }

    public int getDayOfMonth() {
        return value.getDayOfMonth();
    }

    /** 1 = Monday ... 7 = Sunday. */
    public int getDayOfWeek() {
        return value.getDayOfWeek().getValue();
    }

    public int getHour() {
        return value.getHour();
    }

    public int getMinute() {
        return value.getMinute();
    }

    public Date toDate() {
        return Date.from(value.atZone(ZoneId.systemDefault()).toInstant());
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
