/*
 * Declares native string, byte and video helpers, all implemented in the ncnn_style library loaded
 * by the static block. Three Java readers load a whole asset or file into memory and pass the
 * bytes, with a constant key string, to decryptByte. If loading the library fails, the
 * UnsatisfiedLinkError is only printed, so the class still initialises.
 */
package com.velritia.collage.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;

public class FileEnDecrypt {

    public static native String encryptStr(String str, String str2);

    public static native String encryptStr2(String str);

    public static native byte[] encryptByte(byte[] bArr, String str);

    public static native String decryptStr(String str, String str2);

    public static native byte[] decryptByte(byte[] bArr, String str);

    public static native boolean encryptVideo(String str, String str2);

    public static native boolean decryptVideo(String str, String str2);

    static {
        try {
            System.loadLibrary( "ncnn_style" );
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads an asset under the art folder and returns decryptByte's output. For example, filePath
     * "a.bin" opens the asset "art/a.bin". Any exception is printed and the current buffer is
     * returned, which is null if the open failed.
     */
    static public byte[] readEncryptedAsset(Context context, String filePath) {

        byte[] buffer = null;

        try {
            InputStream fis = context.getAssets().open(String.format("art/%s", filePath));
            // The buffer is sized from available(), and a single read() fills it.
            int size = fis.available(); // 取得文件的长度
            buffer = new byte[size];
            fis.read(buffer); // 将文件内容读取到byte[]
            fis.close();
            buffer = decryptByte(buffer, "1234567887654321");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return buffer;
    }

    /**
     * Same sequence as readEncryptedAsset, but it opens filepath directly on the file system.
     */
    static public byte[] readEncryptedFile(String filepath) {
        byte[] buffer = null;

        try {
            InputStream fis = new FileInputStream(filepath);
            int size = fis.available(); // 取得文件的长度
            buffer = new byte[size];
            fis.read(buffer); // 将文件内容读取到byte[]
            fis.close();
            buffer = decryptByte(buffer, "1234567887654321");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return buffer;
    }

    /**
     * Same as readEncryptedAsset with the asset name fixed to art/common_param.bin.
     */
    static public byte[] readCommonParam(Context context) {
        byte[] buffer = null;

        try {
            InputStream fis = context.getAssets().open("art/common_param.bin");
            int size = fis.available(); // 取得文件的长度
            buffer = new byte[size];
            fis.read(buffer); // 将文件内容读取到byte[]
            fis.close();
            buffer = decryptByte(buffer, "1234567887654321");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return buffer;
    }
}
