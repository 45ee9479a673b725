package com.ralvolio.haitiancreolebible.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralvolio.haitiancreolebible.model.GPChapter
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Random methods that don't fit anywhere else
 */
class Util {
    companion object {
        private const val facebookPageID = "ExamplePage"
        private val facebookUrl = "https://www.facebook.com/" + facebookPageID
        private val facebookUrlScheme = "fb://page/" + facebookPageID

        /**
         * Null until the first call, then set once and reused.
         */
        private var isRunningTest: AtomicBoolean? = null

        /**
         * Synchronized so concurrent first calls do not both run the class lookup and write the
         * field.
         */
        @Synchronized
        fun isRunningTest(): Boolean {
            if (isRunningTest == null) {
                val result: Boolean = try {

                    // this will be defined only during testing phase
                    Class.forName("androidx.test.espresso.Espresso")
                    true
                } catch (e: ClassNotFoundException) {
                    false
                }
                isRunningTest = AtomicBoolean(result)
            }
            // Non-null here because the block above sets it on the first call.
            return isRunningTest!!.get()
        }


        // get the height of tool bar
        @SuppressWarnings("deprecation")
        fun getToolBarHeight(context: Context): Int {
            val typedValue = TypedValue()
            // Returns 0 when the theme does not resolve actionBarSize; otherwise the dimension is
            // converted to pixels with the display metrics.
            if (context.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                return TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)
            }
            return 0
        }

        fun logChapterEvent(context: Context, chapter: GPChapter, event: String) {
            FirebaseAnalytics.getInstance(context).logEvent(event, Bundle().apply {
                putString(FirebaseAnalytics.Param.ITEM_ID, chapter.id)
                // Throws NullPointerException if chapter.book or its referenced value is null. The
                // name joins book name and chapter number, such as "Name - 3".
                putString(FirebaseAnalytics.Param.ITEM_NAME, chapter.book!!.get()!!.name + " - " + chapter.number)
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "chapter")
            })
        }

        fun openLink(context: Context, link: String) {
            val url = Uri.parse(link)
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, url))
            } catch (e: Exception) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)))
            }
        }

        fun openFacebook(context: Context) {
            val facebookIntentUri = Uri.parse("fb://facewebmodal/f?href=$facebookUrl")
            try {
                // Throws NameNotFoundException when the app is not installed, which the catch
                // below turns into the web URL.
                val packageInfo = context.packageManager.getPackageInfo("com.facebook.katana", 0)
                if (packageInfo.versionCode >= 3002850)
                    context.startActivity(Intent(Intent.ACTION_VIEW, facebookIntentUri))
                else
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrlScheme)))
            } catch (e: Exception) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)))
            }
        }
    }
}
