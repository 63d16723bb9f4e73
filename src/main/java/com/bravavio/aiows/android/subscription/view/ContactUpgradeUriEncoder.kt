package com.bravavio.aiows.android.subscription.view

import android.net.Uri

/** Percent-encodes a string for use in the upgrade-support contact URI. */
internal val ContactUpgradeUriEncoder: (String) -> String = Uri::encode
