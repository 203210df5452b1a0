package com.cynoro.client.core.data.attachment

/** Nothing on the device can show this type — distinct from the user backing out. */
class NoAppToOpenException(fileName: String) :
    Exception("No app can open $fileName.")
