/*
 * Holds sixteen integer filter values and converts them to and from a 32-character string of two
 * characters per value.
 */
package it.ixretix.midicontroller.midi;

import android.util.Log;

public class MidiFilter {

	// this variable is used to store the communication filters
	int[] filterArray;
	
	public MidiFilter(int[] filterArray){
		// Keeps the given array itself, so setIthFilter and getFilterArray act on the caller's
		// array.
		this.filterArray = filterArray;
	}
	
	public MidiFilter(String filterArrayString){  // convert from String to MidiFilter
		this.filterArray = new int[16];

		String ch="";
		for (int i=0;i<16;i++){
			// A string shorter than 32 characters throws, and so does a pair parseInt rejects.
			ch = "" +filterArrayString.charAt(2*i) +filterArrayString.charAt(2*i+1);
			filterArray[i]=Integer.parseInt(ch);
		}
	}
	
	public int getIthFilter(int i){
		return filterArray[i];
	}
	
	public void setIthFilter(int i, int value){
		Log.i("Midi Filter", "WWW Setting position: " +i+" with value: "+ value);
		filterArray[i]=value;
	}
	
	@Override
	public String toString(){
		String stringFilter = "";
		
		for (int i=0;i<16;i++){
				// Pads 0 to 9 to two digits, so 7 becomes "07". Values from -9 to -1 also take two
				// characters, so only values from -9 to 99 come back through the string
				// constructor.
				if (filterArray[i]>=0 && filterArray[i]<10)
					stringFilter = stringFilter +"0" +filterArray[i];
				else
					stringFilter = stringFilter +filterArray[i];
		}
		return stringFilter;
	}
	
	public int[] getFilterArray(){
		return filterArray;
	}
	
}
