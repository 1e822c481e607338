/*
 * Two no-argument callbacks, one for an internet failure and one for an app failure.
 */
package com.lorranex.android.olymposoft.interfaces;

public interface interfaceProgressTime {
    void onPostTimeFailInternet();
    void onPostTimeFailApp();
}
