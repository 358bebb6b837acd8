/*
 * Allows one live instance per activity class and finishes any duplicate.
 */
package com.rentatro.smarthome

import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

object SingleInstanceActivity : DefaultLifecycleObserver {

    private val active = mutableSetOf<Class<out LifecycleOwner>>()

    /**
     * Returns null after finishing a duplicate; the class stays claimed until onDestroy removes
     * it.
     */
    fun register(activity: ComponentActivity): SingleInstanceActivity? =
        if (active.add(activity::class.java)) {
            activity.lifecycle.addObserver(this)
            this
        } else {
            activity.finish()
            null
        }

    override fun onDestroy(owner: LifecycleOwner) {
        check(active.remove(owner::class.java)) { "Double destroy?" }
    }
}
