package com.telvator.bfglib.bfgpurchase;

/**
 * The purchase checks' crypto, in the native library bfgCrypto (loaded by the app's activity).
 */
public class bfgCrypto {
    public native byte[] genVmodeOne(byte[] appId, byte[] key1, byte[] key2);

    public native byte[] genVmodeFour(byte[] appId, byte[] key1, byte[] key2);

    public native byte[] genHealthCheck(byte[] key1, byte[] key2, byte[] key3);

    public static native byte[] decryptData(byte[] data, char[] key);
}
