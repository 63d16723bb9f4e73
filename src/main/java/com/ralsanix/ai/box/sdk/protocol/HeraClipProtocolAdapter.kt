/*
 * Forwards every DeviceProtocol call unchanged to a DefaultDeviceProtocol instance.
 */
package com.ralsanix.ai.box.sdk.protocol

class HeraClipProtocolAdapter : DeviceProtocol by DefaultDeviceProtocol()
