/*
 * Builds request signatures by joining a fixed prefix with the given values and hashing the text
 * with HashUtil.
 */
package com.tortelix.dicall.util;

import com.tortelix.dicall.openudid.OpenUdid;

public class RequestSigner {

    private static String prefix = "YOUR_SIGN_SALT";

    /**
     * 依次拼接前缀、timestamp、可选的type、UDID和所有参数值后计算签名
     */
    public static String signRequest(int type, Long timestamp, String... parts) {
        String udid = OpenUdid.getUdid();

        StringBuffer buffer = new StringBuffer();
        // prefix + timestamp + type + udid + parts
        if (type > 0) {
            // For type 3 and timestamp 1000 the text starts as prefix + "10003" + udid; a type of
            // zero or below leaves the type out.
            buffer.append(prefix + timestamp + type + udid);
        } else {
            buffer.append(prefix + timestamp + udid);
        }

        for (String part : parts) {
            buffer.append(part);
        }
        return HashUtil.hash(buffer.toString());
    }

    /**
     * Hashes the prefix followed only by the parts, with no timestamp or device id.
     */
    public static String signParts(String... parts) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(prefix);

        for (String part : parts) {
            buffer.append(part);
        }

        return HashUtil.hash(buffer.toString());
    }

}
