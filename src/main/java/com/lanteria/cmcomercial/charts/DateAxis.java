package com.lanteria.cmcomercial.charts;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.chart.ValueAxis;

/**
 * Chart axis of dates given as epoch milliseconds. The range covers whole local days, from the
 * midnight before the first value to the midnight after the last one; ticks fall on midnights and
 * are labelled with the day and month, spaced by as many days as needed to keep the labels apart.
 */
public class DateAxis extends ValueAxis<Long> {

    /**
     * A fixed 24 hours, used only to estimate a day count, because local days around clock changes
     * last 23 or 25 hours.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Smallest distance in pixels between two tick labels.
     */
    private static final double TICK_SPACING = 60;

    private static final DateTimeFormatter LABEL = DateTimeFormatter.ofPattern("dd/MM");

    private final ZoneId zone = ZoneId.systemDefault();

    /**
     * Days between ticks for the current range.
     */
    private long tickDays = 1;

    @Override
    protected Object autoRange(double minValue, double maxValue, double length, double labelSize) {
        double lower = startOfDay((long) minValue);
        // The midnight after the last value's day, so that day shows whole even when the value
        // falls exactly on midnight.
        double upper = toMillis(toDate((long) maxValue).plusDays(1));
        // Index order is shared with setRange, getRange and calculateTickValues: lower, upper,
        // days per tick, scale.
        return new double[]{lower, upper, daysPerTick(lower, upper, length), calculateNewScale(length, lower, upper)};
    }

    @Override
    protected void setRange(Object range, boolean animate) {
        double[] values = (double[]) range;
        setLowerBound(values[0]);
        setUpperBound(values[1]);
        tickDays = (long) values[2];
        currentLowerBound.set(values[0]);
        setScale(values[3]);
    }

    @Override
    protected Object getRange() {
        return new double[]{getLowerBound(), getUpperBound(), tickDays, getScale()};
    }

    @Override
    protected List<Long> calculateTickValues(double length, Object range) {
        double[] values = (double[]) range;
        long days = (long) values[2];
        List<Long> ticks = new ArrayList<>();
        LocalDate day = toDate((long) values[0]);
        long tick = toMillis(day);
        while (tick <= values[1]) {
            ticks.add(tick);
            // Stepping by calendar days, not by DAY, keeps every tick on a local midnight across
            // clock changes.
            day = day.plusDays(days);
            tick = toMillis(day);
        }
        return ticks;
    }

    @Override
    protected List<Long> calculateMinorTickMarks() {
        return new ArrayList<>();
    }

    @Override
    protected String getTickMarkLabel(Long value) {
        return LABEL.format(toDate(value));
    }

    /**
     * Values on this axis are whole milliseconds.
     */
    @Override
    public Long toRealValue(double value) {
        return Math.round(value);
    }

    private long daysPerTick(double lower, double upper, double length) {
        // For example, 30 days on 400 pixels gives maxTicks = 6 and (30 + 5) / 6 = 5 days per
        // tick.
        long days = Math.max(1, Math.round((upper - lower) / DAY));
        // At least one tick, even when the axis is narrower than TICK_SPACING.
        long maxTicks = Math.max(1, (long) (length / TICK_SPACING));
        return Math.max(1, (days + maxTicks - 1) / maxTicks);
    }

    private LocalDate toDate(long millis) {
        return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
    }

    private long toMillis(LocalDate day) {
        return day.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    private long startOfDay(long millis) {
        return toMillis(toDate(millis));
    }
}
