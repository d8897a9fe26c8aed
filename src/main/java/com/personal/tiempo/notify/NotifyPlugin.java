/*
 * Capacitor plugin behind the notification settings of the web app. configure signals the change
 * and then schedules or cancels the background checks through apply, which reads the saved
 * settings JSON. setKey hands the key to KeyVault. permission reports the notification permission
 * and, on Android 13 and later, can also request it. Both permission paths end in resolve, which
 * answers with the current granted state.
 */
package com.personal.tiempo.notify;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.personal.tiempo.widget.WidgetData;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Notificaciones locales: agenda (o cancela) el trabajo según los ajustes y gestiona el permiso. */
@CapacitorPlugin(
  name = "Notify",
  permissions = @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
)
public class NotifyPlugin extends Plugin
{
  // apply cancels only by this name, so it does not reach the one-time job queued under its own
  // name.
  private static final String WORK = "tiempo-notify";

  /** Agenda el chequeo periódico y uno inmediato si hay avisos o lluvia activados; si no, lo cancela. */
  static void apply(Context context)
  {
    WorkManager work = WorkManager.getInstance(context);
    String raw = WidgetData.prefs(context).getString(WidgetData.NOTIFY_SETTINGS_KEY, null);
    JSONObject settings = WidgetData.json(raw);
    // Missing or unreadable settings count as off, the same as both flags being false, since
    // optBoolean gives false for absent keys.
    boolean wanted = settings != null && (settings.optBoolean("warnings") || settings.optBoolean("rain"));
    if (!wanted) {
      work.cancelUniqueWork(WORK);
      return;
    }
    Constraints net = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    NotifyWorker.channels(context);
    // Fifteen minutes is the shortest period WorkManager accepts for periodic work.
    PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(NotifyWorker.class, 15, TimeUnit.MINUTES)
      .setConstraints(net).build();
    // UPDATE keeps an already scheduled job while applying the new request, and REPLACE below
    // drops any pending immediate check, so repeated calls do not stack up runs.
    work.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, periodic);
    work.enqueueUniqueWork("tiempo-notify-now", ExistingWorkPolicy.REPLACE,
      new OneTimeWorkRequest.Builder(NotifyWorker.class).setConstraints(net).build());
  }

  @PluginMethod
  public void configure(PluginCall call)
  {
    // The worker is told of the change before apply reschedules anything.
    NotifyWorker.settingsChanged(getContext());
    apply(getContext());
    call.resolve();
  }

  @PluginMethod
  public void setKey(PluginCall call)
  {
    try {
      // A missing or empty key clears the stored one instead of failing.
      KeyVault.save(getContext(), call.getString("key"));
      call.resolve();
    }
    catch (Exception e) {
      call.reject("No se pudo guardar la clave para las notificaciones");
    }
  }

  @PluginMethod
  public void permission(PluginCall call)
  {
    // By default this only reports, and request must be true to show the system prompt.
    boolean request = Boolean.TRUE.equals(call.getBoolean("request", false));
    // Below Android 13 there is no runtime notification permission to ask for, so the call only
    // reports.
    if (!granted() && request && Build.VERSION.SDK_INT >= 33) {
      requestPermissionForAlias("notifications", call, "permissionDone");
      return;
    }
    resolve(call);
  }

  @PermissionCallback
  private void permissionDone(PluginCall call)
  {
    resolve(call);
  }

  private boolean granted()
  {
    // Both the runtime permission on Android 13+ and the app-level notification switch must allow
    // notifications.
    if (Build.VERSION.SDK_INT >= 33
        && getPermissionState("notifications") != PermissionState.GRANTED) return false;
    return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
  }

  private void resolve(PluginCall call)
  {
    JSObject result = new JSObject();
    result.put("granted", granted());
    call.resolve(result);
  }
}
