/*
 * Builds the moment widget's RemoteViews from a JSON object stored under "momentWidgetData",
 * separate from the data the other widgets read, and pushes it to one widget id. It sets the
 * message text and loads the moment photo. The photo is fetched asynchronously by Glide into an
 * AppWidgetTarget that updates every id in appWidgetIds once the bitmap is ready.
 */
package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.widget.RemoteViews
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.AppWidgetTarget
import com.bumptech.glide.request.transition.Transition
import com.codeway.couplesapp.MainActivity
import com.codeway.couplesapp.R
import org.json.JSONObject

object MomentWidget {
  @JvmStatic
  internal fun updateWidget(context: Context,
                            appWidgetManager: AppWidgetManager, appWidgetId: Int, appWidgetIds: IntArray, widgetSharedPref: SharedPreferences) {
    val views: RemoteViews = RemoteViews(context.getPackageName(), R.layout.widget_layout_moment)
    val pendingIntent = PendingIntent.getActivity(context, 0,
      Intent(context, MainActivity::class.java),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    views.setOnClickPendingIntent(R.id.widget_root_moment, pendingIntent)
    val momentData = JSONObject(widgetSharedPref.getString("momentWidgetData", "{}"))

    println("moment ${widgetSharedPref}")
    // On completion the target puts the bitmap into R.id.moment_photo of this RemoteViews and
    // refreshes all listed widget ids.
    val momentPhotoTarget: AppWidgetTarget = object : AppWidgetTarget(context.getApplicationContext(), R.id.moment_photo, views, *appWidgetIds) {
      override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        super.onResourceReady(resource, transition)
      }
    }

    momentData.let {
      // The message is set only when present, so a missing or null one leaves the layout's default
      // text.
      if(!it.isNull("message")) {
        views.setTextViewText(R.id.moment_message, it.getString("message"));
      }

      val options = RequestOptions();

      // A null mediaUrl leaves the photo as the layout defines it, and an empty one shows the
      // stock square background. Any other value is loaded, center-cropped and given 36-pixel
      // rounded corners, in that order.
      if(!it.isNull("mediaUrl")) {
        if (it.get("mediaUrl") != "") {
          Glide.with(context.getApplicationContext())
            .asBitmap()
            .load(it.getString("mediaUrl"))
            .apply(options).transform(CenterCrop(), RoundedCorners(36))
            .into(momentPhotoTarget);
        } else {
          views.setImageViewResource(R.id.moment_photo, R.drawable.stockbg1square)
        }
      }
    }
    appWidgetManager.updateAppWidget(appWidgetId, views)
  }
}
