/*
 * Stand-in for the Nokia UI API's DeviceControl, which MicroEmulator 2.0.4
 * lacks. It stands for the phone's backlight, which the emulator does not
 * have: setting the lights does nothing there.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
