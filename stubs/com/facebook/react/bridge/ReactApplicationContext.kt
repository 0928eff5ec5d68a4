// Stand-in for React Native's bridge (com.facebook.react:react-android): the context that native
// modules get, and the types their methods take from JavaScript. JavaScript finds a module by its
// getName() through getNativeModule; Arguments.createMap() gives a plain Java map.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    private val nativeModules = HashMap<String, NativeModule>()

    internal fun addNativeModule(module: NativeModule) {
        nativeModules[module.getName()] = module
    }

    fun getNativeModule(moduleName: String): NativeModule? = nativeModules[moduleName]
}

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext?) : NativeModule {
    val reactApplicationContext: ReactApplicationContext = reactContext!!
}

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)
}

interface WritableMap {
    fun putBoolean(key: String, value: Boolean)
}

object Arguments {
    private class JavaOnlyMap : HashMap<String, Any?>(), WritableMap {
        override fun putBoolean(key: String, value: Boolean) {
            put(key, value)
        }
    }

    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()
}
