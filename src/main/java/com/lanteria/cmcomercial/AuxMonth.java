/*
 * Holds a year and a month number as lazily created JavaFX properties. It can be built from text
 * such as "Abril-2017" and turned back into Spanish text through FMonth.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.Exclude;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.velvezo.FMonth;
import org.velvezo.Mes;

public class AuxMonth {
	
	private IntegerProperty year, month;
	
	public AuxMonth() {
		
	}
	
	/*
	 * El String de month tiene la pinta de Abril-2017
	 */
	public AuxMonth( String month ) {
		// Splits the lower-cased text on "-". The second part must be a number, or parseInt
		// throws, and text without "-" has no second part. The first part is matched as a prefix
		// of each lower-cased entry of Mes.months, and the month becomes that entry's 1-based
		// position. If no entry matches, the month stays 0.
		String[] separated = month.toLowerCase().split("-");
		setYear( Integer.parseInt(separated[1]) );
		
		int counter = 1;
		for( String me : Mes.months ) {
			if( me.toLowerCase().startsWith(separated[0]) ) {
				setMonth( counter );
				break;
			} else {
				counter++;
			}
		}
	}

	public IntegerProperty yearProperty() {
	    if (year == null)
	        year = new SimpleIntegerProperty(this, "year");
	    return year;
	}
	
	public void setYear( int val ) {
	    yearProperty().set(val);
	}
	
	public int getYear() {
	    return (int) yearProperty().get();
	}
	
	public IntegerProperty monthProperty() {
	    if (month == null)
	        month = new SimpleIntegerProperty(this, "month");
	    return month;
	}
	
	public void setMonth( int val ) {
	    monthProperty().set(val);
	}
	
	public int getMonth() {
	    return (int) monthProperty().get();
	}
	
	@Exclude
	public String toSpanishString() {
		return new FMonth( getMonth(), getYear() ).toSpanishString();
	}

}
