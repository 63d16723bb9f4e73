/*
 * An IOException for a refused or rejected grant that keeps the HTTP status.
 */
package com.bravavio.aiows.android.upload

import java.io.IOException

internal class OwnedGrantException(val status: Int) : IOException("Owned upload grant unavailable: HTTP $status")
