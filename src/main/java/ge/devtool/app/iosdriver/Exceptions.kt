package ge.devtool.app.iosdriver

/** A run holds the device's runner, so the request is skipped. */
class RunActiveException(message: String) : RuntimeException(message)

/** The device's request limiter gave no turn in time. */
class WdaGateBusyException(message: String) : RuntimeException(message)
