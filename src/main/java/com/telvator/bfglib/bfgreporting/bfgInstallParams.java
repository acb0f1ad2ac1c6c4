/*
 * Install event data: only the inherited device info.
 */
package com.telvator.bfglib.bfgreporting;

public class bfgInstallParams extends bfgStandardParams {
}
