/*
 * Drives banner loading for one ad size. Containers waiting for an ad are held weakly in a queue,
 * and each loaded agent goes to a waiting container whose size and manager match; further requests
 * follow while containers remain. When loading fails, waiting containers of this size get
 * last-page content if the manager has any, otherwise an empty-banner error. processQueue compacts
 * the queue in place, dropping collected or foreign-manager entries, while applying one of four
 * numbered actions.
 */
package com.cleversolutions.internal.mediation

import android.util.Log
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.content.ReadyAdContent
import com.cleversolutions.lastpagead.LastPageBannerAd
import java.lang.ref.WeakReference

internal class BannerController(
    type: AdType,
    data: AdsInternalConfig,
    waterfallData: IntArray,
    val adSize: AdSize
) : BiddingController(type, data, waterfallData, adSize) {

    /**
     * Containers are held weakly, so cleared entries are skipped or purged on each pass.
     */
    private val containerQueue = ArrayList<WeakReference<AdsManager>>()

    override fun adoptQueue(controller: BiddingController) {
        super.adoptQueue(controller)
        if (controller !is BannerController) return
        // Moves each live container waiting on the other controller into this one, taking from the
        // end. Each container goes through loadIntoContainer, so the size and manager checks apply
        // again.
        while (true) {
            val container = (controller.containerQueue.removeLastOrNull()
                ?: break).get() ?: continue
            loadIntoContainer(container, null)
        }
    }

    override val debugName: String get() = "Banner$adSize"

    override fun onLoadSuccess() {
        super.onLoadSuccess()
        // Pops from the end, so the most recently queued container comes first. If the queue
        // empties without a live container, the loaded ad stays unused and only a log line is
        // written.
        while (true) {
            val adContainer = (containerQueue.removeLastOrNull()
                ?: run {
                    logInfo("Loaded but listener of Banner Container is not found")
                    return
                }).get() ?: continue
            // Only a container matching this controller's size and current manager receives the
            // agent.
            if (adContainer.size == adSize && adContainer.manager == configProvider) {
                val agent = takeAgent(true)
                if (agent is MediationBannerAgent) {
                    if (agent.view != null) {
                        showBannerAgent(agent, adContainer)
                        // More containers are still waiting, so another request starts at once.
                        if (containerQueue.isNotEmpty()) {
                            prepareRequest()
                            requestNext()
                        }
                        return
                    }
                    // A banner agent without a view counts as a failed request. It is marked with
                    // an error, scheduled to retry after RETRY_DELAY and disposed, and the
                    // container is queued again through loadIntoContainer.
                    agent.warning("Show failed: view is Null")
                    agent.error = "View is Null"
                    agent.onRequestFailed(AdsGlobal.RETRY_DELAY, 3)
                    agent.safeDisposeAd()
                } else {
                    logWarning("Loaded invalid banner")
                }
                loadIntoContainer(adContainer, null)
                return
            }
            // A mismatched container is dropped from the queue and asked to load by itself.
            logWarning("Invalid view removed from queue with size ${adContainer.size} and manager ${adContainer.manager?.managerID}")
            adContainer.tryLoadAd()
        }
    }

    override fun refillQueue() {
        if (containerQueue.isNotEmpty()) {
            requestNext()
        }
    }

    fun retryForSize(size: AdSize) {
        // Every queued container of the given size is told to reload and is removed from the
        // queue.
        processQueue(1, size)
    }

    fun loadIntoContainer(container: AdsManager, readyAd: ReadyAdContent?) {
        // Purges dead or foreign entries and removes this container if it is already queued, so it
        // appears at most once after the add below.
        processQueue(2, container)
        // Skip new request if size not match
        if (container.size != adSize) {
            logWarning("Try load not match ad size")
            return
        }
        val manager = configProvider
        // Skip if manager is different
        if (manager == null || container.manager != manager) {
            logWarning("Try load not match mediation manager")
            return
        }
        // Forget ad content from caller ad
        readyAd?.markUsed()
        // With banners disabled, the container is still queued but is told at once that the banner
        // is empty, with error code 1002.
        if (!manager.isEnabled(AdType.Banner)) {
            containerQueue.add(WeakReference(container))
            // Show Banner Empty
            container.onBannerEmpty(AdError(1002))
            return
        }

        containerQueue.add(WeakReference(container))

        // Save Context for request
        val context = container.context
        if (context != null) {
            retainContext(WeakReference(context))
        }
        // Show previous ad content from last page if is not ready
        if (!container.isAdReady && (waterfall.agents.isNotEmpty() || waterfallData.isNotEmpty())) {
            manager.lastPageAdContent?.let {
                showLastPage(it, container)
            }
        }

        prepareRequest()
        requestNext()
    }

    override fun onLoadFailed(errorCode: Int) {
        super.onLoadFailed(errorCode)
        // After base handling, the remaining containers of this size get last-page content if
        // present, otherwise an empty banner with the error code.
        val lastPage = configProvider?.lastPageAdContent
        if (lastPage != null) {
            processQueue(3, lastPage)
        } else {
            processQueue(0, AdError(errorCode))
        }
    }

    private fun showBannerAgent(agent: MediationBannerAgent, adContainer: AdsManager) {
        // The ready content also listens to the agent before it is handed to the container.
        val readyContent = ReadyAdContent(agent, this, null)
        agent.setContentListener(readyContent)
        adContainer.onBannerReady(readyContent)
    }

    private fun showLastPage(lastPageContent: LastPageAdContent, adContainer: AdsManager) {
        // A null container context throws here. The error is caught and logged below, so the last
        // page is simply not shown.
        try {
            showBannerAgent(
                LastPageBannerAd(
                    adContainer.context!!,
                    lastPageContent,
                    waterfall,
                    adContainer.size
                ), adContainer
            )
        } catch (e: Throwable) {
            Log.e("CAS", "Catch Banner LastPage impression error:" + e.javaClass.name, e)
        }
    }

    private fun processQueue(action: Int, add: Any?) {
        // In-place compaction: write trails read, each kept entry shifts down to index write, and
        // the tail is removed at the end. For example, [A, B(collected), C] keeps A and C at 0 and
        // 1 and removes index 2.
        var write = 0
        for (read in 0 until containerQueue.size) {
            val weakContainer = containerQueue[read]
            val adContainer = weakContainer.get()
            // Remove from queue if Manager is not same or container is null
            if (adContainer == null || adContainer.manager != configProvider) {
                continue
            }
            when (action) {
                1 -> {// Action: Retry load for size
                    // Skip if container size match
                    if (adContainer.size == add) {
                        adContainer.tryLoadAd()
                        continue
                    }
                }
                2 -> {// Action: Load Container
                    // Skip if container already in queue
                    if (adContainer == add) continue
                }
                // Containers of other sizes are dropped. Matching containers show the last page
                // and stay queued.
                3 -> {// Action: Show LastPage in SIZE
                    // Skip if container size not match
                    if (adContainer.size != adSize) {
                        continue
                    }
                    showLastPage(add as LastPageAdContent, adContainer)
                }
                // Containers of other sizes are dropped. Matching ones are shown empty and stay
                // queued only if autoload is enabled.
                0 -> {// Action: Show Size is EMPTY
                    // Skip if container size not match
                    if (adContainer.size != adSize) {
                        continue
                    }
                    adContainer.onBannerEmpty(add as AdError)
                    if (!adContainer.isAutoloadEnabled) {
                        continue
                    }
                }
            }
            if (write != read) {
                containerQueue[write] = weakContainer
            }
            write++
        }
        if (write < containerQueue.size) {
            for (i in containerQueue.lastIndex downTo write) {
                containerQueue.removeAt(i)
            }
        }
    }
}
