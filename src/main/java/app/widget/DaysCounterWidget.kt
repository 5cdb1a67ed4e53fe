/*
 * Builds the days-together widget's RemoteViews from the same "widgetData" JSON that the
 * anniversary widget reads, using its own layout, and pushes it to one widget id. It sets a stock
 * background and the two initials. It then shows how many whole GMT days have passed since the
 * stored anniversary date, or a notice when none is stored. Profile photos load later through
 * Glide into AppWidgetTarget objects bound to the same RemoteViews and every id in appWidgetIds,
 * after the synchronous updateAppWidget call at the end.
 */
package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.view.View
import android.widget.RemoteViews
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.AppWidgetTarget
import com.bumptech.glide.request.transition.Transition
import com.codeway.couplesapp.MainActivity
import com.codeway.couplesapp.R
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONObject

object DaysCounterWidget {
  @JvmStatic
  internal fun updateWidget(context: Context,
                            appWidgetManager: AppWidgetManager, appWidgetId: Int, appWidgetIds: IntArray, widgetSharedPref: SharedPreferences) {
    val views: RemoteViews = RemoteViews(context.getPackageName(), R.layout.widget_layout_dtcounter)
    val pendingIntent = PendingIntent.getActivity(context, 0,
      Intent(context, MainActivity::class.java),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    // Tapping the root opens MainActivity through an immutable PendingIntent with request code 0.
    views.setOnClickPendingIntent(R.id.widget_root_dtcounter, pendingIntent)
    val anniversaryData = JSONObject(widgetSharedPref.getString("widgetData", "{}"))
    // The photo arrives asynchronously and this target writes it into R.id.user_pp and updates all
    // ids in appWidgetIds.
    val userPhotoTarget: AppWidgetTarget = object : AppWidgetTarget(context.getApplicationContext(), R.id.user_pp, views, *appWidgetIds) {
      override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        super.onResourceReady(resource, transition)
      }
    }

    val partnerPhotoTarget: AppWidgetTarget = object : AppWidgetTarget(context.getApplicationContext(), R.id.partner_pp, views, *appWidgetIds) {
      override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        super.onResourceReady(resource, transition)
      }
    }
    val bgImgIDs = arrayOf<Int>(R.drawable.stockbg1,
      R.drawable.stockbg2,
      R.drawable.stockbg3,
      R.drawable.stockbg4,
      R.drawable.stockbg5,
      R.drawable.stockbg6,
      R.drawable.stockbg7)
    anniversaryData.let {
      // bgDt must be 0 to 6. It is a separate key from the anniversary widget's bgAnn, so each
      // widget keeps its own background.
      views.setImageViewResource(R.id.bg_image, bgImgIDs[it.getInt("bgDt")]);

      val partnerName: String = it.getString("partnerName")
      // The first character, upper-cased, becomes the initial. An empty name makes substring
      // throw.
      val firstLetter = partnerName.substring(0, 1)
      views.setTextViewText(R.id.partner_initial, firstLetter.uppercase())

      val username: String = it.getString("username")
      val firstLetter2 = username.substring(0, 1)
      views.setTextViewText(R.id.user_initial, firstLetter2.uppercase())

      if (it.isNull("partnerName") ) {
        views.setTextViewText(R.id.partner_initial, "P");
      }

      if (! it.isNull("aniversary") ) {
        val d = Instant.ofEpochMilli(it.getLong("aniversary")).atZone(ZoneId.of("GMT")).toLocalDateTime()
        val zonedDateTime : ZonedDateTime = ZonedDateTime.now(ZoneId.of("GMT"));
        val millisSinceEpoch: Long = zonedDateTime.toInstant().toEpochMilli(); // Milliseconds since the epoch
        // Integer division truncates today's epoch milliseconds to whole days since 1970 in GMT.
        val daysSinceEpoch: Long = millisSinceEpoch / ( 1000 * 60 * 60 * 24); // Convert to whole days

        val anniversaryDaysSinceEpoch = d.toLocalDate().atStartOfDay(ZoneId.of("GMT")).toInstant()
          .toEpochMilli()/( 1000 * 60 * 60 * 24);
        // Example: an anniversary of 1 Jan 2020 viewed on 11 Jan 2020 at 15:00 GMT gives 10. The
        // anniversary day itself gives 0, and a future date gives a negative count.
        val daysAgo: Long = daysSinceEpoch - anniversaryDaysSinceEpoch

          views.setTextViewText(R.id.dt_counter, daysAgo.toString())
          views.setTextViewText(R.id.dt_text, "days together")
      } else {
        // With no stored anniversary the counter is cleared and only the notice remains.
        views.setTextViewText(R.id.dt_text, "No anniversary entered!")
        views.setTextViewText(R.id.dt_counter, "")
      }


      val options = RequestOptions().override(300,300);
      // Start loading the image
      if(it.get("userProfilePhotoUrl") != "") {
        Glide.with(context.getApplicationContext())
          .asBitmap()
          .circleCrop()
          .load(it.get("userProfilePhotoUrl"))
          .apply(options)
          .into(userPhotoTarget);
      }
      // The partner photo is shown and loaded only for a non-empty URL. Otherwise it is hidden but
      // keeps its layout space.
      if(it.get("partnerProfilePhotoUrl") != "") {
        views.setViewVisibility(R.id.partner_pp, View.VISIBLE)
        Glide.with(context.getApplicationContext())
          .asBitmap()
          .circleCrop()
          .load(it.get("partnerProfilePhotoUrl"))
          .apply(options)
          .into(partnerPhotoTarget);
      } else {
        views.setViewVisibility(R.id.partner_pp, View.INVISIBLE)
      }
    }


    // Instruct the widget manager to update the widget
    appWidgetManager.updateAppWidget(appWidgetId, views)

  }

}
