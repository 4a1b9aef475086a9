/*
 * Pairs a phone string with an integer user ID, each stored and returned unchanged by its
 * accessors.
 */
package com.tortelix.dicall.bean;

public class UserInfo {
    private String Phone;
    private int UserID;

    public String getPhone() {
        return Phone;
    }

    public int getUserID() {
        return UserID;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public void setUserID(int userID) {
        UserID = userID;
    }
}
