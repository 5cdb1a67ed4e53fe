/*
 * Tests the three home-screen widgets end to end under Robolectric. Each test writes JSON into the
 * preferences the providers read and places a widget through the shadow AppWidgetManager. That
 * runs the provider's update, and the test then reads texts, drawables and visibility from the
 * resulting view. A temporary 40×30 PNG serves as every photo URL, and photos are awaited by
 * polling the main looper. Dates come from today's UTC date, so the expectations hold on any day.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.codeway.couplesapp.MainActivity
import com.codeway.couplesapp.R
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
  private val context = RuntimeEnvironment.getApplication()
  private val widgets = shadowOf(AppWidgetManager.getInstance(context))
  /**
   * Taken in UTC to match millis, which also converts at UTC, so the widget receives the very date
   * the test built.
   */
  private val today = LocalDate.now(ZoneOffset.UTC)
  /**
   * A real 40×30 RGB PNG whose file: URI is used as every photo URL; deleteOnExit removes it when
   * the JVM ends.
   */
  private val photo = File.createTempFile("photo", ".png").apply {
    ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", this)
    deleteOnExit()
  }.toURI().toString()

  /**
   * Midnight UTC of the date plus 3,600,000 ms, which is one hour, so the timestamp falls at 01:00
   * UTC on that date.
   */
  private fun millis(date: LocalDate) = date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() + 3_600_000

  /**
   * partnerName is spliced into the JSON unquoted, so callers pass "\"bob\"" for a string or
   * "null" for a JSON null. A null aniversary renders as the literal null through the string
   * template.
   */
  private fun widgetData(aniversary: LocalDate?, partnerName: String? = "\"bob\"", partnerPhoto: String = photo) =
    """{"bgAnn": 2, "bgDt": 4, "partnerName": $partnerName, "username": "alice",
      "aniversary": ${aniversary?.let(::millis)}, "userProfilePhotoUrl": "$photo",
      "partnerProfilePhotoUrl": "$partnerPhoto"}"""

  /** Writes the app's data, places the widget as the home screen does and returns its id. */
  private fun place(provider: Class<out AppWidgetProvider>, layout: Int, key: String, json: String): Int {
    // commit writes synchronously, so the data is in place before the widget is created and
    // updated on the next line.
    context.getSharedPreferences("HomeWidgetPreferences", 0).edit().putString(key, json).commit()
    return widgets.createWidgets(provider, layout, 1)[0]
  }

  private fun anniversary(json: String) =
    widgets.getViewFor(place(AnniversaryWidgetProvider::class.java, R.layout.widget_layout, "widgetData", json))

  private fun daysCounter(json: String) =
    widgets.getViewFor(place(DaysCounterWidgetProvider::class.java, R.layout.widget_layout_dtcounter, "widgetData", json))

  private fun text(view: View, id: Int) = view.requireViewById<TextView>(id).text.toString()

  /** ann_counter, ann_text, ann_in, ann_days and ann_anniversary, in that order. */
  private fun annTexts(view: View) =
    listOf(R.id.ann_counter, R.id.ann_text, R.id.ann_in, R.id.ann_days, R.id.ann_anniversary).map { text(view, it) }

  private fun drawableRes(view: View, id: Int) = shadowOf(view.requireViewById<ImageView>(id).drawable).createdFromResId

  /** Idles the main looper until Glide's target has pushed a bitmap into the widget's view. */
  private fun loadedBitmap(widgetId: Int, id: Int): Bitmap {
    // Makes up to 200 tries with 50 ms sleeps, about ten seconds, before failing; the view is
    // fetched again on each try.
    repeat(200) {
      shadowOf(Looper.getMainLooper()).idle()
      val drawable = widgets.getViewFor(widgetId).requireViewById<ImageView>(id).drawable
      if (drawable is BitmapDrawable) return drawable.bitmap
      Thread.sleep(50)
    }
    throw AssertionError("no bitmap reached the widget")
  }

  @Test
  fun anniversaryWidgetShowsDateCountInitialsAndPhotos() {
    // Four years back and ten days ahead, so the next occurrence is exactly ten days away.
    val date = today.plusDays(10).minusYears(4)
    val id = place(AnniversaryWidgetProvider::class.java, R.layout.widget_layout, "widgetData", widgetData(date))
    val view = widgets.getViewFor(id)
    assertEquals(R.drawable.stockbg3, drawableRes(view, R.id.bg_image))
    assertEquals("A", text(view, R.id.user_initial))
    assertEquals("B", text(view, R.id.partner_initial))
    assertEquals(date.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)), text(view, R.id.ann_text))
    // Reads in display order ann_in, ann_counter, ann_days, ann_anniversary, which differs from
    // the order annTexts uses.
    assertEquals("in 10 days Anniversary",
      listOf(R.id.ann_in, R.id.ann_counter, R.id.ann_days, R.id.ann_anniversary).joinToString(" ") { text(view, it) })
    for (photoView in listOf(R.id.user_pp, R.id.partner_pp)) {
      val bitmap = loadedBitmap(id, photoView)
      // The 40×30 source photo is expected at 300×300, so profile photos are resized rather than
      // shown as is.
      assertEquals(300, bitmap.width)
      assertEquals(300, bitmap.height)
    }
    // Read from a fresh view after the photos load; the partner photo should be visible once a URL
    // is given.
    assertEquals(View.VISIBLE, widgets.getViewFor(id).requireViewById<View>(R.id.partner_pp).visibility)
  }

  @Test
  fun anniversaryCountsToTheNextOccurrence() {
    val onTheDay = anniversary(widgetData(today.minusYears(4)))
    // On the anniversary itself the counter and date texts are expected to be empty.
    assertEquals(listOf("", "", "Today", "", "Happy Anniversary!"),
      annTexts(onTheDay))

    val passed = anniversary(widgetData(today.minusDays(1).minusYears(4)))
    // Yesterday's date comes round again a year later, so the count is 364, or 365 when a 29
    // February lies between.
    val nextYear = ChronoUnit.DAYS.between(today, today.minusDays(1).plusYears(1))
    assertEquals(nextYear.toString(), text(passed, R.id.ann_counter))

    val leapDay = anniversary(widgetData(LocalDate.of(2020, 2, 29)))
    assertEquals("29 Feb 2020", text(leapDay, R.id.ann_text))
    // Only checks for digits, since the count for a leap-day anniversary depends on today's date.
    assertTrue(text(leapDay, R.id.ann_counter).matches(Regex("\\d+")))
  }

  @Test
  fun widgetsWithoutAnniversary() {
    val anniversary = anniversary(widgetData(null))
    assertEquals(listOf("", "", "No anniversary entered", "", "No Anniversary!"),
      annTexts(anniversary))
    val daysCounter = daysCounter(widgetData(null))
    assertEquals("", text(daysCounter, R.id.dt_counter))
    assertEquals("No anniversary entered!", text(daysCounter, R.id.dt_text))
  }

  @Test
  fun nullPartnerNameAndEmptyPartnerPhoto() {
    // Passing "null" gives a JSON null partnerName. With an empty photo URL, both widgets are
    // expected to show "P" and hide the partner photo as INVISIBLE, which keeps its space.
    for (view in listOf(anniversary(widgetData(today, "null", "")), daysCounter(widgetData(today, "null", "")))) {
      assertEquals("P", text(view, R.id.partner_initial))
      assertEquals(View.INVISIBLE, view.requireViewById<View>(R.id.partner_pp).visibility)
    }
  }

  @Test
  fun daysCounterWidgetShowsDaysTogether() {
    val id = place(DaysCounterWidgetProvider::class.java, R.layout.widget_layout_dtcounter, "widgetData",
      widgetData(today.minusDays(1234)))
    val view = widgets.getViewFor(id)
    // bgDt 4 in widgetData is expected to select stockbg5, just as bgAnn 2 selects stockbg3 in the
    // anniversary test.
    assertEquals(R.drawable.stockbg5, drawableRes(view, R.id.bg_image))
    assertEquals("A", text(view, R.id.user_initial))
    assertEquals("B", text(view, R.id.partner_initial))
    assertEquals("1234", text(view, R.id.dt_counter))
    assertEquals("days together", text(view, R.id.dt_text))
    assertEquals(300, loadedBitmap(id, R.id.user_pp).width)
    assertEquals(300, loadedBitmap(id, R.id.partner_pp).width)
  }

  @Test
  fun momentWidgetShowsMessageAndPhoto() {
    val id = place(MomentWidgetProvider::class.java, R.layout.widget_layout_moment, "momentWidgetData",
      """{"message": "Picnic by the lake", "mediaUrl": "$photo"}""")
    assertEquals("Picnic by the lake", text(widgets.getViewFor(id), R.id.moment_message))
    // Width 40 is the source size: moment photos are expected unscaled, unlike profile photos.
    assertEquals(40, loadedBitmap(id, R.id.moment_photo).width)

    val stock = place(MomentWidgetProvider::class.java, R.layout.widget_layout_moment, "momentWidgetData",
      """{"message": "No photo", "mediaUrl": ""}""")
    // An empty mediaUrl is expected to fall back to the stockbg1square drawable.
    assertEquals(R.drawable.stockbg1square, drawableRes(widgets.getViewFor(stock), R.id.moment_photo))
  }

  @Test
  fun tappingAnyWidgetOpensMainActivity() {
    // The moment widget gets "{}", so even with no fields its tap must open MainActivity.
    for (view in listOf(anniversary(widgetData(today)), daysCounter(widgetData(today)),
      widgets.getViewFor(place(MomentWidgetProvider::class.java, R.layout.widget_layout_moment, "momentWidgetData", "{}")))) {
      view.performClick()
      // nextStartedActivity removes the intent it returns, so each pass checks only the activity
      // its own click started.
      assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
    }
  }
}
