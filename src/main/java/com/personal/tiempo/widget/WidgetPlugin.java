package com.personal.tiempo.widget;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Puente app ↔ widget.
 *
 * - `refresh`: repintar los bloques anclados.
 * - `status`: cuántos hay anclados y si el sistema está en modo oscuro.
 * - `open` (evento): se abrió la app desde un bloque o un aviso; lleva el destino
 *   en `target` y, si vino, la clave en `key`.
 */
@CapacitorPlugin(name = "Widget")
public class WidgetPlugin extends Plugin {
    @Override
    public void load() {
        Intent intent = getActivity().getIntent();
        // When the app is started from a block or a notice, the extras arrive on the launching
        // intent. Later taps arrive through handleOnNewIntent.
        if (intent != null) notifyOpen(intent);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        notifyOpen(intent);
    }

    private void notifyOpen(Intent intent) {
        String target = intent.getStringExtra(WidgetRender.EXTRA_OPEN);
        String action = intent.getAction();
        // Sólo se atiende si vino por un action propio.
        boolean ours = action != null
                && (action.startsWith("tiempo.widget.") || action.startsWith("tiempo.notify."));
        // Both a target and one of the own action prefixes are required. Any other intent is
        // ignored.
        if (target == null || !ours) return;
        String key = intent.getStringExtra(WidgetRender.EXTRA_KEY);
        // Consumir los extras para que no se vuelvan a procesar.
        intent.removeExtra(WidgetRender.EXTRA_OPEN);
        // Removed from the intent so a later load or new intent does not fire the same open twice.
        intent.removeExtra(WidgetRender.EXTRA_KEY);
        JSObject detail = new JSObject();
        detail.put("target", target);
        if (key != null) detail.put("key", key);
        // Retained until a listener registers, so an open seen during load still reaches the web
        // side.
        notifyListeners("open", detail, true);
    }

    @PluginMethod
    public void refresh(PluginCall call) {
        WidgetRender.updateAll(getContext());
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        out.put("count", WidgetRender.count(getContext()));
        // Resources.getSystem reads the system configuration, not the activity's, so a theme
        // forced inside the app does not change "night".
        int mode = Resources.getSystem().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        out.put("night", mode == Configuration.UI_MODE_NIGHT_YES);
        call.resolve(out);
    }
}
