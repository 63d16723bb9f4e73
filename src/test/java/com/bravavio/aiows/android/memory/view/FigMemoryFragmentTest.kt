/*
 * Hosts FigMemoryFragment in a plain AppCompatActivity after seeding a recording that mentions one
 * person, then waits for that person to appear in the people list. Next it opens the name sheet
 * with the edit button, types and saves a new name, and waits for the intro to show it. Finally it
 * checks the sheet is no longer added. Each step polls with waitFor because the list, the sheet
 * and the saved name all arrive asynchronously.
 */
package com.bravavio.aiows.android.memory.view

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn.byEmail
import com.bravavio.aiows.android.auth.TestSignIn.waitFor
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.TestSignIn.recording
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The memory tab on a signed-in account: the people met in recordings, and editing the user's own name. */
@RunWith(RobolectricTestRunner::class)
class FigMemoryFragmentTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /**
     * Depth-first walk of visible TextView texts; the isShown check comes first, so a hidden group
     * drops its whole subtree.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    @Test
    fun listsPeopleAndEditsTheOwnName() {
        byEmail("memory@example.com")
        recording("Budget review", "Ann Lee", "Ann will send the budget by Friday.")
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment synchronously, so the view lookups that follow find its
        // views.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, FigMemoryFragment()).commitNow()
        val people = activity.findViewById<ViewGroup>(R.id.peopleList)
        waitFor("the people list") { texts(people).contains("Ann Lee") }

        activity.findViewById<View>(R.id.editButton).performClick()
        // The sheet is found by tag; its view is null until the fragment has been created, hence
        // the wait.
        waitFor("the name sheet") { activity.supportFragmentManager.findFragmentByTag("AboutYouNameSheet")?.view != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag("AboutYouNameSheet")!!.requireView()
        sheet.findViewById<TextView>(R.id.nameInput).text = "Tess"
        sheet.findViewById<View>(R.id.nameSave).performClick()
        val name = activity.findViewById<TextView>(R.id.introName)
        waitFor("the saved name") { name.text.toString() == "Tess" }
        // Passes when the tag finds nothing or finds a fragment that is no longer added, meaning
        // saving dismissed the sheet.
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("AboutYouNameSheet")?.takeIf { it.isAdded })
    }
}
