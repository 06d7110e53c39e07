/*
 * Turns strings into lowercase hex MD5 digests, used for download file names and random
 * identifiers.
 */
package com.zalbetro.downloader;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class MD5Util {

    public static String random(){

        return md5(UUID.randomUUID().toString());
    }

    public static String md5(String str) {

        // Null or empty input returns "" without hashing.
        if(TextUtils.isEmpty(str)){
            return "";
        }

        MessageDigest md5;

        try{
            md5 = MessageDigest.getInstance("MD5");
            byte[] bt = md5.digest(str.getBytes());

            String strMD5 = "";
            for(byte b : bt){
                // Masking with 0xff maps a negative byte to 0-255, and a one-digit result is
                // zero-padded, so 0x0a becomes "0a" and every digest has 32 characters.
                String hex = Integer.toHexString(b & 0xff);
                if(hex.length() == 1){
                    strMD5 += "0" + hex;
                }else{
                    strMD5 += hex;
                }
            }
            return strMD5;

        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }

        return "";
    }
}
