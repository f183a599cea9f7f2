/*
 * Abstracts the runner's HTTP calls for view-hierarchy and screenshot requests, each returning an
 * integer code and optional body text. Callers treat that code as an HTTP status.
 */
package app.inspector

interface WdaHttpClient {
    /**
     * Callers accept only codes 200..299 and take the port from their request limiter.
     */
    fun requestViewHierarchy(
        url: String,
        body: String,
        connectTimeoutMs: Int,
        localPort: Int,
    ): Pair<Int, String?>

    /**
     * Callers parse the returned text as JSON holding a base64 png field.
     */
    fun requestScreenshot(
        url: String,
        connectTimeoutMs: Int,
        localPort: Int,
    ): Pair<Int, String?>

    /**
     * Forwards every call unchanged to HttpRequestFactory.
     */
    object Default : WdaHttpClient {
        override fun requestViewHierarchy(
            url: String,
            body: String,
            connectTimeoutMs: Int,
            localPort: Int,
        ): Pair<Int, String?> =
            HttpRequestFactory.requestViewHierarchy(
                url = url,
                body = body,
                connectTimeoutMs = connectTimeoutMs,
                localPort = localPort,
            )

        override fun requestScreenshot(
            url: String,
            connectTimeoutMs: Int,
            localPort: Int,
        ): Pair<Int, String?> =
            HttpRequestFactory.requestScreenshot(
                url = url,
                connectTimeoutMs = connectTimeoutMs,
                localPort = localPort,
            )
    }
}
