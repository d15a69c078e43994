/*
 * Runs one ad waterfall over an ordered array of mediation units: it requests them one at a time,
 * and after each pass that ends without a load it retries with a lower priority level. start
 * either resets or keeps the cursor unitIndex and then posts run to CASHandler. run walks the
 * units from the cursor, replaces pending units with agents built by initAgent, starts a timed
 * request for one agent and returns. onLoaded, onFailedToLoad or onMediationInitialized then
 * resumes the flow. When the cursor passes the end, advancePriority either begins another pass
 * with priority lowered by one or reports failure to the controller.
 */
package com.velvovik.internal.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.velvovik.internal.ActivityUtils
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInitListener
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType

/**
 * Acts as the load listener and manager of every agent it creates, and as the init listener of
 * adapters that are still initializing. units is changed in place as pending entries are swapped
 * for agents.
 */
internal class MediationConfigs(
    override val adType: AdType,
    val units: Array<MediationUnit>,
    private var priority: Int,
    private val controller: MediationController
) : Runnable, MediationInitListener, MediationManager, AgentListener {

    /**
     * Maps a network name to the agent whose request on that network is in progress. run refuses a
     * second agent of the same network while an entry exists, and both load callbacks remove the
     * entry only if it still maps to the reporting agent.
     */
    private val agentsByNetwork = HashMap<String, MediationAgent>()
    /**
     * Starts equal to units.size, so a new instance counts as finished and the first start resets
     * it to 0.
     */
    private var unitIndex = units.size
    private val requestTimer = UnitTimeoutJob()
    @Volatile
    private var loadingFailed = false

    val isFinished: Boolean get() = unitIndex >= units.size

    override val adSize: AdSize?
        get() = controller.adSize

    override val context: Context
        get() = controller.context

    override fun onFailedToLoad(agent: MediationAgent) {
        if (agentsByNetwork.isNotEmpty()) {
            val network = agent.networkInfo.net
            if (agentsByNetwork[network] == agent) {
                agentsByNetwork.remove(network)
            }
        }

        // Only the agent the timer was started for may move the pass on; a failure from any other
        // agent only cleans up the map.
        if (requestTimer.matchesUnit(agent)) {
            requestTimer.cancel()
            // run resumes at the unchanged unitIndex, so the failed agent is examined again before
            // the loop moves on.
            run() // Try Next Unit
        }
    }

    override fun onLoaded(agent: MediationAgent) {
        if (agentsByNetwork.isNotEmpty()) {
            val network = agent.networkInfo.net
            if (agentsByNetwork[network] == agent) {
                agentsByNetwork.remove(network)
            }
        }

        // Unlike a failure, a successful load does not call run; the pass is closed below instead.
        if (requestTimer.matchesUnit(agent)) {
            requestTimer.cancel()
        }

        controller.reportCpm(agent.cpm)
        // Loaded mid-pass ends this pass; either way the controller is told.
        if (unitIndex < units.size) {
            unitIndex = units.size
        }
        controller.onLoaded()
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        run()
    }

    override fun run() {
        // When this returns true, run stops without touching the cursor, and nothing here resumes
        // the pass until run is called again.
        if (Services.postponeUntilReady(this)) {
            if (Services.isDebugMode()) {
                Log.println(Log.VERBOSE, "CAS.AI", controller.logName + " Waterfall Request was postponed")
            }
            return
        }

        while (true) {
            if (unitIndex < units.size) {
                val unit = units[unitIndex]
                // Units whose network level is below the current priority are skipped, and
                // priority drops by one each pass. Example: priority 2 tries only levels 2 and up;
                // the next pass, at priority 1, adds level 1.
                if (unit.networkInfo.lvl < priority) {
                    unitIndex++
                    continue
                }

                // Skip by floor
                val floor = controller.floor
                // A floor of 0 or less disables the check. Example: with floor 1.5, a unit at cpm
                // 1.2 moves the cursor to the end, so no later unit is tried in this pass.
                if (floor > 0.0 && unit.cpm < floor) {
                    log("Skipped with floor $floor", unit, false)
                    unitIndex = units.size
                    break
                } else {
                    // Create agent for pending unit
                    if (unit.statusCode == 1) {
                        // A false result means the adapter is still initializing and this object
                        // is its listener; onMediationInitialized then calls run at the same
                        // index. On true the entry may still not be an agent, so the cast below
                        // yields null and the loop moves on.
                        if (!initAgent(unitIndex)) return // Waiting for adapter initialization
                    }

                    // Read again because initAgent may have replaced this array entry.
                    val agent = units[unitIndex] as? MediationAgent
                    if (agent != null) {
                        // Busy agent: wait for its result
                        if (agent.statusCode != 2) {
                            // Skip not prepared agents
                            if (agent.isRequestAllowed) {
                                try {
                                    // Check agent has same ad visible
                                    if (agent.contentListener != null) {
                                        // The error is recorded, and after the finally block
                                        // reports it the loop advances to the next unit.
                                        agent.setError("Agent still visible")
                                    } else {
                                        // Done, ad already cached
                                        if (agent.isAdCached) {
                                            // A cached ad completes the request at once; the
                                            // finally block still reports the status before this
                                            // return.
                                            agent.onRequestSuccess()
                                            return
                                        } else {
                                            // Check another agent by same Network is requesting
                                            val network = agent.networkInfo.net
                                            val another = agentsByNetwork[network]
                                            // On a same-network conflict the current agent is
                                            // marked and skipped rather than waited for.
                                            if (another != null && another != agent) {
                                                agent.setError("Another is already processed")
                                            } else {
                                                // Begin request new ad
                                                agent.log("Begin request", true)
                                                // Registered before the timer starts so that either
                                                // load callback can find and remove it.
                                                agentsByNetwork[network] = agent
                                                requestTimer.start(agent)
                                                return // Waiting for load
                                            }
                                        }
                                    }
                                } catch (e: Throwable) {
                                    // Request failed with exception
                                    agent.onRequestFailed(e.toString(), 0, 360000)
                                } finally {
                                    // Runs on every exit from the try, including both returns.
                                    reportStatus(agent)
                                }
                            }
                        } else {
                            return
                        }
                    }
                }
            } else {
                break
            }

            // Try next unit
            unitIndex++
        }

        // Reached only with the cursor at the end, either by walking off the array or through the
        // floor break.
        advancePriority(controller)
    }

    /**
     * The parameter receives the cached agent's cpm, while logging uses the field. From
     * advancePriority both are the same object.
     */
    fun start(controller: MediationController) {
        loadingFailed = false
        // A finished waterfall starts a fresh pass from index 0. An unfinished one keeps its
        // cursor, so run continues where it stopped.
        if (isFinished) {
            unitIndex = 0
            if (Services.isDebugMode()) {
                Log.println(Log.VERBOSE, "CAS.AI", this.controller.logName + " Waterfall Begin request with priority $priority")
            }
        } else {
            findCachedAgent()?.let {
                controller.reportCpm(it.cpm)
            }
        }

        // run executes later on CASHandler, not inside this call.
        CASHandler.post(this)
    }

    fun findCachedAgent(): MediationAgent? {
        val hasConnection = Services.connectivity.isConnected()

        // Returns the first cached agent in array order. When offline, cached agents that need the
        // network are only logged and skipped.
        for (unit in units) {
            if (unit is MediationAgent) {
                if (unit.isAdCached) {
                    if (hasConnection || unit.isShowWithoutNetwork) {
                        return unit
                    }

                    unit.log("Ready but show are not allowed without network connection")
                }
            }
        }

        return null
    }

    /**
     * Returns the first cpm strictly below floor in array order, or 0.0 if none qualifies. Agents
     * with status 3 are ignored, and plain units count only with a positive cpm. Example: plain
     * units at 3.0, 0.0 and 1.4 with floor 2.0 return 1.4.
     */
    fun findCpmBelow(floor: Double): Double {
        for (unit in units) {
            if (unit is MediationAgent) {
                if (unit.statusCode != 3 && unit.cpm < floor) {
                    return unit.cpm
                }
            } else {
                val cpm = unit.cpm
                if (cpm > 0.0 && cpm < floor) {
                    return cpm
                }
            }
        }
        return 0.0
    }

    /**
     * With an initialized adapter, initAgent replaces this slot with a newly created agent. The
     * result is ignored; while the adapter is initializing, the old agent stays in place.
     */
    override fun removeAgent(agent: MediationAgent) {
        val unitIndex = units.indexOf(agent)
        if (unitIndex < 0) {
            warning("Try Free detached agent from waterfall", agent)
        } else {
            initAgent(unitIndex)
        }
    }

    /**
     * True once the last pass failed, until the next start.
     */
    fun isLoadingFailed(): Boolean = loadingFailed

    /**
     * Detaches each agent from this object and disposes its ad, then moves the cursor to the end
     * so that a later start begins a fresh pass.
     */
    fun release() {
        requestTimer.cancel()
        for (unit in units) {
            if (unit is MediationAgent) {
                unit.setManager(null)
                unit.setLoadListener(null)
                unit.safeDisposeAd()
            }
        }

        unitIndex = units.size
    }

    /**
     * Returns false only when the adapter is still initializing and this object waits for its
     * callback. Every other outcome returns true, so run may continue.
     */
    private fun initAgent(index: Int): Boolean {
        val unit = units[index]
        var isInited: Boolean
        try {
            val adapter = AdapterRegistry.findAdapter(unit.networkInfo.net)
            if (adapter == null) {
                unit.setError("Adapter not found")
                unit.statusCode = 5
                // With status 5 the entry stays a plain unit, so run's cast fails and the unit is
                // skipped.
                return true
            }

            if (adapter.isInitialized) {
                // The banner branch throws if controller.adSize is null; the Throwable catch then
                // sets status 6.
                val agent: MediationAgent = when (adType.toFlag()) {
                    1 -> adapter.initBanner(unit.networkInfo, controller.adSize!!)
                    2 -> adapter.initInterstitial(unit.networkInfo)
                    4 -> adapter.initRewarded(unit.networkInfo)
                    else -> throw NotImplementedError()
                }
                agent.setLoadListener(this)
                agent.log("Agent created", true)
                // The new agent reports to this object and replaces the pending entry, so later
                // passes reuse it.
                agent.initManager(this, unit.cpm, unit.networkInfo)
                units[index] = agent
                isInited = true
            } else {
                // For adapter states 1 and 2, initialization is started with this object as
                // listener. Any other uninitialized state records the adapter's error or state
                // name and counts as done.
                if (adapter.state == 2 || adapter.state == 1) {
                    unit.setError("Initializing")
                    adapter.initialize(this)
                    isInited = false
                } else {
                    unit.setError(adapter.errorMessage ?: ActivityUtils.stateToString(adapter.state))
                    isInited = true
                }
            }
        } catch (e: ActivityNotFoundException) {
            log("Init Agent delayed: $e", unit, false)
            unit.setError("Wait of Activity")
            // Status 1 keeps the unit pending, so a later pass tries to create the agent again.
            unit.statusCode = 1
            isInited = true
        } catch (e: Throwable) {
            log("Create failed: " + e.localizedMessage, unit, false)
            unit.setError(e.localizedMessage ?: "")
            unit.statusCode = 6
            isInited = true
        } finally {
            // Reads the array again, so the controller hears about the new agent when one replaced
            // the unit.
            reportStatus(units[index])
        }
        return isInited
    }

    override fun reportStatus(unit: MediationUnit) {
        // Every status report reaches the controller; status 8 additionally counts as a skip.
        controller.onUnitUpdated(unit, 2)
        if (unit.statusCode == 8) {
            controller.onSkipped()
        }
    }

    override fun log(message: String, unit: MediationUnit, verbose: Boolean) {
        if (Services.isDebugMode()) {
            Log.println(
                if (verbose) Log.VERBOSE else Log.DEBUG,
                "CAS.AI",
                controller.logName + " Waterfall [" + unit.identifier + "] " + message
            )
        }
    }

    override fun warning(message: String, unit: MediationUnit) {
        Log.w("CAS.AI", controller.logName + " Waterfall [" + unit.identifier + "] " + message)
    }

    private fun advancePriority(controller: MediationController) {
        // Debug mode logs one character per unit, such as '+' for a cached unit with status 0 or
        // '~' for status 2.
        if (Services.isDebugMode() && units.isNotEmpty()) {
            val builder = StringBuilder()
            builder.append(this.controller.logName + " Waterfall:")
            for (unit in units) {
                val c = when (unit.statusCode) {
                    0 -> if (unit.isAdCached) '+' else '*'
                    1, 6 -> '_'
                    2 -> '~'
                    3 -> '-'
                    4 -> 'T'
                    7, 8 -> '>'
                    else -> '?'
                }
                builder.append(c)
            }
            Log.v("CAS.AI", builder.toString())
        }

        // A starting priority of N gives N+1 passes in total before failure. A cached agent is
        // reported as loaded before the next pass begins.
        if (priority > 0) {
            priority--
            if (findCachedAgent() != null) controller.onLoaded()
            start(controller)
        } else {
            // Set before onFailed, so the controller already reads isLoadingFailed as true.
            loadingFailed = true
            controller.onFailed()
        }
    }
}
