/*
 * Holds one show's listing data: identifiers, description, dates, size and featured/locked flags.
 * The constructor sets only abbreviation and name.
 */
package com.talnora.android.followme;

import java.util.Calendar;

public class FMShow {

	public FMShow (String inAbbreviation,String inName){
		abbreviation = inAbbreviation;
		name = inName;
	}
	String abbreviation;
	String name;
	String description;
	String group;
	String previewCode;
	String icon;
	Calendar startDate;
	Calendar endDate;
	String location;
	long size;
	boolean featured;
	boolean locked;
}
