/*
 * Wraps the fragment's current check as a no-argument Boolean function, binding the ticket, epoch
 * snapshot and context at construction so callers can re-test staleness whenever needed.
 */
package com.bravavio.aiows.android.home.view

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.common.network.VisibleReadSession

          internal class SyncCurrentCheckFirst(
          private val fragment: HomeFragment,
          private val ticket: VisibleReadSession.Ticket,
          private val requestEpoch: AccountEpochGate.Snapshot,
          private val requestContext: Context
          ) : () -> Boolean {
          override fun invoke(): Boolean {
          // Evaluated afresh on every call; no result is cached.
          return fragment.current(ticket, requestEpoch, requestContext)
          }
          }
