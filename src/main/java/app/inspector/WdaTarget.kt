package app.inspector

/** A device to connect to, identified by its UDID. */
data class WdaTarget(val udid: String, val isPhysical: Boolean)
