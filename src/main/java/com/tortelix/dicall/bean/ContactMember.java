/*
 * Plain holder for one contact: its id, name, number and group letter.
 */
package com.tortelix.dicall.bean;

public class ContactMember {
    private long contactId;
    private String contactName;
    private String phoneNum;
    /**
     * ContactAdapter compares the whole string to group rows and uses its first character to jump
     * to a letter, so it must not be empty.
     */
    private String firstLetter;

    public long getContactId() {
        return contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }
}
