/*
 * Mutable holder for one Wi-Fi network's name, signal strength, connection state and capabilities.
 */
package com.dordemex.gemini

class WiFiObject {
    var name = ""
    var strength = -1
    var connected = false
    var capabilities = ""
}
