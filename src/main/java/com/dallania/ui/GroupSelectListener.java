/*
 * Callbacks for a chosen group and for a native QR scan request.
 */
package com.dallania.ui;

import com.dallania.config.GroupConfig;

public interface GroupSelectListener {
  void onGroupSelected(GroupConfig model);

  void scanQRCode(NativeBridge.NativeCall call);
}
