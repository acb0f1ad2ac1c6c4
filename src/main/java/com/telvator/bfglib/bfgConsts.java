package com.telvator.bfglib;

/**
 * The purchase checks' key material is the product's own and is not part of this build: the
 * checks that use it stay closed.
 */
public class bfgConsts {
    public static final byte[] CONST_BYTE_KEY = new byte[0];
}
