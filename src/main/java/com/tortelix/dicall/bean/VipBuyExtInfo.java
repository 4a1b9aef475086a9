/*
 * Holds a DefaultID, four strings Des1 to Des4 and an IsSVIP int, each with a plain getter and
 * setter.
 */
package com.tortelix.dicall.bean;

public class VipBuyExtInfo {
private int DefaultID;
public int getDefaultID() {
	return DefaultID;
}
public String getDes1() {
	return Des1;
}
public String getDes2() {
	return Des2;
}
public String getDes3() {
	return Des3;
}
public String getDes4() {
	return Des4;
}
public int getIsSVIP() {
	return IsSVIP;
}
public void setDefaultID(int defaultID) {
	DefaultID = defaultID;
}
public void setDes1(String des1) {
	Des1 = des1;
}
public void setDes2(String des2) {
	Des2 = des2;
}
public void setDes3(String des3) {
	Des3 = des3;
}
public void setDes4(String des4) {
	Des4 = des4;
}
public void setIsSVIP(int isSVIP) {
	IsSVIP = isSVIP;
}
private String Des1;
private String Des2;
private String Des3;
private String Des4;
/**
 * IsSVIP is an int rather than a boolean, so callers compare it to a number themselves.
 */
private int IsSVIP;
}
