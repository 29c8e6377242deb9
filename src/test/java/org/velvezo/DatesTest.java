/*
 * Checks the date types Fecha, Hora and FMonth and the Dates helpers. Today matches LocalDate, and
 * getDifference gives the days from today to the date, negative once the date is past. Single
 * steps cross month ends, year ends and leap days, weeks begin on LUNES, and the stored forms of
 * months and times read back unchanged.
 */
package org.velvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteria.cmcomercial.AuxMonth;
import java.time.LocalDate;
import org.junit.jupiter.api.Test;

class DatesTest {

    @Test
    void overdueDaysCountFromToday() {
        Fecha today = Dates.getToday();
        LocalDate now = LocalDate.now();
        assertEquals(now.getDayOfMonth(), today.getDay());
        assertEquals(now.getMonthValue(), today.getMonth());
        assertEquals(now.getYear(), today.getYear());

        // Sent 40 days ago on 30 days of credit: ten days overdue. Due in 5 days: positive.
        assertEquals(-10, today.minusDays(40).plusDays(30).getDifference());
        assertEquals(5, today.plusDays(5).getDifference());
        assertEquals(0, today.copy().getDifference());
    }

    @Test
    void stepsFollowMonthLengths() {
        assertEquals(new Fecha(1, 1, 2026), new Fecha(31, 12, 2025).getTomorrow());
        assertEquals(new Fecha(1, 5, 2026), new Fecha(30, 4, 2026).getTomorrow());
        // Stepping back from the first of March in a leap year lands on the 29th of February.
        assertEquals(new Fecha(29, 2, 2024), new Fecha(1, 3, 2024).getYesterday());
        assertEquals(new Fecha(5, 3, 2024), new Fecha(25, 1, 2024).plusDays(40));
        assertEquals(new Fecha(1, 9, 2026), new Fecha(15, 8, 2026).getNextMonth());
    }

    @Test
    void weekStartsOnMonday() {
        assertEquals("Sábado", Dates.getWeekDayName(new Fecha(12, 12, 2026)));
        // OverviewPane walks back from today until it meets LUNES.
        Fecha day = new Fecha(12, 12, 2026);
        // Steps back one day at a time until the weekday number equals LUNES's; from a Saturday
        // this takes five steps.
        while (day.getWeekDay().getDay() != WeekDay.LUNES.getDay()) {
            day = day.getYesterday();
        }
        assertEquals(new Fecha(7, 12, 2026), day);
    }

    @Test
    void lotMonthReadsBack() {
        String stored = new FMonth(9, 2017).toSpanishString();
        assertEquals("Septiembre-2017", stored);
        // AuxMonth reads the "Month-Year" text that toSpanishString writes back into month 9 and
        // year 2017.
        AuxMonth month = new AuxMonth(stored);
        assertEquals(9, month.getMonth());
        assertEquals(2017, month.getYear());
    }

    @Test
    void nowReadsBackAsHora() {
        // Hora() parses Dates.getNowWithMillis().
        String now = Dates.getNowWithMillis();
        assertEquals(now, new Hora(now).getFirebaseCompatibleMillisTime());
    }
}
