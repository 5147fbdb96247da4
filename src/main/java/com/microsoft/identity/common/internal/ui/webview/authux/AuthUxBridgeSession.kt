/*
 * Chooses and manages the native bridge through which page script in a WebView reaches an Auth UX
 * processor. The factory methods first decide, from the broker-process flag, the enabled flag and
 * the telemetry sink, whether a processor is built at all. They then try the WebMessageListener
 * transport (a listener plus a document-start facade script) and fall back to
 * addJavascriptInterface when its prerequisites are unmet or its setup throws but is fully rolled
 * back; an incomplete rollback yields a disabled session. The session's registration flags are
 * read and updated by the per-navigation callbacks and by close(), which tears everything down and
 * finishes telemetry on its first call only.
 */
package com.microsoft.identity.common.internal.ui.webview.authux

import android.webkit.WebView

import androidx.webkit.ScriptHandler

import com.microsoft.identity.common.internal.broker.AuthUxJavaScriptInterface
import com.microsoft.identity.common.internal.broker.AuthUxRequestCapabilities
import com.microsoft.identity.common.internal.broker.AuthUxTelemetrySink
import com.microsoft.identity.common.logging.Logger

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the safe-bridge state for an Auth UX request inside a WebView host.
 *
 * One session is created per WebView request. It supports:
 *
 * - [AuthUxTransportMode.JAVASCRIPT_INTERFACE] transport regardless of OS version.
 * - [AuthUxTransportMode.WEB_MESSAGE_LISTENER] transport on supported WebKit builds.
 * - [AuthUxTransportMode.DISABLED] when the bridge is not enabled or a failed
 *   WebMessageListener setup could not be fully rolled back.
 *
 * Lifecycle:
 *
 * - Call [AuthUxBridgeSession.onPageStarted] from `WebViewClient.onPageStarted` so the
 *   `addJavascriptInterface` bridge is only exposed during approved navigations.
 * - Call [AuthUxBridgeSession.onPageFinished] from `WebViewClient.onPageFinished`
 *   so the JS facade is installed only after the main document has loaded.
 * - Call [AuthUxBridgeSession.close] when the WebView is torn down.
 *
 * Security notes:
 *
 * - Never registers a bridge for URLs outside the kill switch or URL allowlist.
 */
class AuthUxBridgeSession private constructor(
    val mode: AuthUxTransportMode,
    private var webView: WebView?,
    private val processor: AuthUxJavaScriptInterface?,
    private val webKitAdapter: AuthUxWebKitAdapter,
    private var scriptHandler: ScriptHandler?,
    private var listenerRegistered: Boolean,
    private var javaScriptInterfaceAdded: Boolean,
    private val bridgeTelemetry: AuthUxBridgeTelemetry = AuthUxBridgeTelemetry.NONE
) : AutoCloseable {

    /**
     * Set only by the first close() through compareAndSet. The page callbacks check it, so no
     * interface is added and no facade is injected after teardown, and concurrent duplicate closes
     * run the teardown once.
     */
    private val closed = AtomicBoolean(false)

    /**
     * Should be called from `WebViewClient.onPageStarted`. When the
     * JavaScript-interface path is active, this adds the bridge only for
     * approved URLs and removes it for unapproved navigations.
     */
    fun onPageStarted(view: WebView, url: String?) {
        // Only JS-interface sessions manage registration per navigation; a WebMessageListener
        // session is bound by the origin rules given at creation, and a disabled session has
        // nothing to register.
        if (mode != AuthUxTransportMode.JAVASCRIPT_INTERFACE || closed.get()) {
            return
        }

        // The URL is checked again on every navigation: an approved page gets the interface if it
        // is absent, and an unapproved page has it removed if it is present.
        if (AuthUxJavaScriptInterface.isValidUriForInterface(url)) {
            // The flag stops a second add on consecutive approved pages, so INSTALL_ATTEMPTS
            // counts only real attempts.
            if (!javaScriptInterfaceAdded) {
                // Sessions in JAVASCRIPT_INTERFACE mode are built only by javaScriptInterface with
                // a non-null processor, so this block runs whenever an add is needed.
                processor?.let {
                    bridgeTelemetry.count(AuthUxMeasurementObserver.BridgeCounter.INSTALL_ATTEMPTS)
                    try {
                        view.addJavascriptInterface(it, AuthUxJavaScriptInterface.interfaceName)
                    } catch (attachFailure: Throwable) {
                        // The failure is counted and rethrown before the flag is set, so the flag
                        // stays false and the next approved navigation tries again.
                        bridgeTelemetry.count(AuthUxMeasurementObserver.BridgeCounter.INSTALL_FAILED)
                        throw attachFailure
                    }
                    // Set only after addJavascriptInterface returns, so later navigations and
                    // close() remove only an interface that was really added.
                    javaScriptInterfaceAdded = true
                    bridgeTelemetry.count(AuthUxMeasurementObserver.BridgeCounter.LEGACY_INSTALLED)
                    Logger.info(TAG, "Added Auth UX JavaScript interface for an approved navigation.")
                }
            }
        } else if (javaScriptInterfaceAdded) {
            // Clearing the flag lets the next approved navigation add the interface again, and it
            // also keeps close() from removing it twice.
            view.removeJavascriptInterface(AuthUxJavaScriptInterface.interfaceName)
            javaScriptInterfaceAdded = false
            Logger.info(TAG, "Removed Auth UX JavaScript interface for an unapproved navigation.")
        }
    }

    /**
     * Should be called from `WebViewClient.onPageFinished`. When the
     * `addJavascriptInterface` path is active, this installs a
     * `postMessageToBroker` facade on the injected interface object after the
     * main document loads.
     */
    fun onPageFinished(view: WebView) {
        // The facade is only injected while the interface is attached, because the script
        // dereferences the injected object; the WebMessageListener path never comes here, since
        // its facade is a document-start script registered at creation.
        if (mode == AuthUxTransportMode.JAVASCRIPT_INTERFACE &&
            javaScriptInterfaceAdded &&
            !closed.get()
        ) {
            // The result callback is null, so whatever the script returns is ignored and nothing
            // waits for it to run.
            view.evaluateJavascript(JAVASCRIPT_INTERFACE_FACADE_SCRIPT, null)
            Logger.info(TAG, "Requested Auth UX JavaScript-interface facade injection.")
        }
    }

    /**
     * Idempotently removes script/listener registrations owned by this session
     * and closes the native processor.
     *
     * Failures while removing registrations are logged and swallowed.
     */
    override fun close() {
        // The first caller wins the flip from false to true; every later call returns here without
        // touching telemetry, so finish() runs at most once.
        if (!closed.compareAndSet(false, true)) {
            Logger.info(TAG, "Ignoring duplicate Auth UX bridge session close.")
            return
        }

        // The outer finally makes sure telemetry is finished even when closing the processor or
        // any later step throws.
        try {
            Logger.info(TAG, "Closing Auth UX bridge session for $mode transport.")

            // A throw from processor.close() skips the removals below, then passes through the
            // outer finally and leaves close().
            processor?.close()

            // Copied to a local so it can be smart-cast to non-null and used across all the
            // removals.
            val activeWebView = webView

            // Each removal has its own try block, so a failure in one is logged and the next
            // removal still runs.
            try {
                scriptHandler?.let { handler ->
                    handler.remove()
                    Logger.info(TAG, "Removed Auth UX document-start script.")
                }
            } catch (failure: Throwable) {
                Logger.error(TAG, "Failed to remove Auth UX document-start script.", failure)
            } finally {
                // Cleared even when remove() throws, so the session no longer holds the handler.
                scriptHandler = null
            }

            // listenerRegistered is true only for sessions returned by a successful
            // WebMessageListener setup.
            if (activeWebView != null && listenerRegistered) {
                try {
                    webKitAdapter.removeWebMessageListener(
                        activeWebView,
                        PRIVATE_OBJECT_NAME
                    )
                } catch (failure: Throwable) {
                    Logger.error(TAG, "Failed to remove Auth UX WebMessageListener.", failure)
                } finally {
                    listenerRegistered = false
                }
            }

            // True only for a JS-interface session whose interface is attached right now, after
            // the last onPageStarted.
            if (activeWebView != null && javaScriptInterfaceAdded) {
                try {
                    activeWebView.removeJavascriptInterface(
                        AuthUxJavaScriptInterface.interfaceName
                    )
                    Logger.info(TAG, "Removed Auth UX JavaScript interface during session close.")
                } catch (failure: Throwable) {
                    Logger.error(TAG, "Failed to remove Auth UX JavaScript interface.", failure)
                } finally {
                    javaScriptInterfaceAdded = false
                }
            }

            // Dropping the reference means the closed session no longer keeps the WebView.
            webView = null
            Logger.info(TAG, "Closed Auth UX bridge session.")
        } finally {
            // Runs on the first close whether teardown succeeded or threw.
            bridgeTelemetry.finish()
        }
    }

    companion object {
        /**
         * Log tag shared by the session and its factory methods.
         */
        private val TAG = AuthUxBridgeSession::class.java.simpleName

        /** Private object name registered with `addWebMessageListener`. */
        const val PRIVATE_OBJECT_NAME: String = "__authUxNativeBridge"

        /**
         * Runs only in the top frame. It creates window.broker when that is null or undefined, and
         * it leaves the page alone when broker is some other non-object value. It then defines
         * postMessageToBroker to JSON-encode the message and post it through the object that the
         * listener injects. The name used inside the script must match PRIVATE_OBJECT_NAME, or the
         * calls reach an undefined object.
         */
        private const val WEB_MESSAGE_LISTENER_FACADE_SCRIPT = """(function () {
    if (window.top !== window.self) { return; }
    var broker = window.broker;
    if (broker == null) {
        broker = {};
        window.broker = broker;
    } else if (typeof broker !== "object" && typeof broker !== "function") {
        return;
    }
    broker.postMessageToBroker = function (message) {
        window.__authUxNativeBridge.postMessage(JSON.stringify(message));
    };
})();"""

        /**
         * Built once from interfaceName, so the facade always refers to the same name that
         * addJavascriptInterface uses. For a name x, it reads "window.x.postMessageToBroker =
         * function(message) { window.x.receiveAuthUxMessage(JSON.stringify(message)); };", and
         * unlike the listener script it does no top-frame check.
         */
        private val JAVASCRIPT_INTERFACE_FACADE_SCRIPT = buildString {
            append("window.")
            append(AuthUxJavaScriptInterface.interfaceName)
            append(".postMessageToBroker = function(message) { window.")
            append(AuthUxJavaScriptInterface.interfaceName)
            append(".receiveAuthUxMessage(JSON.stringify(message)); };")
        }

        /** Document-start script installed on the WebMessageListener path. */
        val webMessageListenerFacadeScript: String
            get() = WEB_MESSAGE_LISTENER_FACADE_SCRIPT

        @JvmStatic
        fun create(
            webView: WebView,
            initialUrl: String?,
            isBrokerAuthProcess: Boolean,
            telemetrySink: AuthUxTelemetrySink?,
            brokerAuthUxBridgeEnabled: Boolean,
            preferWebMessageListener: Boolean
        ): AuthUxBridgeSession {
            return create(
                webView,
                initialUrl,
                isBrokerAuthProcess,
                telemetrySink,
                brokerAuthUxBridgeEnabled,
                preferWebMessageListener,
                DefaultAuthUxWebKitAdapter,
                AuthUxOriginPolicy()
            )
        }

        /**
         * Takes an explicit adapter, which lets tests or callers replace WebKit feature checks and
         * registration, while the origin policy stays the default.
         */
        @JvmStatic
        fun create(
            webView: WebView,
            initialUrl: String?,
            isBrokerAuthProcess: Boolean,
            telemetrySink: AuthUxTelemetrySink?,
            brokerAuthUxBridgeEnabled: Boolean,
            preferWebMessageListener: Boolean,
            webKitAdapter: AuthUxWebKitAdapter
        ): AuthUxBridgeSession {
            return create(
                webView,
                initialUrl,
                isBrokerAuthProcess,
                telemetrySink,
                brokerAuthUxBridgeEnabled,
                preferWebMessageListener,
                webKitAdapter,
                AuthUxOriginPolicy()
            )
        }

        /**
         * Every create overload ends here and passes AuthUxBridgeTelemetry.NONE, so sessions built
         * through create record no bridge telemetry.
         */
        @JvmStatic
        fun create(
            webView: WebView,
            initialUrl: String?,
            isBrokerAuthProcess: Boolean,
            telemetrySink: AuthUxTelemetrySink?,
            brokerAuthUxBridgeEnabled: Boolean,
            preferWebMessageListener: Boolean,
            webKitAdapter: AuthUxWebKitAdapter = DefaultAuthUxWebKitAdapter,
            originPolicy: AuthUxOriginPolicy = AuthUxOriginPolicy()
        ): AuthUxBridgeSession {
            return createWithTelemetry(
                webView,
                initialUrl,
                isBrokerAuthProcess,
                telemetrySink,
                brokerAuthUxBridgeEnabled,
                preferWebMessageListener,
                AuthUxBridgeTelemetry.NONE,
                webKitAdapter,
                originPolicy
            )
        }

        /**
         * Same as create but forwards the caller's telemetry, with the default adapter and policy.
         */
        @JvmStatic
        fun createWithTelemetry(
            webView: WebView,
            initialUrl: String?,
            isBrokerAuthProcess: Boolean,
            telemetrySink: AuthUxTelemetrySink?,
            brokerAuthUxBridgeEnabled: Boolean,
            preferWebMessageListener: Boolean,
            bridgeTelemetry: AuthUxBridgeTelemetry
        ): AuthUxBridgeSession {
            return createWithTelemetry(
                webView,
                initialUrl,
                isBrokerAuthProcess,
                telemetrySink,
                brokerAuthUxBridgeEnabled,
                preferWebMessageListener,
                bridgeTelemetry,
                DefaultAuthUxWebKitAdapter,
                AuthUxOriginPolicy()
            )
        }

        /**
         * Forwards the caller's telemetry and adapter with a default origin policy.
         */
        @JvmStatic
        fun createWithTelemetry(
            webView: WebView,
            initialUrl: String?,
            isBrokerAuthProcess: Boolean,
            telemetrySink: AuthUxTelemetrySink?,
            brokerAuthUxBridgeEnabled: Boolean,
            preferWebMessageListener: Boolean,
            bridgeTelemetry: AuthUxBridgeTelemetry,
            webKitAdapter: AuthUxWebKitAdapter
        ): AuthUxBridgeSession {
            return createWithTelemetry(
                webView,
                initialUrl,
                isBrokerAuthProcess,
                telemetrySink,
                brokerAuthUxBridgeEnabled,
                preferWebMessageListener,
                bridgeTelemetry,
                webKitAdapter,
                AuthUxOriginPolicy()
            )
        }

        /**
         * The single place where the transport is chosen; every other factory overload delegates
         * here.
         */
        @JvmStatic
        fun createWithTelemetry(
            webView: WebView,
            initialUrl: String?,
            isBrokerAuthProcess: Boolean,
            telemetrySink: AuthUxTelemetrySink?,
            brokerAuthUxBridgeEnabled: Boolean,
            preferWebMessageListener: Boolean,
            bridgeTelemetry: AuthUxBridgeTelemetry,
            webKitAdapter: AuthUxWebKitAdapter = DefaultAuthUxWebKitAdapter,
            originPolicy: AuthUxOriginPolicy = AuthUxOriginPolicy()
        ): AuthUxBridgeSession {
            // Telemetry is kept only for the broker process; any other caller gets NONE even if it
            // passed a recorder.
            val sessionTelemetry = if (isBrokerAuthProcess) {
                bridgeTelemetry
            } else {
                AuthUxBridgeTelemetry.NONE
            }
            // For example, broker with the flag off gives null, broker with the flag on gives
            // BROKER, a non-broker caller with a sink gives (true, false), and a non-broker caller
            // without a sink gives null. The enabled flag is ignored outside the broker process.
            val capabilities = if (isBrokerAuthProcess && !brokerAuthUxBridgeEnabled) {
                null
            } else if (isBrokerAuthProcess) {
                AuthUxRequestCapabilities.BROKER
            } else if (telemetrySink != null) {
                AuthUxRequestCapabilities(true, false)
            } else {
                null
            }

            // Without capabilities no processor is created, and the returned session is disabled,
            // so its callbacks do nothing.
            if (capabilities == null) {
                sessionTelemetry.state(
                    AuthUxMeasurementObserver.BridgeAttribute.TRANSPORT,
                    AuthUxMeasurementObserver.Value.DISABLED
                )
                sessionTelemetry.state(
                    AuthUxMeasurementObserver.BridgeAttribute.TRANSPORT_SELECTION_REASON,
                    AuthUxMeasurementObserver.Value.BRIDGE_NOT_ENABLED
                )
                if (isBrokerAuthProcess) {
                    Logger.info(
                        TAG,
                        "Auth UX bridge disabled for this Broker request because brokerAuthUxBridgeEnabled is false."
                    )
                } else {
                    Logger.info(
                        TAG,
                        "Auth UX bridge disabled because no onboarding telemetry recorder is available."
                    )
                }
                return disabled(webKitAdapter, sessionTelemetry)
            }

            // One processor serves whichever transport wins; when the WebMessageListener setup
            // rolls back cleanly, the same instance is handed to the JS-interface fallback.
            val processor = AuthUxJavaScriptInterface.createWithTelemetry(
                telemetrySink,
                capabilities,
                sessionTelemetry
            )

            // All four conditions must hold. Because && short-circuits, the adapter's support
            // checks are skipped when the preference is off or the initial URL fails the
            // registration rules.
            return if (preferWebMessageListener &&
                originPolicy.isInitialUrlSupportedByRegistrationRules(initialUrl) &&
                webKitAdapter.isWebMessageListenerSupported() &&
                webKitAdapter.isDocumentStartScriptSupported()
            ) {
                // Rollback bookkeeping. Each flag is set before its call, so a call that throws
                // partway is still treated as possibly registered and gets cleaned up.
                var rollbackOk = true
                var rollbackListenerRegistered = false
                var rollbackDocumentScriptRegistered = false
                var handler: ScriptHandler? = null
                // The listener and the script get the same origin rules, so the facade runs only
                // where the private object it calls exists.
                val registrationOrigins = originPolicy.getAllowedOriginRules()
                try {
                    // One WebMessageListener covers all approved origins via the
                    // WebKit allowOriginRules argument. The private object is the
                    // only bridge; no public injected-object alias is registered.
                    sessionTelemetry.count(AuthUxMeasurementObserver.BridgeCounter.INSTALL_ATTEMPTS)
                    // Set first, so if addWebMessageListener itself throws, the catch still tries
                    // to remove the listener.
                    rollbackListenerRegistered = true
                    webKitAdapter.addWebMessageListener(
                        webView,
                        PRIVATE_OBJECT_NAME,
                        registrationOrigins,
                        AuthUxWebMessageListener(processor, originPolicy, sessionTelemetry)
                    )
                    // If addDocumentStartScript throws, this flag is true and handler stays null,
                    // and the catch then marks the rollback as incomplete.
                    rollbackDocumentScriptRegistered = true
                    handler = webKitAdapter.addDocumentStartScript(
                        webView,
                        WEB_MESSAGE_LISTENER_FACADE_SCRIPT,
                        registrationOrigins
                    )
                    Logger.info(TAG, "Selected WebMessageListener Auth UX transport.")
                    sessionTelemetry.state(
                        AuthUxMeasurementObserver.BridgeAttribute.TRANSPORT,
                        AuthUxMeasurementObserver.Value.WEB_MESSAGE_LISTENER
                    )
                    sessionTelemetry.state(
                        AuthUxMeasurementObserver.BridgeAttribute.TRANSPORT_SELECTION_REASON,
                        AuthUxMeasurementObserver.Value.WEB_MESSAGE_LISTENER_INSTALLED
                    )
                    // On success the session owns the script handler and the listener for close()
                    // to remove; no JavaScript interface is ever added on this path.
                    return AuthUxBridgeSession(
                        mode = AuthUxTransportMode.WEB_MESSAGE_LISTENER,
                        webView = webView,
                        processor = processor,
                        webKitAdapter = webKitAdapter,
                        scriptHandler = handler,
                        listenerRegistered = true,
                        javaScriptInterfaceAdded = false,
                        bridgeTelemetry = sessionTelemetry
                    )
                } catch (t: Throwable) {
                    // Every failure in the try counts INSTALL_FAILED, including one thrown after
                    // both registrations succeeded.
                    sessionTelemetry.count(AuthUxMeasurementObserver.BridgeCounter.INSTALL_FAILED)
                    Logger.error(TAG, "WebMessageListener Auth UX setup failed; rolling back.", t)
                    // A document-start script without a returned handler cannot be removed.
                    if (rollbackDocumentScriptRegistered && handler == null) {
                        rollbackOk = false
                    }
                    // The handler is non-null only when the failure came after
                    // addDocumentStartScript returned, so the script can still be removed here.
                    if (handler != null) {
                        try {
                            handler.remove()
                        } catch (removeScriptFailure: Throwable) {
                            rollbackOk = false
                            Logger.error(
                                TAG,
                                "Failed to roll back Auth UX document-start script.",
                                removeScriptFailure
                            )
                        }
                    }
                    // For example, addWebMessageListener throws: this flag is true and the script
                    // flag is false, so a successful removal leaves rollbackOk true and the code
                    // falls back to the JS interface.
                    if (rollbackListenerRegistered) {
                        try {
                            webKitAdapter.removeWebMessageListener(webView, PRIVATE_OBJECT_NAME)
                        } catch (removeListenerFailure: Throwable) {
                            rollbackOk = false
                            Logger.error(
                                TAG,
                                "Failed to roll back Auth UX WebMessageListener.",
                                removeListenerFailure
                            )
                        }
                    }
                    // Any step that could not be undone makes this false. A script added without a
                    // handler, or a failed removal, leads to the disabled branch even when the
                    // other removals succeed.
                    if (rollbackOk) {
                        sessionTelemetry.count(AuthUxMeasurementObserver.BridgeCounter.ROLLBACK_COMPLETE)
                        sessionTelemetry.state(
                            AuthUxMeasurementObserver.BridgeAttribute.TRANSPORT_SELECTION_REASON,
                            AuthUxMeasurementObserver.Value.WEB_MESSAGE_LISTENER_ROLLED_BACK
                        )
                        Logger.info(
                            TAG,
                            "WebMessageListener rollback completed; selecting addJavascriptInterface."
                        )
                        // The fallback records its own TRANSPORT state. If its
                        // addJavascriptInterface throws, that exception leaves this catch block
                        // and create() with it.
                        javaScriptInterface(
                            webView = webView,
                            initialUrl = initialUrl,
                            processor = processor,
                            webKitAdapter = webKitAdapter,
                            bridgeTelemetry = sessionTelemetry
                        )
                    } else {
                        // With a leftover script or listener possibly still registered, neither
                        // transport is offered.
                        sessionTelemetry.state(
                            AuthUxMeasurementObserver.BridgeAttribute.TRANSPORT,
                            AuthUxMeasurementObserver.Value.DISABLED
                        )
                        sessionTelemetry.state(
                            AuthUxMeasurementObserver.BridgeAttribute.TRANSPORT_SELECTION_REASON,
                            AuthUxMeasurementObserver.Value.WEB_MESSAGE_LISTENER_ROLLBACK_INCOMPLETE
                        )
                        Logger.warn(
                            TAG,
                            "Auth UX bridge disabled because WebMessageListener rollback was incomplete."
                        )
                        // Closed here because the disabled session has no processor and so its
                        // close() cannot release it.
                        processor.close()
                        disabled(webKitAdapter, sessionTelemetry)
                    }
                }
            } else {
                // Only the selection reason is recorded here; javaScriptInterface records the
                // TRANSPORT value.
                if (preferWebMessageListener) {
                    Logger.info(
                        TAG,
                        "WebMessageListener prerequisites are unavailable; selecting addJavascriptInterface."
                    )
                    sessionTelemetry.state(
                        AuthUxMeasurementObserver.BridgeAttribute.TRANSPORT_SELECTION_REASON,
                        AuthUxMeasurementObserver.Value.WEB_MESSAGE_LISTENER_PREREQUISITES_NOT_MET
                    )
                } else {
                    Logger.info(
                        TAG,
                        "WebMessageListener preference disabled; selecting addJavascriptInterface."
                    )
                    sessionTelemetry.state(
                        AuthUxMeasurementObserver.BridgeAttribute.TRANSPORT_SELECTION_REASON,
                        AuthUxMeasurementObserver.Value.JAVASCRIPT_INTERFACE_REQUESTED
                    )
                }
                javaScriptInterface(
                    webView = webView,
                    initialUrl = initialUrl,
                    processor = processor,
                    webKitAdapter = webKitAdapter,
                    bridgeTelemetry = sessionTelemetry
                )
            }
        }

        /**
         * Builds the JS-interface session and sets its starting flag. When addJavascriptInterface
         * throws, the failure is counted and the exception leaves the factory, so no session is
         * returned.
         */
        private fun javaScriptInterface(
            webView: WebView,
            initialUrl: String?,
            processor: AuthUxJavaScriptInterface,
            webKitAdapter: AuthUxWebKitAdapter,
            bridgeTelemetry: AuthUxBridgeTelemetry
        ): AuthUxBridgeSession {
            // Apply initial-registration context immediately. Navigation events
            // continue to enforce and add/remove the interface as pages change.
            var javaScriptInterfaceAdded = false
            // If the initial URL is not approved, the session starts with the flag false, and
            // onPageStarted adds the interface once an approved page starts loading.
            if (AuthUxJavaScriptInterface.isValidUriForInterface(initialUrl)) {
                bridgeTelemetry.count(AuthUxMeasurementObserver.BridgeCounter.INSTALL_ATTEMPTS)
                try {
                    webView.addJavascriptInterface(processor, AuthUxJavaScriptInterface.interfaceName)
                } catch (attachFailure: Throwable) {
                    bridgeTelemetry.count(AuthUxMeasurementObserver.BridgeCounter.INSTALL_FAILED)
                    throw attachFailure
                }
                javaScriptInterfaceAdded = true
                bridgeTelemetry.count(AuthUxMeasurementObserver.BridgeCounter.LEGACY_INSTALLED)
            }
            // The TRANSPORT value is recorded whether or not the interface was attached for the
            // initial URL.
            bridgeTelemetry.state(
                AuthUxMeasurementObserver.BridgeAttribute.TRANSPORT,
                AuthUxMeasurementObserver.Value.JAVASCRIPT_INTERFACE
            )
            Logger.info(TAG, "Selected addJavascriptInterface Auth UX transport.")
            return AuthUxBridgeSession(
                mode = AuthUxTransportMode.JAVASCRIPT_INTERFACE,
                webView = webView,
                processor = processor,
                webKitAdapter = webKitAdapter,
                scriptHandler = null,
                listenerRegistered = false,
                javaScriptInterfaceAdded = javaScriptInterfaceAdded,
                bridgeTelemetry = bridgeTelemetry
            )
        }

        /**
         * Holds no WebView, processor or registrations, so its close() removes nothing and
         * only finishes the given telemetry.
         */
        private fun disabled(
            webKitAdapter: AuthUxWebKitAdapter,
            bridgeTelemetry: AuthUxBridgeTelemetry
        ): AuthUxBridgeSession {
            // Mode DISABLED makes onPageStarted and onPageFinished return at once. The adapter is
            // stored, but close() never calls it, because listenerRegistered is false.
            return AuthUxBridgeSession(
                mode = AuthUxTransportMode.DISABLED,
                webView = null,
                processor = null,
                webKitAdapter = webKitAdapter,
                scriptHandler = null,
                listenerRegistered = false,
                javaScriptInterfaceAdded = false,
                bridgeTelemetry = bridgeTelemetry
            )
        }
    }
}
