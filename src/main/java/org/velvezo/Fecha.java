/*
 * Represents a calendar date as separate day, month and year ints, optionally paired with a Hora
 * time of day. Dates come in three ways: by parsing dash-separated text in either field order,
 * from an epoch-millisecond timestamp, or from plain ints. They go out as padded numeric strings,
 * as Spanish text with month names from Mes, or as epoch milliseconds. Day arithmetic rests on
 * getTomorrow and getYesterday, which roll month and year using java.time.YearMonth month lengths.
 * plusDays, minusDays, getNextMonth, getBeforeMonth and getDifference all step one day at a time
 * through those two. Equality, hashing and the ordering methods look only at day, month and year.
 */
package org.velvezo;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Fecha {

    private int dia;
    private int mes;
    private int anio;
    /**
     * Holds the tokenizer from the last dash-separated parse; only the two private string parsers
     * assign it.
     */
    private StringTokenizer tokens;
    /**
     * Scratch holder for the Mes built by the Spanish text methods; every method that reads it
     * assigns it first.
     */
    private Mes month;

    public int getDay() {
        return dia;
    }

    public Hora getHora() {
        return hora;
    }

    public int getMonth() {
        return mes;
    }

    public int getYear() {
        return anio;
    }
    /**
     * Flag for the two-argument constructor that selects day-month-year order; within this class
     * the value is only compared.
     */
    public static final int DD_MM_YYYY = 1912;
    /**
     * Zero-padded day labels where the index equals the day number, so dias[7] is "07"; index 0
     * holds a placeholder heading.
     */
    public static final String[] dias = {"Día", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};
    /**
     * Zero-padded month labels indexed by month number, with a placeholder heading at index 0.
     */
    public static final String[] meses = {"Mes", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
    public static final int YYYY_MM_DD = 1231;
    /**
     * Optional time of day; only fromTimestamp and setHora assign it, and copy, getTomorrow and
     * getYesterday build new dates without it.
     */
    private Hora hora;

    public Fecha(String fecha) {

        // Expects year, month and day in that order, separated by dashes.
        convertToSpanishDate(fecha);
    }

    /**
     * Any tipo other than the two constants leaves day, month and year at 0.
     */
    public Fecha(String fecha, int tipo) {
        if (tipo == DD_MM_YYYY) {
            spanishDate(fecha);
        } else if (tipo == YYYY_MM_DD) {
            convertToSpanishDate(fecha);
        }
    }

    @Override
    public boolean equals(Object object) {
        // Compares only day, month and year, so dates with different Hora values are equal. A null
        // argument reaches the getter call and is answered false through the caught
        // NullPointerException.
        Fecha date = (Fecha) object;
        try {
            if (date.getDay() == getDay() && date.getMonth() == getMonth() && date.getYear() == getYear()) {
                return true;
            }
            return false;
        } catch (NullPointerException ex) {
            return false;
        }
    }

    public boolean isAfterOrEquals(Fecha fecha) {
        return isAfter(fecha) || equals(fecha);
    }
    
    public boolean isBeforeOrEquals(Fecha fecha) {
        return isBefore(fecha) || equals(fecha);
    }
    
    public boolean isAfter(Fecha fecha) {
        // Compares year, then month, then day; equal dates give false, which is why
        // isAfterOrEquals adds an equals check.
        if (getYear() > fecha.getYear()) {
            return true;
        } else if(fecha.getYear() == this.getYear()) {
            if(getMonth() > fecha.getMonth()) {
                return true;
            } else if(getMonth() == fecha.getMonth()) {
                if(getDay() > fecha.getDay()) {
                    return true;
                } else if(getDay() == fecha.getDay()) {
                    return false;
                } else {
                    return false;
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * Walks a copy toward the date from Dates.getToday() one day at a time and counts the steps,
     * so the cost grows with the distance. The result is positive when this date lies after that
     * day, negative when before, and 0 when equal; three days ahead yields 3.
     */
    public int getDifference() {
        Fecha actual = Dates.getToday();
        Fecha esta = this.copy();
        int counter = 0;
        if(esta.isAfter(actual)) {
             while(!esta.equals(actual)) {
                 esta = esta.getYesterday();
                 counter++;
             }
        } else if(esta.isBefore(actual)) {
            while(!esta.equals(actual)) {
                esta = esta.getTomorrow();
                counter++;
            }
            // Negated so dates in the past report a negative count.
            counter = 0 - counter;
        }
        return counter;
    }
    
    /**
     * Zero or negative days never enter the loop, so an unchanged copy comes back.
     */
    public Fecha plusDays(int days) {
        Fecha fecha = this.copy();
        for(int i=0; i<days; i++) {
            fecha = fecha.getTomorrow();
        }
        return fecha;
    }
    
    public Fecha minusDays(int days) {
        Fecha fecha = this.copy();
        for(int i=0; i<days; i++) {
            fecha = fecha.getYesterday();
        }
        return fecha;
    }
    
    
    public boolean isBefore(Fecha fecha) {
        // Mirrors isAfter: a smaller year gives true, as does the same year with a smaller month,
        // or the same year and month with a smaller day. Equal dates give false.
        if (getYear() > fecha.getYear()) {
            return false;
        } else if(fecha.getYear() == this.getYear()) {
            if(getMonth() > fecha.getMonth()) {
                return false;
            } else if(getMonth() == fecha.getMonth()) {
                if(getDay() > fecha.getDay()) {
                    return false;
                } else if(getDay() == fecha.getDay()) {
                    return false;
                } else {
                    return true;
                }
            }
            return true;
        }
        return true;
    }

    

    /**
     * Uses the same three fields as equals, so equal dates share a hash.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 37 * hash + this.dia;
        hash = 37 * hash + this.mes;
        hash = 37 * hash + this.anio;
        return hash;
    }

    public Fecha(String fecha, String delimiter) {
        // The delimiter passed to nextToken becomes the tokenizer's delimiter for this and later
        // tokens. Day and year must be integer text, while the month token goes to Mes for
        // conversion to a number.
        StringTokenizer token = new StringTokenizer(fecha);
        String diaString = token.nextToken(delimiter);
        String mesString = token.nextToken(delimiter);
        String anioString = token.nextToken(delimiter);
        Mes mesX = new Mes(mesString);
        dia = Integer.parseInt(diaString);
        mes = mesX.getMonthNumber();
        anio = Integer.parseInt(anioString);
    }

    public String getStringDay() {
        // Pads single-digit days, so 5 becomes "05".
        if (dia < 10) {
            return "0"+dia;
        }
        return ""+dia;
    }

    /**
     * Stores the values as given, with no range checks, and leaves the time null.
     */
    public Fecha(int dia, int mes, int anio) {
        this.dia = dia;
        this.mes = mes;
        this.anio = anio;
    }

    private boolean hasDiagonal(String fecha) {
        return true;
    }

    private void convertToSpanishDate(String fecha) {
        // Reads year, month and day in that order. Non-numeric tokens throw NumberFormatException,
        // and missing tokens throw NoSuchElementException.
        tokens = new StringTokenizer(fecha, "-");
        anio = Integer.parseInt(tokens.nextToken());
        mes = Integer.parseInt(tokens.nextToken());
        dia = Integer.parseInt(tokens.nextToken());
    }

    private void spanishDate(String fecha) {
        tokens = new StringTokenizer(fecha, "-");
        // Same parse with the day first and the year last.
        dia = Integer.parseInt(tokens.nextToken());
        mes = Integer.parseInt(tokens.nextToken());
        anio = Integer.parseInt(tokens.nextToken());
    }

    /**
     * Concatenates year, padded month and padded day with no separators; month 3 and day 7 append
     * "0307" after the year.
     */
    public String getMySqlCompatibleDate() {
        String auxDia = "";
        String auxMes = "";
        if (dia < 10) {
            auxDia = "0";
        }
        if (mes < 10) {
            auxMes = "0";
        }
        return anio + auxMes + mes + auxDia + dia;
    }
    
    /**
     * Gives the dashed year-month-day form.
     */
    public String getFirebaseDateString() {
        return getEnglishInvertedDate();
    }

    /**
     * Steps forward until the month number changes, landing on day 1 of the following month, and
     * rolls into the next year after month 12.
     */
    public Fecha getNextMonth() {
        Fecha fecha = copy();
        while(fecha.getMonth() == getMonth()) {
            fecha = fecha.getTomorrow();
        }
        return fecha;
    }
    
    /**
     * Steps back until the month changes, landing on the last day of the previous month.
     */
    public Fecha getBeforeMonth() {
        Fecha fecha = copy();
        while(fecha.getMonth() == getMonth()) {
            fecha = fecha.getYesterday();
        }
        return fecha;
    }

    /**
     * Breaks the epoch-millisecond value into fields with a default-time-zone Calendar; the month
     * is shifted by one because Calendar months start at 0. The same timestamp is then turned into
     * a Hora so the time is kept.
     */
    public static Fecha fromTimestamp(long timestamp) {
        Timestamp stamp = new Timestamp(timestamp);
        Date date = new Date(stamp.getTime());
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        Fecha f = new Fecha(day, month, year);
        f.setHora(Hora.fromTimestamp(timestamp));
        return f;
    }

    public void setHora(Hora h) {
        hora = h;
    }

    /**
     * Formats the date with its time, or with midnight when no Hora is set, and parses that text
     * back in the default time zone to epoch milliseconds. A parse failure is logged and yields 0.
     */
    public long getTimestamp() {
        long time = 0;
        try {
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
            Date date = dateFormat.parse(getDateWithFormat("dd/MM/yyyy HH:mm:ss.SSS", "/"));
            time = date.getTime();
        } catch (ParseException ex) {
            Logger.getLogger(Fecha.class.getName()).log(Level.SEVERE, null, ex);
        }
        return time;
    }

    public String getDateWithFormat(String format, String separator) {
        // Only the text before the first space serves as the date pattern. Any time pattern after
        // it is ignored, and the time is appended as HH:mm:ss.SSS.
        String[] parts = format.split(" ");

        StringTokenizer tokens = new StringTokenizer(parts[0], separator);
        String date = new String();
        while (tokens.hasMoreTokens()) {
            String tok = tokens.nextToken();
            // Matching is case-insensitive, so "MM" and "mm" both mean month; tokens other than
            // dd, mm and yyyy are dropped.
            if (tok.toLowerCase().equals("dd")) {
                String auxDia = "";
                if (dia < 10) {
                    auxDia = "0";
                }
                date += auxDia + dia + separator;
            } else if (tok.toLowerCase().equals("mm")) {
                String auxMes = "";
                if (mes < 10) {
                    auxMes = "0";
                }
                date += auxMes + mes + separator;
            } else if (tok.toLowerCase().equals("yyyy")) {
                date += anio + separator;
            }
        }
        // Removes the separator added after the last field.
        if (date.endsWith(separator)) {
            date = date.substring(0, date.length() - 1);
        }
        if(getHora() != null) {
            date += " "+getHora().getFirebaseCompatibleMillisTime();
        } else {
            date += " 00:00:00.000";
        }
        return date;
    }

    public String getEnglishInvertedDate() {
        String auxDia = "";
        String auxMes = "";
        if (dia < 10) {
            auxDia = "0";
        }
        if (mes < 10) {
            auxMes = "0";
        }
        // Month 3 and day 7 give the year followed by "-03-07".
        return anio + "-" + auxMes + mes + "-" + auxDia + dia;
    }

    public String getDayMonthSpanishDate() {
        String separator = " de ";
        // The result joins the weekday, the padded day and the month name with " de ", and has no
        // year.
        month = new Mes(mes);
        String aux = "";
        if (dia < 10) {
            aux = "0";
        }
        return Dates.getWeekDayName(this) + " " + aux+dia + separator + month.toString();
    }

    public String getSpanishTextDate(String separator) {
        month = new Mes(mes);
        String aux = "";
        if (dia < 10) {
            aux = "0";
        }
        return aux+dia + separator + month.toString() + separator + anio;
    }
    
    /**
     * Cuts the month name to its first cantidadLetras characters; lessYear drops the first two
     * year digits, so 1999 becomes "99".
     */
    public String getSpanishTextDate(String separator, int cantidadLetras, boolean lessYear) {
        month = new Mes(mes);
        String aux = "";
        if (dia < 10) {
            aux = "0";
        }
        String an = anio +"";
        if(lessYear) {
            an = an.substring(2);
        }
        return aux+dia + separator + month.toString().substring(0, cantidadLetras) + separator + an;
    }
    
    public String getSpanishTextDate(String separator, int cantidadLetras) {
        month = new Mes(mes);
        String aux = "";
        if (dia < 10) {
            aux = "0";
        }
        return aux+dia + separator + month.toString().substring(0, cantidadLetras) + separator + anio;
    }
    
    public String getMonthSpanishName() {
        return new Mes(mes).toString();
    }

    public String getSpanishNumberDate(String separator) {
        String auxDia = "";
        String auxMes = "";
        if (dia < 10) {
            auxDia = "0";
        }
        if (mes < 10) {
            auxMes = "0";
        }
        return auxDia+dia + separator + auxMes+mes + separator + anio;
    }

    /**
     * The year drops only when stepping back from 1 January; the day then becomes the length of
     * the new month in that year.
     */
    public Fecha getYesterday() {
        int d = dia;
        int m = mes;
        int a = anio;
        if(m == 1 && d == 1) {
            a--;
        }
        if(d == 1) {
            if(m == 1) {
                m = 12;
            } else {
                m--;
            }
        }
        if(d == 1) {
            // Month and year are already stepped back here, so the length is that of the target
            // month: from day 1 of month 3 in a leap year this yields 29.
            d = java.time.YearMonth.of(a, m).lengthOfMonth();
        } else {
            d--;
        }
        return new Fecha(d, m, a);
    }

    public Fecha getTomorrow() {
        int d = dia;
        int m = mes;
        int a = anio;
        // The current month's length, taken before any rollover, decides whether the day wraps to
        // 1; in a non-leap year, day 28 of month 2 moves to day 1 of month 3.
        int numberOfDays = java.time.YearMonth.of(a, m).lengthOfMonth();
        // Only the last day of month 12 advances the year; the checks below then roll the month
        // and the day.
        if(m == 12 && d == 31) {
            a++;
        } 
        if(d == numberOfDays) {
            if(m == 12) {
                m = 1;
            } else {
                m++;
            }
        }
        if(d == numberOfDays) {
            d = 1;
        } else {
            d++;
        }
        return new Fecha(d, m, a);
    }

    public void setDay(int dia) {
        this.dia = dia;
    }

    public void setMonth(int mes) {
        this.mes = mes;
    }

    public void setYear(int anio) {
        this.anio = anio;
    }

    public String getFullSpanishDate() {
        return Dates.getWeekDayName(this)+" "+this.getSpanishTextDate(" de ");
    }
    
    /**
     * Wraps the value that Dates.getWeekDay computes for this date.
     */
    public WeekDay getWeekDay() {
        return new WeekDay(Dates.getWeekDay(this));
    }
    
    /**
     * Copies only the date fields; the Hora is not carried over.
     */
    public Fecha copy() {
        return new Fecha(this.getDay(), this.getMonth(), this.getYear());
    }

    /**
     * Overwrites the date fields in place from another date, while this instance keeps its own
     * Hora.
     */
    public void overrideDate(Fecha selectedDate) {
        this.setDay(selectedDate.getDay());
        this.setMonth(selectedDate.getMonth());
        this.setYear(selectedDate.getYear());
    }

}
