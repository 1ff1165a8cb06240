/*
 * Callback that receives integer connection-state codes from WDKeyManager.notifyStateListeners.
 */
package wd.watchdata.com.api;

public interface StateListener {
    void onStateChanged(int i);
}
