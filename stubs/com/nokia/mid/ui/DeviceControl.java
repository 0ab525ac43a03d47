package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. A desktop
 * has no vibrator: each call is printed to System.err, as the game's own traces are.
 */
public class DeviceControl
{
    public static void startVibra(int freq, long duration)
    {
        // Only prints, with no argument checks, unlike Nokia's, which vibrates.
        System.err.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
    }
}
