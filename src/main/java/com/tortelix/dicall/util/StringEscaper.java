package com.tortelix.dicall.util;

import android.annotation.SuppressLint;

@SuppressLint("DefaultLocale")
public class StringEscaper {

    public static String escape(String content) {
        StringBuffer stringBuffer = new StringBuffer();
        // 去除 “\”
        String finalContent = content.replace("\\", "");
        for (int i = 0; i < finalContent.length(); ++i) {
            char c = finalContent.charAt(i);
            // 代理字符（如表情）转义为十六进制形式，其余字符原样保留
            if (c >= 0xD800 && c <= 0xDFFF) {
                if (isNonLatin1(c) == false) {
                    stringBuffer.append(c);
                } else {
                    stringBuffer.append("\\u" + Integer.toHexString(c));
                }
            } else {
                stringBuffer.append(c);
            }
        }
        return stringBuffer.toString();
    }

    public static boolean isNonLatin1(final char c) {
        // True when the char does not fit in its low byte, for example false for 0x41 and true for
        // 0x4E2D.
        return (c & 0xff) != c;
    }

}
