/*
 * Starts the Capacitor bridge activity with AudioExportPlugin registered, so web code reaches it
 * through the bridge.
 */
package com.melvivo.tts;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The app's own plugins are registered before the bridge is created.
        registerPlugin(AudioExportPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
