// Stand-in for Google Mobile Ads, an ad service that can't be had here: an interstitial "loads" later on
// the main looper, and show() opens a plain full-screen AdActivity that says it is a stand-in ad.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete()
    }
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var loaded = false

    fun loadAd(request: AdRequest) {
        // In this stub every load succeeds on the next main-looper turn with no request made. In
        // Google Mobile Ads, loading fetches an ad and can end in onAdFailedToLoad.
        Handler(Looper.getMainLooper()).post {
            loaded = true
            adListener?.onAdLoaded()
        }
    }

    fun show() {
        if (!loaded) return
        loaded = false
        AdActivity.showing = this
        context.startActivity(Intent(context, AdActivity::class.java).putExtra(AdActivity.UNIT, adUnitId))
        adListener?.onAdOpened()
    }
}

class AdActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Stand-in ad\n" + intent.getStringExtra(UNIT) })
            addView(Button(context).apply {
                text = "Close"
                setOnClickListener { finish() }
            })
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        showing?.adListener?.onAdClosed()
        showing = null
    }

    companion object {
        const val UNIT = "adUnitId"
        internal var showing: InterstitialAd? = null
    }
}
