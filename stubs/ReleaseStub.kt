// Stands in for the published Android release metadata that AppUpdates fetches from
// https://app.example/android-release.json: serves [ReleaseStub.json] (the PublishedRelease
// format) at /android-release.json on the loopback StubServer.
package stubs

object ReleaseStub {
    const val PATH = "/android-release.json"

    /** The served release; the runner and tests set it. The default is no newer than any build. */
    @Volatile var json: String = """{"versionCode": 1, "versionName": "1.0", "releaseNotes": {"en": []}}"""

    /** Registers the route and returns the metadata URL to hand to AppUpdates. */
    fun install(): String {
        StubServer.route(PATH) { StubResponse(200, json) }
        return StubServer.baseUrl + PATH
    }
}
