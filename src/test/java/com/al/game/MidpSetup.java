/*
 * Brings up MicroEmulator's headless device once per JVM so that LCDUI images, fonts and record
 * stores work in tests. init builds an emulator context from the J2SE display, input and font
 * classes, with a display component that opens no window. It then lets Common read the MIDlet's
 * descriptor and starts the device with the given parameters. The done flag is checked and set
 * under the class lock, so later calls return at once.
 */
package com.al.game;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's 240x320 device without a window, with the record
 * stores in memory and the MIDlet's attributes, so that MIDP classes work in
 * a test.
 */
public final class MidpSetup {

    /**
     * Read and written only inside the static synchronized init, so the class monitor guards it.
     */
    private static boolean done;

    public static synchronized void init() {
        if (done) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            final NoUiDisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public org.microemu.DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // getClass() here is the anonymous class in com.al.game, so a name without a leading
            // slash resolves inside that package.
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context) {
            {
                // the MIDlet's attributes, as the start command gives them
                try {
                    // The path is relative to the working directory, so tests must run from the
                    // project root. A missing or unreadable file makes init throw
                    // IllegalStateException, and done stays false.
                    jad.read(new FileInputStream("src/main/jad/VGirl3.jad"));
                } catch (IOException e) {
                    throw new IllegalStateException(e.toString());
                }
            }
        };
        // The tests that paint or read pixels assume the 240x320 size set here, such as the
        // full-screen Layer fill and the centre pixel at (120, 160).
        common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--resizableDevice", "240", "320" })),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // done is set last, so a throw anywhere above leaves the next call to retry the whole
        // setup.
        done = true;
    }
}
