/* Stand-in for the SweetBlue BLE manager (no registry serves it), written from its one caller, BLE.java, over android.bluetooth. */
package com.idevicesinc.sweetblue.utils;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public final class Utils {
    public static boolean haveMatchingIds(List<UUID> advertised, Collection<UUID> wanted) {
        for (UUID id : advertised) {
            if (wanted.contains(id)) {
                return true;
            }
        }
        return false;
    }
}
