/*
 * Shares the "positions" preferences with other processes through RemotePreferences, under this
 * app's authority.
 */
package com.welledor.notificationanimations;

import com.crossbowffs.remotepreferences.RemotePreferenceProvider;

public class PreferenceProvider extends RemotePreferenceProvider {
    public PreferenceProvider() {
        super("com.welledor.notificationanimations", new String[]{"positions"});
    }
}
