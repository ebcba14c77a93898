/*
 * Launches the Capacitor bridge activity with three app plugins.
 */
package com.zalsavel.nakupnik;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(SystemBarsPlugin.class);
    registerPlugin(KeepAwakePlugin.class);
    registerPlugin(HealthConnectPlugin.class);
    // Registered before super.onCreate so the bridge it creates includes them.
    super.onCreate(savedInstanceState);
  }
}
