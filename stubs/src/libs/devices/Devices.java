// Stand-in for the device-name library (libs.devices) the drawing view asks for the device's
// name: here the name comes from android.os.Build.
package libs.devices;

import android.os.Build;

public final class Devices {

    private Devices() {
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
