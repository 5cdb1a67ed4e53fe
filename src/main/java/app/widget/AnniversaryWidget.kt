/*
 * Builds the anniversary widget's RemoteViews from a JSON object stored as a string under
 * "widgetData" in the given SharedPreferences, then pushes it to one widget id. It sets a stock
 * background and the two initials. It then shows a countdown to the next yearly anniversary, or a
 * greeting on the day itself, or a notice when no date is stored. All calendar math is done in
 * GMT. Text and background are applied at once through updateAppWidget, while the two profile
 * photos arrive later through Glide into AppWidgetTarget objects that share the same RemoteViews
 * and every id in appWidgetIds.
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
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONObject

object AnniversaryWidget {
  @JvmStatic
  internal fun updateWidget(context: Context,
                            appWidgetManager: AppWidgetManager, appWidgetId: Int, appWidgetIds: IntArray, widgetSharedPref: SharedPreferences) {
    val views: RemoteViews = RemoteViews(context.getPackageName(), R.layout.widget_layout)
    // Tapping the root view opens MainActivity. Request code 0 with FLAG_UPDATE_CURRENT reuses one
    // PendingIntent across updates, and FLAG_IMMUTABLE is required for PendingIntents on Android
    // 12 and later.
    val pendingIntent = PendingIntent.getActivity(context, 0,
      Intent(context, MainActivity::class.java),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
    // An empty object is used when nothing is stored, but the getInt and getString calls below
    // need their keys and throw JSONException if they are absent.
    val anniversaryData = JSONObject(widgetSharedPref.getString("widgetData", "{}"))
    // Glide delivers the bitmap asynchronously, so the target writes it into R.id.user_pp of this
    // RemoteViews and pushes that to each id in appWidgetIds after the synchronous update at the
    // end.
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


      // bgAnn indexes the seven stock backgrounds and must be 0 to 6.
      views.setImageViewResource(R.id.bg_image, bgImgIDs[it.getInt("bgAnn")]);
      val partnerName: String = it.getString("partnerName")
      // Only the first character is shown, upper-cased, and an empty name makes substring throw.
      val firstLetter = partnerName.substring(0, 1)
      views.setTextViewText(R.id.partner_initial, firstLetter.uppercase())
      val username: String = it.getString("username")
      val firstLetter2 = username.substring(0, 1)
      views.setTextViewText(R.id.user_initial, firstLetter2.uppercase())
      // A JSON null partnerName falls back to the initial "P".
      if (it.isNull("partnerName") ) {
        views.setTextViewText(R.id.partner_initial, "P");
      }
      if (! it.isNull("aniversary") ) {
        // True when the anniversary falls on the current day
        var dayFlag = false
        // The stored value is epoch milliseconds. Reading it in GMT keeps its calendar date on the
        // same clock as "now" below.
        val d = Instant.ofEpochMilli(it.getLong("aniversary")).atZone(ZoneId.of("GMT")).toLocalDateTime()
        println("given date $d")

        var monthNames : Array<out String> = arrayOf<String>(
        "Jan",
        "Feb",
        "Mar",
        "Apr",
        "May",
        "Jun",
        "Jul",
        "Aug",
        "Sep",
        "Oct",
        "Nov",
        "Dec")

        // Shows the original date, e.g. "15 Jun 2019". monthValue is 1-based, hence the minus one.
        views.setTextViewText(R.id.ann_text, "${d.dayOfMonth} ${monthNames.get(d.monthValue - 1)} ${d.year}")

        views.setTextViewText(R.id.ann_in, "in")
        views.setTextViewText(R.id.ann_days, "days")

        // This year's occurrence at midnight, the year taken in GMT; Feb 29 falls on Feb 28 in a
        // non-leap year.
        val dateGiven =
          d.toLocalDate().withYear(LocalDate.now(ZoneId.of("GMT")).year).atStartOfDay()
        var nextDate: LocalDateTime = dateGiven;
        // For an anniversary of 15 Jun there are three cases. On 10 Mar this year's date is still
        // ahead. On 15 Jun at 10:00 GMT midnight has passed but the day matches, so it is today.
        // On 1 Jul it has passed, so the target moves to 15 Jun of next year.
        if(dateGiven.isBefore(LocalDateTime.now(ZoneId.of("GMT")))) {
          if(dateGiven.dayOfYear != LocalDateTime.now(ZoneId.of("GMT")).dayOfYear) {
            nextDate = d.toLocalDate().withYear(dateGiven.year + 1).atStartOfDay();
            dayFlag = false;
          } else {
            nextDate = dateGiven;
            dayFlag = true;
          }
        } else {
          nextDate = dateGiven;
          dayFlag = false;
        }

        // Both dates are floored to whole GMT days before subtracting, so the time of day drops
        // out. For example, 10 Mar to 15 Jun 2024 gives 97.
        val nextDateDaysSinceEpoch = nextDate.toLocalDate().atStartOfDay(ZoneId.of("GMT")).toInstant()
          .toEpochMilli()/( 1000 * 60 * 60 * 24);

        val zonedDateTime : ZonedDateTime = ZonedDateTime.now(ZoneId.of("GMT"));
        val millisSinceEpoch: Long = zonedDateTime.toInstant().toEpochMilli(); // Milliseconds since the epoch
        val daysSinceEpoch: Long = millisSinceEpoch / ( 1000 * 60 * 60 * 24); // Convert to whole days
        val daysLeft: Long = nextDateDaysSinceEpoch - daysSinceEpoch



        views.setTextViewText(R.id.ann_counter, daysLeft.toString())
        views.setTextViewText(R.id.ann_anniversary, "Anniversary")
        // On the day itself the counter and date are blanked and the labels turn into a greeting,
        // overwriting the countdown text set above.
        if(dayFlag) {
          views.setTextViewText(R.id.ann_counter,  "")
          views.setTextViewText(R.id.ann_text,  "")
          views.setTextViewText(R.id.ann_in, "Today")
          views.setTextViewText(R.id.ann_days, "")
          views.setTextViewText(R.id.ann_anniversary, "Happy Anniversary!")
        }

      } else {
        // Without a stored anniversary all countdown fields are cleared and a notice replaces
        // them.
        views.setTextViewText(R.id.ann_counter,  "")
        views.setTextViewText(R.id.ann_text,  "")
        views.setTextViewText(R.id.ann_in, "No anniversary entered")
        views.setTextViewText(R.id.ann_anniversary, "No Anniversary!")
        views.setTextViewText(R.id.ann_days, "")
      }

      // Both photos are decoded at 300 by 300 pixels and cropped to a circle.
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
      // The partner photo view is shown only for a non-empty URL. INVISIBLE keeps its space in the
      // layout.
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
