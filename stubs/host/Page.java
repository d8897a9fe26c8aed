/*
 * await polls answers until the id has enough replies or ten seconds pass; answers runs
 * main-looper tasks one by one, storing each fromNative payload in received.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the app's web page, which is not part of this repository: it calls the native
 * plugins the way the page's JavaScript does, by posting a message to the bridge's
 * "androidBridge" interface, and reads what the bridge sends back through
 * window.Capacitor.fromNative(...).
 */
public final class Page {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private final WebView webView;
    private final List<JSONObject> received = new ArrayList<>();
    private String lastScript;
    private int nextId;

    public Page(Bridge bridge) {
        webView = bridge.getWebView();
    }

    /** Posts a plugin call and returns its callback id; the answers arrive through answers(). */
    public String post(String plugin, String method, JSONObject options) throws JSONException {
        String id = "page" + ++nextId;
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        return id;
    }

    /** Calls a plugin method and waits for its first answer: {success, data} or {success, error}. */
    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return await(post(plugin, method, options), 1).get(0);
    }

    /** Waits until a callback id has the given number of answers, and returns them all. */
    public List<JSONObject> await(String id, int count) throws Exception {
        long until = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < until) {
            List<JSONObject> answers = answers(id);
            if (answers.size() >= count) return answers;
            Thread.sleep(5);
        }
        throw new AssertionError("No answer for " + id);
    }

    /** Every answer sent back for a callback id so far, after running what the main thread holds. */
    private List<JSONObject> answers(String id) throws JSONException {
        ShadowWebView shadow = shadowOf(webView);
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String script = shadow.getLastEvaluatedJavascript();
            // Only the last evaluated script is kept, so it is read after every task; the same
            // String object means nothing new ran.
            if (script == lastScript || script == null || !script.startsWith(FROM_NATIVE)) continue;
            lastScript = script;
            received.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject answer : received) if (id.equals(answer.optString("callbackId"))) out.add(answer);
        return out;
    }
}
