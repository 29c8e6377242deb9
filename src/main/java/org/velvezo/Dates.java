package org.velvezo;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Current date and time in the default time zone, plus Spanish week-day names and relative
 * "hace ..." texts.
 */
public class Dates {

    /**
     * Monday first, so index getWeekDay - 1 picks the name.
     */
    private static final String[] WEEK_DAY_NAMES = {"Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo"};
    private static final DateTimeFormatter NOW = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter NOW_MILLIS = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    /**
     * All lengths are in milliseconds, to compare with System.currentTimeMillis.
     */
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Today's date with no Hora set, so its timestamp is midnight.
     */
    public static Fecha getToday() {
        LocalDate today = LocalDate.now();
        return new Fecha(today.getDayOfMonth(), today.getMonthValue(), today.getYear());
    }

    /**
     * Current time as "HH:mm:ss".
     */
    public static String getNow() {
        return LocalTime.now().format(NOW);
    }

    /**
     * Current time as "HH:mm:ss.SSS", the form Hora(String) reads.
     */
    public static String getNowWithMillis() {
        return LocalTime.now().format(NOW_MILLIS);
    }

    public static Hora getNowTime() {
        return new Hora(getNowWithMillis());
    }

    /**
     * Day of the week from 1 (Monday) to 7 (Sunday).
     */
    public static int getWeekDay(Fecha fecha) {
        // Throws DateTimeException when the Fecha is not a real date, such as 31 April.
        return LocalDate.of(fecha.getYear(), fecha.getMonth(), fecha.getDay()).getDayOfWeek().getValue();
    }

    public static String getWeekDayName(Fecha fecha) {
        return WEEK_DAY_NAMES[getWeekDay(fecha) - 1];
    }

    /**
     * Time elapsed since the given epoch millis, for example "Hace 5 minutos" or "Hace 3 días".
     * A moment in the future (a clock ahead of this one) reads as "Hace un momento".
     */
    public static String timeAgo(long timestamp) {
        long elapsed = System.currentTimeMillis() - timestamp;
        if (elapsed < MINUTE) {
            return "Hace un momento";
        } else if (elapsed < HOUR) {
            return ago(elapsed / MINUTE, "minuto", "minutos");
        } else if (elapsed < DAY) {
            return ago(elapsed / HOUR, "hora", "horas");
        } else if (elapsed < 30 * DAY) {
            return ago(elapsed / DAY, "día", "días");
        } else if (elapsed < 365 * DAY) {
            // Months count as 30 days and years as 365, so 45 days gives "Hace 1 mes" and 364 days
            // gives "Hace 12 meses".
            return ago(elapsed / (30 * DAY), "mes", "meses");
        }
        return ago(elapsed / (365 * DAY), "año", "años");
    }

    private static String ago(long amount, String one, String more) {
        // Singular only for exactly 1: "Hace 1 hora" but "Hace 2 horas".
        return "Hace " + amount + " " + (amount == 1 ? one : more);
    }
}
