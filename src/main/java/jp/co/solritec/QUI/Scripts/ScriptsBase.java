/*
 * Base for script classes: it keeps the reply callback and shapes each reply before handing it on.
 */
package jp.co.solritec.QUI.Scripts;

import jp.co.solritec.QUI.IQUIScriptCallback;

import org.json.JSONObject;

/**
 * スクリプトクラスの共通部分。返信をコールバックに渡す。
 */
public class ScriptsBase {
    private final IQUIScriptCallback callback;

    public ScriptsBase(IQUIScriptCallback callback) {
        this.callback = callback;
    }

    // 呼び出し元のメソッド名
    protected String getMethodName() {
        // Frame 0 is this method and frame 1 is its caller. It must therefore be called directly
        // in the script method; from a helper or lambda it returns that helper's name.
        return new Throwable().getStackTrace()[1].getMethodName();
    }

    // The response is already a JavaScript value, so it is handed on as it is.
    protected void scriptCallback(String method, String response) {
        callback.onScriptCallback(method, null, response);
    }

    // "item: {...}" becomes the object literal "{item: {...}}". null stays null.
    protected void scriptCallback(String method, String taskId, String response) {
        callback.onScriptCallback(method, taskId, response == null ? null : "{" + response + "}");
    }

    protected void scriptCallback(String method, JSONObject json, String response) {
        // optString with a null default leaves taskId null when the request carried none.
        scriptCallback(method, json.optString("taskId", null), response);
    }
}
