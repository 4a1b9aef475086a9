/*
 * Describes one VIP purchase option through six string fields: VipID, VipPic, VipPrice, VipSale,
 * VipSummary and VipTitle. Setters store values unchanged and getters return them, so nothing is
 * parsed or checked here.
 */
package com.tortelix.dicall.bean;

public class VipBuyInfo {
    private String VipID;
    private String VipPic;
    /**
     * VipPrice and VipSale are strings, not numbers, so any arithmetic needs the caller to parse
     * them first.
     */
    private String VipPrice;
    private String VipSale;
    private String VipSummary;
    private String VipTitle;

    public String getVipID() {
        return VipID;
    }

    public String getVipPic() {
        return VipPic;
    }

    public String getVipPrice() {
        return VipPrice;
    }

    public String getVipSale() {
        return VipSale;
    }

    public String getVipSummary() {
        return VipSummary;
    }

    public String getVipTitle() {
        return VipTitle;
    }

    public void setVipID(String vipID) {
        VipID = vipID;
    }

    public void setVipPic(String vipPic) {
        VipPic = vipPic;
    }

    public void setVipPrice(String vipPrice) {
        VipPrice = vipPrice;
    }

    public void setVipSale(String vipSale) {
        VipSale = vipSale;
    }

    public void setVipSummary(String vipSummary) {
        VipSummary = vipSummary;
    }

    public void setVipTitle(String vipTitle) {
        VipTitle = vipTitle;
    }
}
