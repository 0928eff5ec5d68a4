// Stand-in for the React Native host (com.facebook.react:react-android): its JavaScript runtime
// cannot run on the JVM, so the activity shows a plain blank root where the JavaScript component
// would render, and the host only creates the app's native modules from its packages so that the
// JavaScript side can find each one by its name.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.widget.FrameLayout
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

abstract class ReactActivity : Activity() {
    lateinit var reactActivityDelegate: ReactActivityDelegate
        private set

    protected open fun getMainComponentName(): String? = null

    protected open fun createReactActivityDelegate() = ReactActivityDelegate(this, getMainComponentName())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reactActivityDelegate = createReactActivityDelegate()
        reactActivityDelegate.onCreate()
    }
}

open class ReactActivityDelegate(private val activity: ReactActivity, val mainComponentName: String?) {
    /** Starts the host, then shows the root view that the component named mainComponentName renders into. */
    open fun onCreate() {
        (activity.application as ReactApplication).reactNativeHost.getReactApplicationContext()
        activity.setContentView(FrameLayout(activity))
    }
}

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

abstract class ReactNativeHost(private val application: Application) {
    private var reactContext: ReactApplicationContext? = null

    protected abstract fun getPackages(): List<ReactPackage>

    /** Created once, with the native modules of every package. */
    @Synchronized
    fun getReactApplicationContext(): ReactApplicationContext = reactContext ?: ReactApplicationContext(application).also { context ->
        reactContext = context
        getPackages().forEach { it.createNativeModules(context).forEach(context::addNativeModule) }
    }
}
