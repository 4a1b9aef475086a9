/*
 * Holds a Phone string and a TimesNow string; setters store values as given and getters return
 * them.
 */
package com.tortelix.dicall.bean;

public class MyInfo {
	private String Phone;

	public String getPhone() {
		return Phone;
	}

	public String getTimesNow() {
		return TimesNow;
	}

	private String TimesNow;

	public void setPhone(String phone) {
		Phone = phone;
	}

	public void setTimesNow(String timesNow) {
		TimesNow = timesNow;
	}
}
