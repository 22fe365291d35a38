/* Stand-in for the BLE MIDI library's helper (no registry serves it); written from its caller. */
package jp.kshoji.blemidi.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class BleUtils {
    public static boolean isBleSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
