/*
 * Static helpers for the Unity bridge: semaphore acquire and release wrappers, plus a UDID
 * passthrough to UDIDManager.
 */
package com.telvator.bfgunityandroid;

import com.telvator.bfglib.UDIDManager;

import java.util.concurrent.Semaphore;

public class bfgUtilsUnityWrapper {
    static void acquireMutex(Semaphore semaphore) {
        try{
            // If interrupted, the trace is printed and the method returns without a permit.
            semaphore.acquire();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    static void releaseMutex(Semaphore semaphore) {
        semaphore.release();
    }

    public static String bfgUDID() {
        return UDIDManager.bfgUDID();
    }
}
