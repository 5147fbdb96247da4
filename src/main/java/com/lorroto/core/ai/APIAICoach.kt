/*
 * Sends each AI coach request as a JSON POST to a path under the base URL and decodes the typed
 * answer. Each public method passes its request and serializers to post. post checks sign-in and
 * the pass, encodes the body, and calls perform up to twice. It then turns the status and body
 * into a result or an AIException. perform gets a token, writes the body, reads the reply and
 * disconnects, whatever happens.
 */
package com.lorroto.core.ai

import com.lorroto.core.t
import com.lorroto.core.social.SocialAuth
import com.lorroto.core.social.SocialError
import com.lorroto.core.social.SocialErrorException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.KSerializer

/**
 * Talks to the Lorroto AI backend.
 *
 * Every call sends:
 *  - `Authorization: Bearer <token>` — the user's access token.
 *  - `X-Lorroto-Pro-Pass: <pass>` — the pro pass; when [passCode] yields
 *    null the call fails with [AIProNeededException].
 *
 * Throws [AISignInNeededException] when the user can't get a token so
 * glue code / the UI can prompt for sign-in instead of showing a generic
 * error.
 */
class APIAICoach(
    baseUrl: String,
    private val auth: SocialAuth,
    private val passCode: () -> String?,
    private val timeoutMillis: Int = 90_000
) : AICoach {

    /**
     * Trailing slashes are trimmed so that joining adds exactly one: a base of "x/api/" gives
     * "x/api/ai/routines".
     */
    private val base = baseUrl.trimEnd('/')

    override suspend fun planRoutines(request: AIPlanRequest): AIPlan =
        post("ai/routines", AIPlanRequest.serializer(), request, AIPlan.serializer())

    override suspend fun reviewRoutine(request: RoutineReviewRequest): RoutineReview =
        post("ai/routine-review", RoutineReviewRequest.serializer(), request, RoutineReview.serializer())

    override suspend fun reviewProgress(request: ProgressReviewRequest): ProgressReview =
        post("ai/progress-review", ProgressReviewRequest.serializer(), request, ProgressReview.serializer())

    override suspend fun askExercise(request: ExerciseQuestionRequest): ExerciseAnswer =
        post("ai/exercise-question", ExerciseQuestionRequest.serializer(), request, ExerciseAnswer.serializer())

    private suspend fun <B, A> post(
        path: String, bodySerializer: KSerializer<B>, body: B, answer: KSerializer<A>
    ): A {
        // Sign-in is checked before the pass, so a signed-out user is asked to sign in even when
        // no pass is available.
        if (!auth.isSignedIn()) throw AISignInNeededException()
        val pass = passCode() ?: throw AIProNeededException()
        val url = URL("$base/$path")
        // The body is encoded once and reused by both attempts.
        val json = AIJson.json.encodeToString(bodySerializer, body)
        // First attempt with a (possibly cached) token; on a 401 force-
        // refresh once and retry.
        var response = perform(url, json, pass, forceRefresh = false)
        // Only one retry is made; a second 401 falls through to the non-2xx branch below.
        if (response.status == 401) {
            response = perform(url, json, pass, forceRefresh = true)
        }
        if (response.status !in 200..299) {
            // runCatching turns an empty or unparsable error body into null. The fallback text
            // then shows the status code, such as 503.
            val message = runCatching { AIJson.json.decodeFromString(ServerMessage.serializer(), response.body).message }.getOrNull()
            throw AIException(
                message?.takeIf { it.isNotBlank() }
                    ?: t("The AI coach couldn't answer (%1\$d). Try again.", response.status)
            )
        }
        try {
            return AIJson.json.decodeFromString(answer, response.body)
        } catch (e: IllegalArgumentException) {
            throw AIException(t("Lorroto sent something this version can't read. Update the app and try again."), cause = e)
        }
    }

    private class Response(val status: Int, val body: String)

    /**
     * No status checks happen here; any HTTP status, including 401, is returned for post to judge.
     */
    private suspend fun perform(url: URL, body: String, pass: String, forceRefresh: Boolean): Response {
        val token = try {
            auth.accessToken(forceRefresh)
        } catch (e: SocialErrorException) {
            // Only NOT_SIGNED_IN becomes a sign-in prompt; other social errors propagate
            // unchanged.
            if (e.error == SocialError.NOT_SIGNED_IN) throw AISignInNeededException()
            throw e
        }
        try {
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = timeoutMillis
                readTimeout = timeoutMillis
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty(PRO_PASS_HEADER, pass)
            }
            try {
                val bytes = body.toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.outputStream.use { it.write(bytes) }
                val status = connection.responseCode
                // For 4xx and 5xx the body comes from errorStream, which may be null and then
                // yields an empty string.
                val stream = if (status >= 400) connection.errorStream else connection.inputStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                return Response(status, text)
            } finally {
                // disconnect runs in finally, so the connection is released even when writing or
                // reading throws.
                connection.disconnect()
            }
        } catch (e: IOException) {
            throw AIException(t("Can't reach Lorroto. Check your connection and try again."), cause = e)
        }
    }

    companion object {
        const val PRO_PASS_HEADER = "X-Lorroto-Pro-Pass"
    }
}
