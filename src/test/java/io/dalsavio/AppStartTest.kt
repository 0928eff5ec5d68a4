/*
 * Launches MainActivity through Robolectric and checks three things: it hosts the dalsavio_client
 * component, its content view's first child is a FrameLayout, and the module answers to its
 * registered name.
 */
package io.dalsavio

import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AppStartTest : AppTestBase() {
    @Test
    fun launcherOpensMainActivityHostingTheComponentWithTheModuleRegistered() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("dalsavio_client", activity.reactActivityDelegate.mainComponentName)
        assertTrue(activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) is FrameLayout)
        assertEquals("RequestBackgroundService", module.getName())
    }
}
