/*
 * Carries payment settings as plain fields: a credit count, Money and MoneyToken, an order ID,
 * Price, Seller, Partner, Title, PrivateKey, and the two WX-prefixed strings. Each field has one
 * getter and one setter that store and return the value unchanged, with no validation.
 */
package com.tortelix.dicall.bean;

public class PayInfo {

	/**
	 * Credit is the only numeric field; every other value, Money and Price included, is held as a
	 * string.
	 */
	private int Credit;
	private String Money;
	private String MoneyToken;
	private String OrderID;

	public int getCredit() {
		return Credit;
	}

	public String getMoney() {
		return Money;
	}

	public String getMoneyToken() {
		return MoneyToken;
	}

	public String getOrderID() {
		return OrderID;
	}

	public String getPartner() {
		return Partner;
	}

	public String getPrice() {
		return Price;
	}

	public String getPrivateKey() {
		return PrivateKey;
	}

	public String getSeller() {
		return Seller;
	}

	public String getTitle() {
		return Title;
	}

	public String getWXKey() {
		return WXKey;
	}

	public String getWXPartner() {
		return WXPartner;
	}

	/**
	 * These fields are declared after the getters but work exactly like the ones above.
	 */
	private String Partner;
	private String Price;
	private String PrivateKey;
	private String Seller;
	private String Title;
	private String WXKey;
	private String WXPartner;

	public void setCredit(int credit) {
		Credit = credit;
	}

	public void setMoney(String money) {
		Money = money;
	}

	public void setMoneyToken(String moneyToken) {
		MoneyToken = moneyToken;
	}

	public void setOrderID(String orderID) {
		OrderID = orderID;
	}

	public void setPartner(String partner) {
		Partner = partner;
	}

	public void setPrice(String price) {
		Price = price;
	}

	public void setPrivateKey(String privateKey) {
		PrivateKey = privateKey;
	}

	public void setSeller(String seller) {
		Seller = seller;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public void setWXKey(String wxKey) {
		WXKey = wxKey;
	}

	public void setWXPartner(String wxPartner) {
		WXPartner = wxPartner;
	}
}
