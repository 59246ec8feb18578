/*
 * A raw Comparator that casts both arguments to Device and delegates ordering to compareDevices.
 * Any other element type fails with ClassCastException.
 */
package com.opera.max.ui.v2.cards;

import java.util.Comparator;

public final class WifiDeviceComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      return WifiConnectedDevicesCard.DeviceList.compareDevices((WifiConnectedDevicesCard.DeviceList.Device)first,
              (WifiConnectedDevicesCard.DeviceList.Device)second);
   }
}
