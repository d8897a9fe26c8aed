/*
 * Starts the Capacitor bridge activity with the widget and notification plugins registered before
 * super.onCreate, so the bridge sees both.
 */
package com.personal.tiempo;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.personal.tiempo.notify.NotifyPlugin;
import com.personal.tiempo.widget.WidgetPlugin;

public class MainActivity extends BridgeActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    registerPlugin(WidgetPlugin.class);
    registerPlugin(NotifyPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
