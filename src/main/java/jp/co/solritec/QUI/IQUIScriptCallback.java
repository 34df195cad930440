/*
 * Carries a reply out of the scripts as a method name, an optional task id and response text.
 */
package jp.co.solritec.QUI;

/**
 * Receives each script reply that is to be handed to the page.
 */
public interface IQUIScriptCallback {
    void onScriptCallback(String method, String taskId, String response);
}
