/* Stand-in for the SweetBlue BLE manager (no registry serves it), written from its one caller, BLE.java, over android.bluetooth. */
package com.idevicesinc.sweetblue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class BleManagerConfig {
    public interface ScanFilter {
        Please onEvent(ScanEvent e);

        /**
         * ScanEvent here holds only the name, MAC address and advertised services given to its
         * constructor, while SweetBlue's scan event also reports other values such as the RSSI.
         */
        class ScanEvent {
            private final String name;
            private final String macAddress;
            private final List<UUID> services;

            ScanEvent(String name, String macAddress, List<UUID> services) {
                this.name = name;
                this.macAddress = macAddress;
                this.services = services;
            }

            public String name_native() {
                return name;
            }

            public String macAddress() {
                return macAddress;
            }

            public List<UUID> advertisedServices() {
                return services;
            }
        }

        class Please {
            final boolean acknowledged;

            private Please(boolean acknowledged) {
                this.acknowledged = acknowledged;
            }

            public static Please acknowledgeIf(boolean condition) {
                return new Please(condition);
            }
        }
    }

    /**
     * Acknowledges the devices that advertise one of the given services.
     */
    public static class DefaultScanFilter implements ScanFilter {
        private final Collection<UUID> services;

        public DefaultScanFilter(Collection<UUID> services) {
            this.services = new ArrayList<>(services);
        }

        @Override
        public Please onEvent(ScanEvent e) {
            return Please.acknowledgeIf(com.idevicesinc.sweetblue.utils.Utils.haveMatchingIds(e.advertisedServices(), services));
        }
    }
}
