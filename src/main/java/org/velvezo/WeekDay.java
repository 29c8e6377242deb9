package org.velvezo;

/**
 * Day of the week numbered as Dates.getWeekDay does: 1 is Monday, 7 is Sunday.
 */
public class WeekDay {

    public static final WeekDay LUNES = new WeekDay(1);

    private final int day;

    /**
     * Values outside 1 to 7 are kept as given.
     */
    public WeekDay(int day) {
        this.day = day;
    }

    public int getDay() {
        return day;
    }
}
