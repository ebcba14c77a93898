/*
 * Lets web code switch the window background and system bars between a light and a dark palette
 * through a Capacitor call. Colors and icon appearance change on the UI thread, and the call
 * resolves only after all are applied.
 */
package com.zalsavel.nakupnik;

import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import androidx.annotation.ColorInt;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Bars")
public class SystemBarsPlugin extends Plugin {
  @PluginMethod
  public void setTheme(PluginCall call) {
    // A missing or null "light" value selects the dark palette.
    final boolean light = Boolean.TRUE.equals(call.getBoolean("light", false));
    getActivity().runOnUiThread(() -> {
      Window window = getActivity().getWindow();
      @ColorInt int barColor = Color.parseColor(light ? "#F3F2EF" : "#111316");
      window.getDecorView().setBackgroundColor(barColor);
      window.setStatusBarColor(barColor);
      // Light navigation bar icons need API 26, so older versions keep the dark bar
      window.setNavigationBarColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? Color.parseColor("#111316") : barColor);
      WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
      // A light appearance draws dark icons, so they stay readable on the light bar color.
      controller.setAppearanceLightStatusBars(light);
      controller.setAppearanceLightNavigationBars(light);
      call.resolve();
    });
  }
}
