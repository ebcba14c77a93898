/*
 * Lets web code toggle the window's keep-screen-on flag through a Capacitor call, changing it on
 * the UI thread and resolving afterwards.
 */
package com.zalsavel.nakupnik;

import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "KeepAwake")
public class KeepAwakePlugin extends Plugin {
  @PluginMethod
  public void set(PluginCall call) {
    // A missing or null "on" value clears the flag.
    final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    getActivity().runOnUiThread(() -> {
      if (on) {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      call.resolve();
    });
  }
}
