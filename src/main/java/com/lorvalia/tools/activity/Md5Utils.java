/*
 * Computes the MD5 digest of a local file as lowercase hex and compares it with an expected value.
 * fileMd5 reads the file into a MessageDigest and passes the 16-byte result to toHex, which gives
 * a 32-character string. checkFileMd5 builds on fileMd5. No failure reaches the caller: each one
 * becomes an empty string or false.
 */
package com.lorvalia.tools.activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * Description: md5校验算法
 */
public class Md5Utils {
    /**
     * 本地文件Md5获取
     * Get file's md5, or an empty string on failure
     */
    public static String fileMd5(File file) {
        // Declared outside the try so the catch block can still close the stream when a later step
        // fails.
        MessageDigest md5 = null;
        FileInputStream in = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer, 0, 1024)) != -1) {
                md5.update(buffer, 0, read);
            }
            in.close();
            return toHex(md5.digest());
        } catch (Throwable e) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                }
            }

        }
        // Reached only after a Throwable, for example from a missing or null file; the stream is
        // closed first if it was opened.
        return "";
    }

    /**
     * Get lowercase hex string of the bytes
     */
    public static String toHex(byte[] buffer) {
        try {
            char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                    'a', 'b', 'c', 'd', 'e', 'f'};
            int length = buffer.length;
            char[] buf = new char[length * 2];
            int k = 0;
            for (int i = 0; i < length; i++) {
                byte value = buffer[i];
                // The byte is sign-extended to int before the shift, so the mask is needed to keep
                // only the high nibble: 0xAB (-85) becomes 0xFFFFFFAB, >>> 4 gives 0x0FFFFFFA, &
                // 0xf gives 0xA and so 'a', then the low nibble gives 'b'.
                buf[k++] = digits[value >>> 4 & 0xf];
                buf[k++] = digits[value & 0xf];
            }
            return new String(buf);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Compare the file's md5 with the given md5
     *
     * @return true:匹配,false:不匹配
     */
    public static boolean checkFileMd5(File file, String md5) {
        if (null == file || null == md5) return false;
        //获取本地md5
        String localMd5 = fileMd5(file);
        // String.equals is case-sensitive, so an expected digest in uppercase hex never matches
        // the lowercase output of toHex.
        if (localMd5.equals(md5)) {
            //两个MD5值相同
            return true;
        } else {
            //两个MD5值不同
            return false;
        }
    }
}
