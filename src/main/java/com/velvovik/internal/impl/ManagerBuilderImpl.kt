/*
 * Gathers mediation options through chained setters that each return the same builder, then turns
 * them into a MediationManager. All three initialize overloads end in the ContextService variant.
 * It returns a stub manager below API 21 or outside the main process. Otherwise it registers the
 * context service globally, checks the manager ID, and either reuses the AdUnitSettings already
 * registered for that ID or builds a new one from this builder.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.app.Application
import android.os.Build
import android.util.Log
import com.velvovik.internal.StubMediationManager
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.ContextServiceImpl
import com.velvovik.internal.services.Services
import com.velvovik.mediation.ContextService
import com.velvovik.sdk.CASUtilities
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import java.util.HashMap

class ManagerBuilderImpl : CAS.ManagerBuilder {

    private var managerId: String = ""
    // Ad type flags enabled by default
    private var enabledAdTypes: Int = 7
    private var completionListener: InitializationListener? = null
    private var testAdMode = false
    private var userId: String = ""
    private var frameworkName: String? = null
    private var frameworkVersion: String? = null
    private var consentFlow: ConsentFlow? = null
    private var mediationExtras = HashMap<String, String>()

    /**
     * Set only once initialize passes the API-level and main-process checks; a later
     * initialize(Application) call reuses it.
     */
    private var contextService: ContextService? = null

    val managerIdentifier get() = managerId
    val adFormats get() = enabledAdTypes
    val completionListeners get() = completionListener
    val isTestAdMode get() = testAdMode
    val configUserId get() = userId
    val name get() = frameworkName
    val version get() = frameworkVersion
    val flow get() = consentFlow
    val extras get() = mediationExtras
    val services get() = contextService

    override fun initialize(application: Application): MediationManager {
        // A context service stored by an earlier call wins, and this application argument is then
        // ignored; otherwise a new ContextServiceImpl with no activity is created.
        return contextService?.let {
            initialize(it)
        } ?: initialize(ContextServiceImpl(application, null))
    }

    override fun withAdTypes(vararg adTypes: AdType): CAS.ManagerBuilder {
        // Flags are ORed starting from zero, so an empty call yields 0 and repeated types add
        // nothing; types whose flags were 1 and 4 would give 5.
        var formatsFlag = 0
        adTypes.forEach {
            formatsFlag = formatsFlag or it.toFlag()
        }
        enabledAdTypes = formatsFlag
        return this
    }

    override fun withCasId(casId: String) = withManagerId(casId)

    override fun withCompletionListener(listener: InitializationListener): CAS.ManagerBuilder {
        completionListener = listener
        return this
    }

    override fun withConsentFlow(flow: ConsentFlow): CAS.ManagerBuilder {
        consentFlow = flow
        return this
    }

    override fun withEnabledAdTypes(enabledAdTypes: Int): CAS.ManagerBuilder {
        this.enabledAdTypes = enabledAdTypes
        return this
    }

    override fun withFramework(name: String, version: String): CAS.ManagerBuilder {
        frameworkName = name
        frameworkVersion = version
        return this
    }

    override fun withManagerId(managerId: String): CAS.ManagerBuilder {
        this.managerId = managerId
        return this
    }

    override fun withMediationExtras(key: String, value: String): CAS.ManagerBuilder {
        // A repeated key overwrites its earlier value; extras exposes this same map rather than a
        // copy.
        mediationExtras[key] = value
        return this
    }

    override fun withTestAdMode(testAdMode: Boolean): CAS.ManagerBuilder {
        this.testAdMode = testAdMode
        return this
    }

    override fun withUserID(userID: String): CAS.ManagerBuilder {
        userId = userID
        return this
    }

    override fun initialize(activity: Activity): MediationManager {
        return initialize(ContextServiceImpl(activity.application, activity))
    }

    override fun initialize(contextService: ContextService): MediationManager {
        // Below API 21 the listener, if any, gets an error configuration at once, and nothing is
        // stored on the builder or globally.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val settings = StubMediationManager(managerId)
            completionListener?.onCASInitialized(
                InitialConfiguration("Android API 21 is required to retrieve ads.", settings, null, false)
            )
            return settings
        }
        val app = contextService.application
        // Ads are served only from the main process
        if (!CASUtilities.isMainProcess(app)) {
            // Other processes only initialize the adapter registry and get a stub with the current
            // ID; the completion listener is not called here.
            AdapterRegistry.initialize(app)
            return StubMediationManager(managerId)
        }

        // Registered before the ID check, so a rejected empty ID still leaves this context service
        // set globally.
        this.contextService = contextService
        Services.setContextService(contextService)

        if (managerId.isEmpty()) {
            if (!testAdMode) {
                val error = "The CAS ID cannot be empty. " +
                        "You can use .withCasId(BuildConfig.APPLICATION_ID) " +
                        "to set CAS ID for your application."
                Log.e("CAS.AI", error)
                // With no listener the error is thrown; with one, the listener receives the error
                // and a stub whose ID is "Invalid".
                if (completionListener == null) throw RuntimeException(error)
                val settings = StubMediationManager("Invalid")
                completionListener?.onCASInitialized(InitialConfiguration(error, settings, null, false))
                return settings
            }
            // Test mode falls back to the demo identifier
            managerId = "demo"
        }

        val settings = Services.getAdUnitSettings(managerId)
        val completion = completionListener

        // When settings for this ID already exist, they are returned without applying this
        // builder's other options. The listener is called at once if initialization has finished,
        // or queued on the settings otherwise.
        if (settings != null) {
            if (Services.isDebugMode()) Log.d("CAS.AI", "MediationManager with ID $managerId already initialized")
            if (completion != null) {
                if (settings.isInitialized) {
                    completion.onCASInitialized(settings.getInitialConfiguration(null))
                } else settings.completionListeners.add(completion)
            }
            return settings
        }

        // The builder itself is passed to the new settings.
        return AdUnitSettings(this)
    }
}
