package com.ralvolio.haitiancreolebible.snacks

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralvolio.haitiancreolebible.BibleApplication
import com.ralvolio.haitiancreolebible.R
import org.ligi.snackengage.SnackContext
import org.ligi.snackengage.conditions.AfterNumberOfOpportunities
import org.ligi.snackengage.snacks.BaseSnack

/**
 * numOfOps sets how many opportunities must pass before the snack may act, 20 by default; activity
 * hosts the review flow and its analytics calls.
 */
class GPRateSnack(numOfOps: Int = 20, private val activity: Activity) : BaseSnack() {

    init {
        withConditions(AfterNumberOfOpportunities(numOfOps))
    }

    override fun getText(): String {
        return BibleApplication.application.getString(R.string.rate_title_text)
    }

    override fun getActionText(): String {
        return BibleApplication.application.getString(R.string.rate_action_text)
    }

    override fun opportunity(snackContext: SnackContext): Boolean {
        // Stored before the conditions run, because conditions and the listeners below read it.
        this.snackContext = snackContext
        // Any single failing condition returns false, so no review request is made.
        for (condition in conditionList) {
            if (!condition.isAppropriate(snackContext, this))
                return false
        }

        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()
        // Runs later on completion; the method has already returned true.
        request.addOnCompleteListener({ task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result

                val flow = manager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener {
                    FirebaseAnalytics.getInstance(activity).logEvent("ShowReviewFlow", null)
                    // Only the review path registers a show; the store-listing fallback does not.
                    snackContext.stats.registerSnackShow(this)
                }
            } else {
                // The in-app review flow is unavailable; open the store listing instead.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app"))
                    // Needed so startActivity works when androidContext is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    snackContext.androidContext.startActivity(intent)
                    FirebaseAnalytics.getInstance(activity).logEvent("LaunchPlayReview", null)
                } catch (anf: ActivityNotFoundException) {
                    Snackbar.make(snackContext.rootView, R.string.err_no_activity, Snackbar.LENGTH_SHORT).show()
                }
                
            }
        })
        return true
    }


    override fun getId(): String {
        return "GP_RATE_SNACK"
    }
}
