/*
 * Separator and direction prefixes shared by the protocol's text frames.
 */
package com.ralsanix.ai.box.sdk.protocol

object ProtocolStrings {
    const val SEP = "&"
    const val PREFIX_APP = "APP"
    const val PREFIX_MCU = "MCU"
}
