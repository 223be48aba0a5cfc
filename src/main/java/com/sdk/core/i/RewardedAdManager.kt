/*
 * Wraps the LevelPlay rewarded-video ad service in a singleton that is created lazily. initialize
 * registers one forwarding listener, builds the init request from the app key and user id, and
 * starts LevelPlay. showRewardedVideo stores the caller's listeners and then shows the video at
 * once, or sets pendingShow and runs init again so that onInitSuccess shows it. Ad events go to
 * the latest stored listener; on a reward, the latest impression data is reported as code 1, then
 * code 0 follows.
 */
package com.sdk.core.i

import android.app.Activity
import com.sdk.core.LoginSession
import android.util.Log
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest

class RewardedAdManager {
    companion object {
        private var instances: RewardedAdManager? = null

        /**
         * Created on the first call; the check is repeated inside the lock so that two racing
         * threads build only one instance.
         */
        fun getInstance(): RewardedAdManager {
            if (instances == null) {
                synchronized(this) {
                    if (instances == null) {
                        instances = RewardedAdManager()
                    }
                }
            }
            return instances!!
        }
    }

    private val TAG = RewardedAdManager::class.java.name
    private var activity: Activity? = null
    private var rewardedVideoListener: LevelPlayRewardedVideoListener? = null
    /**
     * Keeps only the latest impression; the reward handler reads it.
     */
    private var impressionData: ImpressionData? = null
    private var impressionDataListener: ((code: Int, dataMap: HashMap<String, String>?) -> Unit)? = null

    private var initialized = false
    /**
     * Set when a show is requested before init has succeeded; onInitSuccess clears it and shows
     * the video.
     */
    private var pendingShow = false
    /**
     * Null until initialize runs. It prevents a second initialisation and lets a later show retry
     * init.
     */
    private var initRequest: LevelPlayInitRequest? = null

    /** Initialises once, with the ad app key (entry 263) and the account's openid. */
    fun init(section: String, activity: Activity) {
        // The section isn't used. Once initialize has run, later calls do nothing, including calls
        // made with an empty section.
        if (initRequest == null) {
            val session = LoginSession.getInstance()
            // The user id is the user object's entry 138 field; before any login it is the empty
            // string.
            val openId = session.gameData?.optJSONObject(session.keyNames!![79])?.optString(session.keyNames!![138])
            initialize(activity, session.keyNames!![263], openId.orEmpty())
        }
    }

    fun initialize(activity: Activity, appKey: String, openId: String) {
        this.activity = activity
        // LevelPlay log messages are accepted and discarded.
        IronSource.setLogListener { tag, message, level -> }

        IronSource.addImpressionDataListener { impressiondData ->
            impressionData = impressiondData
        }

        // Set the LevelPlay Rewarded Video integration listener
        IronSource.setLevelPlayRewardedVideoListener(object : LevelPlayRewardedVideoListener {
            override fun onAdAvailable(adInfo: AdInfo?) {
                Log.d(TAG, "onAdAvailable: $adInfo")
                rewardedVideoListener?.onAdAvailable(adInfo)
            }

            // Unavailability isn't passed on to the stored listener.
            override fun onAdUnavailable() {}

            override fun onAdOpened(adInfo: AdInfo?) {
                Log.d(TAG, "onAdOpened: $adInfo")
                rewardedVideoListener?.onAdOpened(adInfo)
            }

            override fun onAdShowFailed(ironSourceError: IronSourceError?, adInfo: AdInfo?) {
                Log.d(TAG, "onAdShowFailed: $ironSourceError ; $adInfo")
                rewardedVideoListener?.onAdShowFailed(ironSourceError, adInfo)
            }

            override fun onAdClicked(placement: Placement?, adInfo: AdInfo?) {
                Log.d(TAG, "onAdClicked: $placement ; $adInfo")
                rewardedVideoListener?.onAdClicked(placement, adInfo)
            }


            override fun onAdRewarded(placement: Placement?, adInfo: AdInfo?) {
                Log.d(TAG, "onAdRewarded: $placement ; $adInfo")
                rewardedVideoListener?.onAdRewarded(placement, adInfo)

                // With impression data the listener gets (1, map) and then (0, null); without it,
                // only (0, null).
                run {
                    if (impressionData != null) {
                        val dataMap: HashMap<String, String> = HashMap()
                        dataMap["auctionId"] = impressionData!!.auctionId
                        // Appending "" to toString() turns a null field into the text "null"
                        // instead of failing.
                        dataMap["ad_source"] = impressionData!!.adNetwork.toString() + ""
                        dataMap["ad_format"] = impressionData!!.adUnit.toString() + ""
                        dataMap["ad_unit_name"] = impressionData!!.instanceName.toString() + ""
                        dataMap["value"] = "" + impressionData!!.revenue
                        dataMap["placement"] = impressionData!!.placement.toString() + ""

                        impressionDataListener?.invoke(1, dataMap)
                    }

                    impressionDataListener?.invoke(0, null)
                }
            }

            override fun onAdClosed(adInfo: AdInfo?) {
                Log.d(TAG, "onAdClosed: $adInfo")
                rewardedVideoListener?.onAdClosed(adInfo)
            }

        })
        IronSource.setMetaData("is_test_suite", "enable");
        IronSource.shouldTrackNetworkState(activity, true)

        val adFormats = listOf(LevelPlay.AdFormat.REWARDED)

        initRequest = LevelPlayInitRequest.Builder(appKey)
            .withLegacyAdFormats(adFormats)
            .withUserId(openId)
            .build()

        // Clears any show that was waiting on an earlier request, so it isn't replayed after the
        // new init.
        pendingShow = false
        initLevelPlay()
    }

    private fun initLevelPlay() {
        // Needs the activity and request that initialize set; a call before initialize throws.
        LevelPlay.init(activity!!, initRequest!!, object : LevelPlayInitListener {
            override fun onInitFailed(error: LevelPlayInitError) {
                // Leaves initialized false, so the next show request runs init again.
                initialized = false
                Log.d(TAG, "onInitFailed: ${error.errorCode}: ${error.errorMessage}")
            }

            override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                initialized = true
                Log.d(TAG, "onInitSuccess: $configuration")

                // A show requested before initialization finished is carried out now
                if (pendingShow) {
                    pendingShow = false
                    IronSource.showRewardedVideo()
                }
            }
        })
    }

    fun showRewardedVideo(
        listener: LevelPlayRewardedVideoListener,
        impressionListener: (code: Int, dataMap: HashMap<String, String>?) -> Unit
    ) {
        Log.d(TAG, "showRewardedVideo")
        rewardedVideoListener = listener
        impressionDataListener = impressionListener

        // Not initialized yet: initialize first and show once it succeeds
        if (initialized || initRequest == null) {
            IronSource.showRewardedVideo()
        } else {
            pendingShow = true
            initLevelPlay()
        }
    }

    fun workIsAvailable(type: Int, callback: (Boolean) -> Unit) {
        // Only type 0 is answered; for other types the callback never runs.
        when (type) {
            0 -> callback(IronSource.isRewardedVideoAvailable())
        }
    }

    fun onResume(activity: Activity) {
        // Passes the activity lifecycle on to IronSource, which needs it while ads are loaded and
        // shown.
        IronSource.onResume(activity)
    }

    fun onPause(activity: Activity) {
        IronSource.onPause(activity)
    }

}
