package org.velvezo;

/**
 * A month of a given year.
 */
public class FMonth {

    private final int month;
    private final int year;

    public FMonth(int month, int year) {
        this.month = month;
        this.year = year;
    }

    /**
     * Month name and year joined by a dash, for example "Abril-2017"; AuxMonth(String) reads this
     * form back.
     */
    public String toSpanishString() {
        // Needs month 1 to 12, or Mes.toString throws ArrayIndexOutOfBoundsException.
        return new Mes(month).toString() + "-" + year;
    }
}
