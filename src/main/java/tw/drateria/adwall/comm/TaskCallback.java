/*
 * Callback with a single no-argument completion notification.
 */
package tw.drateria.adwall.comm;

public interface TaskCallback {
    void onComplete();
}
