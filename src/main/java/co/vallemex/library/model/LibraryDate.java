/*
 * Holds a calendar date as Integer fields with matching String fields, built from ints, numeric
 * strings, an Android Time or a Calendar. Each constructor sets the Integer fields first and then
 * derives the strings from them. The fields are public, so after changing an Integer field,
 * intToString must be called again to bring the strings back in step. Dates order by year, then
 * month, then day, travel through a Parcel as three ints, and print with a chosen separator in
 * year-first or month-first order.
 */
package co.vallemex.library.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import java.io.Serializable;
import java.util.Calendar;

public class LibraryDate {

	/**
	 * Your own Date object , use tranfer data by Serializable or Parcelable.
	 *
	 */
	public static class MyDate implements Comparable<MyDate>,Parcelable,Serializable{
		
		public static class MyDateFormat{
			
			public final static int Y_M_D = 1;  
			public final static int M_D_Y = 2;
			
		}

		public String year;
		public String month;
		public String day;
		public Integer yearInt;
		public Integer monthInt;
		public Integer dayInt;
		
		public MyDate(int y , int m , int d){
			
			this.yearInt  = y;
			this.monthInt = m;
			this.dayInt   = d;
			
			intToString();
		}
		
		public MyDate(String y , String m , String d){
			
			// Integer.valueOf throws NumberFormatException on non-numeric text; the strings are
			// then rebuilt from the ints, so "07" is stored as "7".
			this.yearInt  = Integer.valueOf(y);
			this.monthInt = Integer.valueOf(m);
			this.dayInt   = Integer.valueOf(d);
			
			this.year    = String.valueOf(yearInt);
			this.month   = String.valueOf(monthInt);
			this.day     = String.valueOf(dayInt);
		}
		
		/**
		 * Convert Date time to string.
		 */
		public MyDate(Time time){
			
			this.yearInt  = time.year;
			// Time.month counts from 0, so adding 1 stores January as 1.
			this.monthInt = time.month + 1;
			this.dayInt   = time.monthDay;
			
			intToString();
			
		}
		
		/**
		 * Convert Date time to string.
		 */
		public MyDate(Calendar cal){
			
			this.yearInt  = cal.get(Calendar.YEAR);
			// Calendar.MONTH also counts from 0, hence the same +1.
			this.monthInt = cal.get(Calendar.MONTH) + 1;
			this.dayInt   = cal.get(Calendar.DAY_OF_MONTH);
			
			intToString();
			
		}
		
		public void intToString(){
			this.year    = String.valueOf(yearInt);
			this.month   = String.valueOf(monthInt);
			this.day     = String.valueOf(dayInt);
		}

		@Override
		public int compareTo(MyDate another) {
			
			// Later fields are checked only on ties: 2020-03-05 against 2020-04-01 returns the
			// negative month result. All three Integer fields must be non-null on both dates.
			int yRes = this.yearInt.compareTo(another.yearInt);
			
			if (yRes == 0){
				
				int mRes = this.monthInt.compareTo(another.monthInt);
				
				if (mRes == 0){
					
					return this.dayInt.compareTo(another.dayInt);
					
				} else {
					
					return mRes;
					
				}
				
			} else {
				
				return yRes;
				
			}
			
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			
			// The Parcel constructor reads these back in this exact year, month, day order.
			dest.writeInt(yearInt);
			dest.writeInt(monthInt);
			dest.writeInt(dayInt);
			
		}
		
		private MyDate(Parcel inpa){
			
			yearInt  = inpa.readInt();
			monthInt = inpa.readInt();
			dayInt   = inpa.readInt();

			intToString();
			
		}
		
		public static final Parcelable.Creator<MyDate> CREATOR
        = new Parcelable.Creator<MyDate>() {
			
			@Override
			public MyDate createFromParcel(Parcel in) {
			
				return new MyDate(in);
				
			}

			@Override
			public MyDate[] newArray(int size) {
				
				return new MyDate[size];
				
			}
			
		};

		public String showDateAsString(String split, int format) {
			
			String date = "";
			
			switch(format){
			
			case MyDateFormat.Y_M_D:
				// For 2021, 3, 7 with "-" this gives "2021-03-07"; an unknown format returns "".
				date = yearInt+split+String.format("%02d", monthInt)+split+String.format("%02d", dayInt);
				break;
			case MyDateFormat.M_D_Y:
				date = String.format("%02d", monthInt)+split+String.format("%02d", dayInt)+split+yearInt;
				break;
			default:
				break;
			
			}
			
			return date;
			
		}
		
	}
	
}
