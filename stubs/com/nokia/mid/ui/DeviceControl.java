/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves. The
 * vibrator is a device: this plain stand-in only notes the request.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
        System.out.println("vibra " + frequency + " for " + duration + " ms");
    }
}
