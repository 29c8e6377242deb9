/*
 * Holds a time of day as hour, minute, second and millisecond ints. A Hora can be built from a
 * seconds count, from colon-separated text, from separate fields, or from an epoch-millisecond
 * timestamp. Text output comes in a 24-hour padded form with or without milliseconds, in 12-hour
 * forms with AM/PM markers, and in a total-minutes form. Stepping by hours or minutes returns new
 * instances and wraps around midnight with no date carry. Equality, hashing and the comparisons
 * ignore milliseconds.
 */
package org.velvezo;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class Hora {

    private int hora;
    private int minuto;
    private int segundo;
    /**
     * Set only by setTime, setMillis or the timestamp path; the field-based and seconds-based
     * constructors leave it 0.
     */
    private int millis;
    
    /**
     * Checks midnight to the second; millis are not examined.
     */
    public boolean isZero() {
        return hora == 0 && minuto == 0 && segundo == 0;
    }

    /**
     * Fields travel as unpadded text that setTime parses again, so millisecond 5 is written as
     * ".5" and read back as 5, not 500.
     */
    public static Hora fromTimestamp(long timestamp) {
        Timestamp stamp = new Timestamp(timestamp);
        Date date = new Date(stamp.getTime());
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hora = cal.get(Calendar.HOUR_OF_DAY);
        int minuto = cal.get(Calendar.MINUTE);
        int segundo = cal.get(Calendar.SECOND);
        int millis = cal.get(Calendar.MILLISECOND);
        return new Hora(hora + ":" + minuto + ":" + segundo+"."+millis);
    }
    
    public String getAndroidLikeMinutesFormat() {
        // Folds hours into minutes, so hour 1, minute 5, second 7 gives " 65:07"; minutes are not
        // padded.
        String minutesAux = (hora*60)+minuto +"";
        String sec = segundo+"";
        if(segundo < 10) {
            sec = "0"+sec;
        }
        return " "+minutesAux+":"+sec;
    }

    /**
     * Pads the minutes but not the hour, and hours above 12 drop by 12: hour 14, minute 5 gives "
     * 2:05 PM". Hour 12 stays 12 with PM, and hour 0 prints as 0 with AM.
     */
    public String getAndroidLikeFormat() {
        String dotM;
        if (hora >= 12) {
            dotM = "PM";
        } else {
            dotM = "AM";
        }
        String ahora = dotM;
        if (minuto < 10) {
            ahora = "0" + minuto + " " + ahora;
        } else {
            ahora = minuto + " " + ahora;
        }
        int horaAuxiliar = hora;
        
        if (horaAuxiliar > 12) {
            horaAuxiliar -= 12;
        }
        return " " + horaAuxiliar + ":" + ahora;
    }
    
    public static void main(String[] args) {
        // Prints the current time from Dates.getNowTime in the 12-hour form.
        System.out.println(Dates.getNowTime().getAndroidLikeFormat());
    }

    /**
     * Builds the string right to left, adding the marker, then the padded seconds, minutes and
     * hour; hour 13, minute 4, second 9 gives "01:04:09 p.m.".
     */
    public String getTimeFormat12() {
        String dotM;
        if (hora >= 12) {
            dotM = "p.m.";
        } else {
            dotM = "a.m.";
        }
        String ahora = dotM;
        if (segundo < 10) {
            ahora = "0" + segundo + " " + ahora;
        } else {
            ahora = segundo + " " + ahora;
        }
        if (minuto < 10) {
            ahora = "0" + minuto + ":" + ahora;
        } else {
            ahora = minuto + ":" + ahora;
        }
        int horaAuxiliar = hora;
        if (horaAuxiliar > 12) {
            horaAuxiliar -= 12;
        }
        if (horaAuxiliar < 10) {
            ahora = "0" + horaAuxiliar + ":" + ahora;
        } else {
            ahora = horaAuxiliar + ":" + ahora;
        }
        return ahora;
    }

    private void setHoraData(int hora, int minuto, int segundo) {
        this.hora = hora;
        this.minuto = minuto;
        this.segundo = segundo;
    }

    /**
     * Splits a seconds count into hour, minute and second; millis are left untouched. Exactly 3600
     * gives hour 1 with minute 0.
     */
    private void setHoraData(int seconds) {
        if (seconds < 60) {
            hora = 0;
            minuto = 0;
            segundo = seconds;
        } else if (seconds >= 3600) {
            int secondsMod = seconds % 3600;
            // The hour is not wrapped at 24, so 90000 seconds gives hour 25.
            hora = seconds / 3600;
            minuto = secondsMod / 60;
            segundo = secondsMod % 60;

        } else {
            hora = 0;
            minuto = seconds / 60;
            segundo = seconds % 60;
        }
    }

    public Hora(int hora, int minuto, int segundo) {
        setHoraData(hora, minuto, segundo);
    }

    public Hora(int seconds) {
        setHoraData(seconds);
    }

    public Hora() {
        this(Dates.getNowWithMillis());
    }

    @Override
    public boolean equals(Object object) {
        // A non-Hora argument fails the cast and returns false; only hour, minute and second are
        // compared.
        Hora time;
        try {
            time = (Hora) object;
        } catch (Exception e) {
            return false;
        }
        if (this.hora == time.getHora() && this.minuto == time.getMinuto() && this.segundo == time.getSegundo()) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so millis never affect the hash.
        int hash = 3;
        hash = 61 * hash + this.hora;
        hash = 61 * hash + this.minuto;
        hash = 61 * hash + this.segundo;
        return hash;
    }

    public boolean greaterThan(Hora time) {
        // True only when this time is strictly later, comparing hour, then minute, then second;
        // equal times give false.
        if (time.equals(this)) {
            return false;
        } else if (time.getHora() == hora) {
            if (time.getMinuto() > minuto) {
                return false;
            } else if (time.getMinuto() < minuto) {
                return true;
            } else if (time.getSegundo() > segundo) {
                return false;
            } else {
                return true;
            }
        } else if (time.getHora() > hora) {
            return false;
        } else {
            return true;
        }
    }

    public boolean lowerThan(Hora time) {
        // True only when this time is strictly earlier, using the same hour, minute, second order.
        if (time.equals(this)) {
            return false;
        } else if (time.getHora() == hora) {
            if (time.getMinuto() > minuto) {
                return true;
            } else if (time.getMinuto() < minuto) {
                return false;
            } else if (time.getSegundo() > segundo) {
                return true;
            } else {
                return false;
            }
        } else if (time.getHora() > hora) {
            return true;
        } else {
            return false;
        }
    }

    public Hora nextHour(int cantidad) {
        // Starts from a copy without millis, so the result has millisecond 0; each step wraps
        // within one day.
        Hora auxHora = new Hora(hora, minuto, segundo);
        for (int i = 0; i < cantidad; i++) {
            auxHora = auxHora.nextHour();
        }
        return auxHora;
    }

    public Hora lastHour(int cantidad) {
        Hora auxHora = new Hora(hora, minuto, segundo);
        for (int i = 0; i < cantidad; i++) {
            auxHora = auxHora.lastHour();
        }
        return auxHora;
    }

    public Hora nextMinute(int cantidad) {
        Hora auxHora = new Hora(hora, minuto, segundo);
        for (int i = 0; i < cantidad; i++) {
            auxHora = auxHora.nextMinute();
        }
        return auxHora;
    }

    public Hora lastMinute(int cantidad) {
        Hora auxHora = new Hora(hora, minuto, segundo);
        for (int i = 0; i < cantidad; i++) {
            auxHora = auxHora.lastMinute();
        }
        return auxHora;
    }

    public Hora nextHour() {
        // Hour 23 wraps to 0 with nothing carried to a date.
        if (hora < 23) {
            int auxHora = hora + 1;
            return new Hora(auxHora, minuto, segundo);
        } else {
            return new Hora(0, minuto, segundo);
        }
    }

    public Hora lastHour() {
        if (hora > 0) {
            int auxHora = hora - 1;
            return new Hora(auxHora, minuto, segundo);
        } else {
            return new Hora(23, minuto, segundo);
        }
    }

    public Hora nextMinute() {
        if (minuto < 59) {
            int auxMinuto = minuto + 1;
            return new Hora(hora, auxMinuto, segundo);
        } else {
            // Minute 59 rolls to 0 on the next hour, so 23:59 becomes 00:00 and the seconds are
            // kept.
            return new Hora(nextHour().getHora(), 0, segundo);
        }
    }

    public Hora lastMinute() {
        if (minuto > 0) {
            int auxMinuto = minuto - 1;
            return new Hora(hora, auxMinuto, segundo);
        } else {
            // Minute 0 rolls back to 59 on the previous hour, which wraps 0 to 23.
            return new Hora(lastHour().getHora(), 59, segundo);
        }
    }

    public void setTime(String time) {
        // Accepts H:M:S or H:M:S.f, and passing ":" to nextToken resets the delimiter each time.
        // With a dot, the third field splits into seconds and millis, and the fraction is read as
        // a whole number, so "9.42" gives millis 42.
        StringTokenizer tokenizer = new StringTokenizer(time);
        hora = Integer.parseInt(tokenizer.nextToken(":"));
        minuto = Integer.parseInt(tokenizer.nextToken(":"));
        if (time.contains(".")) {
            StringTokenizer token2 = new StringTokenizer(tokenizer.nextToken(":"), ".");
            segundo = Integer.parseInt(token2.nextToken());
            millis = Integer.parseInt(token2.nextToken());
        } else {
            segundo = Integer.parseInt(tokenizer.nextToken(":"));
        }
    }

    public Hora(String time) {
        setTime(time);
    }

    public String getMySQLCompatibleTime() {
        // Gives the same text as toString, without millis.
        return this.toString();
    }

    public String getFirebaseCompatibleMillisTime() {
        // Left-pads millis to three digits, so 7 becomes "007" after the seconds.
        String mil = millis+"";
        while(mil.length() < 3) {
            mil = "0"+mil;
        }
        return this.toString()+"."+mil;
    }

    @Override
    public String toString() {
        // Pads each field to two digits, so hour 7, minute 5, second 0 becomes "07:05:00".
        String second = "" + segundo;
        String minute = "" + minuto;
        String hour = "" + hora;
        if (segundo < 10) {
            second = "0" + segundo;
        }

        if (minuto < 10) {
            minute = "0" + minuto;
        }

        if (hora < 10) {
            hour = "0" + hora;
        }
        return hour + ":" + minute + ":" + second;
    }

    public void setHora(int hora) {
        this.hora = hora;
    }

    public void setMinuto(int minuto) {
        this.minuto = minuto;
    }

    public void setSegundo(int segundo) {
        this.segundo = segundo;
    }
    
    public void setMillis(int millis) {
        this.millis = millis;
    }
    
    public int getMillis() {
        return millis;
    }

    public int getHora() {
        return hora;
    }

    public int getMinuto() {
        return minuto;
    }

    public int getSegundo() {
        return segundo;
    }

}
