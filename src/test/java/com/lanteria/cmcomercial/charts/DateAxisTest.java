package com.lanteria.cmcomercial.charts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteria.Fx;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DateAxisTest {

    /**
     * Each midnight comes from atStartOfDay for its own day, not from 24-hour steps, so a 23- or
     * 25-hour day at a daylight-saving change still gives the true midnight.
     */
    private static long millis(LocalDate day, int hour) {
        return day.atStartOfDay(ZoneId.systemDefault()).plusHours(hour).toInstant().toEpochMilli();
    }

    @Test
    void coversWholeDaysWithTicksOnMidnightsLabelledByDay() {
        DateAxis axis = Fx.call(DateAxis::new);
        LocalDate first = LocalDate.of(2024, 3, 30);
        // The charts put each day's point 19 hours after its midnight.
        double[] range = (double[]) axis.autoRange(millis(first, 19), millis(first.plusDays(2), 19), 600, 0);

        // The range widens to whole days: from day 0 at 19:00 to day 2 at 19:00, it runs from day
        // 0 at 00:00 to day 3 at 00:00.
        assertEquals(millis(first, 0), range[0], 0);
        assertEquals(millis(first.plusDays(3), 0), range[1], 0);
        List<Long> ticks = axis.calculateTickValues(600, range);
        assertEquals(Arrays.asList(millis(first, 0), millis(first.plusDays(1), 0), millis(first.plusDays(2), 0),
                millis(first.plusDays(3), 0)), ticks);
        // Labels read day/month, so the tick for 31 March is "31/03".
        assertEquals("31/03", axis.getTickMarkLabel(ticks.get(1)));

        // A month on a short axis: ticks several days apart, so the labels do not overlap.
        double[] month = (double[]) axis.autoRange(millis(first, 19), millis(first.plusDays(29), 19), 300, 0);
        List<Long> fewer = axis.calculateTickValues(300, month);
        // On 300 pixels, 30 days give six ticks 6 days apart (days 0, 6, 12, 18, 24, 30), starting
        // on the first midnight.
        assertEquals(6, fewer.size());
        assertArrayEquals(new Object[]{millis(first, 0), millis(first.plusDays(6), 0)}, fewer.subList(0, 2).toArray());
        // Positions map back to whole milliseconds, the axis' value type.
        assertEquals(Long.valueOf(1234), axis.toRealValue(1234.4));
    }
}
