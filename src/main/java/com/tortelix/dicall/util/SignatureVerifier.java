/*
 * Checks that an installed package of this app carries the expected signing certificate.
 * isGenuinePackage fetches the first signature recorded for the package. matchesSignature parses
 * those bytes as an X.509 certificate and compares the signature value inside it with the stored
 * byte array. A missing package or a certificate that will not parse ends in false.
 */
package com.tortelix.dicall.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class SignatureVerifier {


    //期望的证书签名值
    private static final byte[] certificate = {
            93, -41, -3, 15, -82, -23, 91, 32, -127, -103, -91, -108, -118, -32, 43, 43, -112, -13, -90, 70, 61, -21, -56, 88, 79, 118, 47, 103, -128, -83,
            -126, 19, -61, 87, 56, 116, -48, 47, -90, 103, -113, 21, -99, -36, 80, -108, -27, -31, 99, 36, 19, -89, -109, 111, -75, -16, -92,
            -89, -85, 17, 85, -89, -124, 36, 86, 73, -67, 64, 35, 127, 28, 11, 49, 109, 105, 68, -115, 115, 43, -66, 76, 10, 37, -12, -128,
            -98, -36, 31, -49, -113, -102, 68, -53, 78, -34, 103, 83, 118, -111, -113, -72, -96, 112, -35, 16, 29, 96, 53, -70, 14, 89, -119,
            51, -125, -97, 70, -117, -75, -114, 49, 99, 33, 3, 87, 2, -5, -28, -52, 48, -18, -81, 86, -41, -126, -81, 42, -36, -30, 6, 106,
            -101, 0, -93, 75, 113, -79, 88, -97, 115, -51, 13, -89, -40, 39, 20, -77, 3, -54, -62, -76, -44, 64, 38, 79, 45, -9,
            72, 75, -18, 42, 16, 19, 49, -78, -44, 27, -11, -71, 114, 110, -100, -118, -120, -78, -63, 112, 124, 70, 57, -30,
            -112, -100, -25, 125, 15, -20, -23, 106, 110, -89, 114, 69, 91, 84, 123, -76, -88, -39, 77, -17, 18, 58, -92, -77, 16,
            -31, -78, 50, -15, 38, -125, -123, -43, -64, -33, 87, 30, -4, -20, -84, 102, 126, 99, -104, 99, 90, -43, -84, 15,
            -28, 40, 12, 69, -97, 81, -10, 26, -95, -3, 100, 63, -52, 39, -34, 3, -107
    };


    /**
     * Check that the signature of the certificate parsed from the given bytes
     * matches the expected signature.
     */
    private static boolean matchesSignature(byte[] cert, byte[] packageSignature) {
        // At its one call, cert holds the package's encoded certificate and packageSignature holds
        // the stored value; match stays false if parsing throws.
        boolean match = false;
        CertificateFactory certFactory;
        X509Certificate signedCert;

        try {
            certFactory = CertificateFactory.getInstance("X.509");
            signedCert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(cert));
            // Arrays.equals is true only for equal lengths with equal bytes at every index.
            match = Arrays.equals(packageSignature, signedCert.getSignature());
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return match;
    }

    /**
     * 验证签名
     */
    public static boolean isGenuinePackage(Context context, String packageName) {
        boolean result = false;

        if (packageName == null) {
            return false;
        }

        // Names that do not contain "com.tortelix.dicall" are not checked, and the result stays false.
        if (packageName.contains("com.tortelix.dicall")) {
            byte[] cert = certificate;
            PackageManager pm = context.getPackageManager();
            // Get the Signature of the package
            Signature signature;
            try {
                // Only the first signature is checked, so a package signed by more than one
                // certificate is judged by that one alone.
                signature = pm.getPackageInfo(packageName,
                        PackageManager.GET_SIGNATURES).signatures[0];

                if (null != cert) {
                    // toByteArray gives the encoded certificate that matchesSignature parses.
                    result = matchesSignature(signature.toByteArray(), cert);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A package that is not installed gives false.
                return false;
            }
        }

        return result;
    }
}
