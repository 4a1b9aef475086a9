/*
 * Plain holder for one call-log entry's date, name and number, each read and written through
 * accessors.
 */
package com.tortelix.dicall.bean;

import com.tortelix.dicall.R;
import com.tortelix.dicall.application.MyApplication;

public class CallLogInfo {
	private long Date;
	/**
	 * Defaults to the unknown-caller string resource, looked up through the application instance
	 * at construction, so that instance must already exist.
	 */
	private String Name = MyApplication
			.getInstance()
			.getResources()
			.getString(R.string.unknown_caller);
	private String Number;

	public long getDate() {
		return Date;
	}

	public String getName() {
		return Name;
	}

	public String getNumber() {
		return Number;
	}

	public void setDate(long date) {
		Date = date;
	}

	public void setName(String name) {
		Name = name;
	}

	public void setNumber(String number) {
		Number = number;
	}
}
