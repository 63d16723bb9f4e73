/*
 * Inflates every generated view-binding class found in the compiled classes, by reflection, into a
 * throwaway FrameLayout under the app theme. Each class's three-argument inflate(inflater, parent,
 * attachToParent) is used when it has one, and the two-argument inflate otherwise. Every failure
 * is collected with the class name and its root cause, so one run lists all broken layouts.
 */
package com.bravavio.aiows.android.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import com.bravavio.aiows.android.R
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Every layout in the build inflates through its view-binding class, with all the views it binds. */
@RunWith(RobolectricTestRunner::class)
class LayoutInflationTest {

    @Test
    fun everyBindingInflatesItsLayout() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AIOws)
        val inflater = LayoutInflater.from(context)
        val parent = FrameLayout(context)
        // Reads the build's class output directory relative to the working directory; list()
        // returns null if it does not exist, and the !! then fails the test.
        val names = File("target/classes/com/bravavio/aiows/android/databinding").list()!!
            .filter { it.endsWith("Binding.class") }.map { it.removeSuffix(".class") }
        assertTrue(names.isNotEmpty())
        val failures = names.mapNotNull { name ->
            val binding = Class.forName("com.bravavio.aiows.android.databinding.$name")
            val result = runCatching {
                // Bindings for merge-rooted layouts offer only inflate(inflater, parent), which is
                // the fallback below.
                val threeArgs = binding.methods.firstOrNull { it.name == "inflate" && it.parameterCount == 3 }
                if (threeArgs != null) threeArgs.invoke(null, inflater, parent, false)
                else binding.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java).invoke(null, inflater, parent)
            }
            // The parent is cleared after each try so that views from one binding do not stay in
            // the shared FrameLayout.
            parent.removeAllViews()
            // Follows cause links to the innermost throwable, because a reflective call wraps the
            // real error in an InvocationTargetException.
            result.exceptionOrNull()?.let { var c: Throwable = it; while (c.cause != null) c = c.cause!!; "$name: $c" }
        }
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }
}
