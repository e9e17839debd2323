/*
 * Static helpers that hash a string to a lowercase hex MD5 digest and format a seconds-based
 * timestamp as readable text.
 */
package com.jaltalia.jaltalia.helpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppHelper {

    public static final String md5(final String s) {
        final String MD5 = "MD5";
        String hashString;
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes uses the platform default charset, so for non-ASCII input the digest
            // depends on it.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, "ff"; the loop
                // below pads single digits, e.g. 10 gives "a" then "0a", so the result is 32
                // characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hashString = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            hashString = "";
        }
        return hashString;
    }

    public static final String convertToDate(final long dateToConvert){
        // The argument is in seconds and is scaled to milliseconds, e.g. 90 becomes 90000.
        Timestamp stamp = new Timestamp(dateToConvert * 1000);
        Date date = new Date(stamp.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy kk:mm");
        return sdf.format(date);
    }

}
