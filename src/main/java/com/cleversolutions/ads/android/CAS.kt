/*
 * Entry point of the SDK. It holds process-wide settings and the most recently built manager, and
 * it hands out builders that configure and start a manager.
 */
package com.cleversolutions.ads.android

import android.app.Activity
import android.app.Application
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.velvovik.internal.impl.ManagerBuilderImpl
import com.velvovik.mediation.ContextService

object CAS {
    /**
     * One instance shared by every manager; BidResponseTracker reads its request timeout from
     * here.
     */
    @JvmStatic
    val settings = AdsSettings()

    /**
     * The last initialized manager.
     */
    @JvmStatic
    var manager: MediationManager? = null

    /**
     * Each call returns a fresh builder; settings are chained, and an initialize overload ends the
     * chain and returns the manager.
     */
    @JvmStatic
    fun buildManager(): ManagerBuilder = ManagerBuilderImpl()

    interface ManagerBuilder {
        fun withAdTypes(vararg adTypes: AdType): ManagerBuilder
        fun withCasId(casId: String): ManagerBuilder
        fun withCompletionListener(listener: InitializationListener): ManagerBuilder
        fun withConsentFlow(flow: ConsentFlow): ManagerBuilder
        fun withEnabledAdTypes(enabledAdTypes: Int): ManagerBuilder
        fun withFramework(name: String, version: String): ManagerBuilder
        fun withManagerId(managerId: String): ManagerBuilder
        fun withMediationExtras(key: String, value: String): ManagerBuilder
        fun withTestAdMode(testAdMode: Boolean): ManagerBuilder
        fun withUserID(userID: String): ManagerBuilder
        // The three overloads differ only in the host they take: an application, an activity or a
        // context service.
        fun initialize(application: Application): MediationManager
        fun initialize(activity: Activity): MediationManager
        fun initialize(contextService: ContextService): MediationManager
    }
}
