package org.velvezo;

/**
 * A month of the year by number (1 to 12) with its Spanish name.
 */
public class Mes {

    /**
     * Index 0 is January, so a month number is its index plus one.
     */
    public static final String[] months = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};

    private final int number;

    public Mes(int number) {
        this.number = number;
    }

    /**
     * Accepts the month number ("3", "03") or its name or the start of it ("Marzo", "mar"), in any
     * case. Text that is neither throws IllegalArgumentException.
     */
    public Mes(String text) {
        this.number = parse(text.trim());
    }

    private static int parse(String text) {
        try {
            // A number is kept as given, with no range check, while toString needs 1 to 12.
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            // The first match in calendar order wins, so "ma" gives 3 (Marzo) rather than Mayo.
            for (int i = 0; i < months.length; i++) {
                // Every string starts with "", so without this check empty text would match Enero.
                // Empty text instead ends in IllegalArgumentException.
                if (!text.isEmpty() && months[i].toLowerCase().startsWith(text.toLowerCase())) {
                    return i + 1;
                }
            }
            throw new IllegalArgumentException("Mes no reconocido: " + text);
        }
    }

    public int getMonthNumber() {
        return number;
    }

    @Override
    public String toString() {
        // Throws ArrayIndexOutOfBoundsException for a number outside 1 to 12.
        return months[number - 1];
    }
}
