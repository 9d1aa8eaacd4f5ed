/*
 * Registers a method channel under the CHANNEL name on the Flutter engine's messenger, and sends
 * every call on it to a ChannelDispatcher built with 0 and this activity.
 */
package com.evvalix.islamer_bani;

import app.bridge.ChannelDispatcher;

import embedding.HostActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public final class MainActivity extends HostActivity {
    public final String CHANNEL = "com.islamer_bani/phone_silent";

    @Override
    public void configureFlutterEngine(BinaryMessenger messenger) {
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler(new ChannelDispatcher(0, this));
    }
}
