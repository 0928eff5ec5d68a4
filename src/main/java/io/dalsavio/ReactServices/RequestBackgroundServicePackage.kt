/*
 * Hands React Native one module, a new RequestBackgroundService bound to the given context, each
 * time the bridge asks this package for its native modules.
 */
package io.dalsavio.ReactServices

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Registers RequestBackgroundService with React Native.
 */
class RequestBackgroundServicePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(RequestBackgroundService(reactContext))
    }
}
