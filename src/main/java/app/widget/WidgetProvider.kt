/*
 * Routes home-screen widget updates to a function chosen per widget type. onUpdate opens the
 * "HomeWidgetPreferences" store once. It then calls the bound updateWidget once per id, passing
 * the manager, that id and the full id array. The three subclasses differ only in which widget's
 * updateWidget they bind.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences

/**
 * Started by the home screen: updates every placed widget from the "HomeWidgetPreferences" that
 * the app writes.
 */
open class WidgetProvider(
  private val updateWidget: (Context, AppWidgetManager, Int, IntArray, SharedPreferences) -> Unit
) : AppWidgetProvider() {
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    val widgetSharedPref = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    for (appWidgetId in appWidgetIds) {
      updateWidget(context, appWidgetManager, appWidgetId, appWidgetIds, widgetSharedPref)
    }
  }
}

class AnniversaryWidgetProvider : WidgetProvider(AnniversaryWidget::updateWidget)

class DaysCounterWidgetProvider : WidgetProvider(DaysCounterWidget::updateWidget)

class MomentWidgetProvider : WidgetProvider(MomentWidget::updateWidget)
