/*
 * Holds four values with plain accessors: PicPress, PicSize and UserVip as ints, and UpToken as a
 * string.
 */
package com.tortelix.dicall.bean;

public class UpdateStateInfo {
	/**
	 * The int fields read as zero and UpToken as null until their setters run.
	 */
	private int PicPress;
	private int PicSize;
	private String UpToken;

	public int getPicPress() {
		return PicPress;
	}

	public int getPicSize() {
		return PicSize;
	}

	public String getUpToken() {
		return UpToken;
	}

	public int getUserVip() {
		return UserVip;
	}

	private int UserVip;

	public void setPicPress(int picPress) {
		PicPress = picPress;
	}

	public void setPicSize(int picSize) {
		PicSize = picSize;
	}

	public void setUpToken(String upToken) {
		UpToken = upToken;
	}

	public void setUserVip(int userVip) {
		UserVip = userVip;
	}
}
