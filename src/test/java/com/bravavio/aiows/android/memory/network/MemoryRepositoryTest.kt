/*
 * Signs an account in and seeds one recording that names one person. The test then exercises
 * MemoryRepository under an epoch captured for that account: it marks the contact removed, lists
 * the removed contacts, and tries to remove an unknown id, which the server refuses. Each
 * repository call runs through onIo and blockingGet, and each result is a MemoryResult that is
 * cast to Success or Failure.
 */
package com.bravavio.aiows.android.memory.network

import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.TestSignIn.onIo
import com.bravavio.aiows.android.auth.TestSignIn.recording
import com.bravavio.aiows.android.auth.TestSignIn.byEmail
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Removing people from memory, and what a refused edit reports. */
@RunWith(RobolectricTestRunner::class)
class MemoryRepositoryTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /**
     * Throws ClassCastException unless the result is a Success, so a failed list call shows up as
     * a cast error rather than an empty list.
     */
    private fun names(result: MemoryResult<PagedData<com.bravavio.aiows.android.memory.network.bean.ContactBean>>) =
        (result as MemoryResult.Success).data.items.map { it.title }

    @Test
    fun removedPersonMovesToTheRemovedListAndUnknownOnesAreRefused() {
        byEmail("memory-people@example.com")
        recording("Design sync", "Bo Chen", "Bo shows the new layout.")
        val gate = AccountEpochGates.get(HeraApp.getInstance())
        // Both !! throw if the gate has no owner fingerprint or capture returns null; every edit
        // and list call below is given this one epoch.
        val epoch = gate.capture(gate.snapshot().ownerFingerprint!!)!!
        // single() also asserts that the seeded recording produced exactly one contact.
        val bo = (onIo { MemoryRepository.getContacts().blockingGet() } as MemoryResult.Success).data.items.single()

        // Compares only the result's class, so any Success passes whatever data it carries.
        assertEquals(MemoryResult.Success::class, onIo { MemoryRepository.setContactMemoryRemoved(bo.cardId, true, epoch).blockingGet() }::class)
        assertEquals(listOf("Bo Chen"), names(onIo { MemoryRepository.removedContacts(null, epoch).blockingGet() }))

        // A person the server does not know: the failure keeps the server's code and status.
        val refused = onIo { MemoryRepository.setContactMemoryRemoved("c-none", true, epoch).blockingGet() } as MemoryResult.Failure
        assertEquals("contact/not-found", refused.code)
        assertEquals(404, refused.httpStatus)
    }
}
