/*
 * Shared provider behind the three widget sizes. Every update, deletion or resize repaints all
 * widgets from the stored snapshot. An update also checks with WidgetData whether the forecast is
 * stale, and if so fetches it on a worker thread, repainting a second time only when the fetch
 * saved new data.
 */
package com.personal.tiempo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

abstract class BaseWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Paints from the stored snapshot first, so the widget shows something even when no fetch
        // follows or the fetch fails.
        WidgetRender.updateAll(context);
        long now = System.currentTimeMillis();
        JSONObject snap = WidgetData.snapshot(context);
        if (!WidgetData.needsFetch(context, snap, now)) return;

        // goAsync keeps the broadcast alive after onUpdate returns, so the network call is not cut
        // short. The finally block must call finish on every path, including exceptions, or the
        // pending result is never released.
        final BroadcastReceiver.PendingResult pr = goAsync();
        // The worker thread outlives this call, so it holds the application context rather than
        // the receiver's.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                if (WidgetData.fetch(app, snap, now)) WidgetRender.updateAll(app);
            } finally {
                pr.finish();
            }
        }, "tiempo-widget").start();
    }

    @Override public void onDeleted(Context context, int[] ids) { WidgetRender.updateAll(context); }
    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        WidgetRender.updateAll(context);
    }
}
