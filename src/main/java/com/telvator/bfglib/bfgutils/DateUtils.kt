/*
 * Parses, compares and formats date strings. isDateEnabled fills in missing bounds with fixed
 * far-past and far-future strings, parses them through standardizedDateFromTimestamp and checks
 * the current time against them. Two formatter fields write a date either in the device zone with
 * a zone suffix or in America/Los_Angeles without one. Each formatting method falls back to
 * simulateDateFormatter when formatting throws.
 */
package com.telvator.bfglib.bfgutils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

class DateUtils() {
  private val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US)
  private val pacificTimeDateFormatter =
      SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

  init {
    pacificTimeDateFormatter.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"))
  }

  //-----------------------------------------------------------------------------------------------
  fun isDateEnabled(startupSettingsStartDate: String?, startupSettingsEndDate: String?): Boolean {

    val startDate: String
    val endDate: String
    // A null or empty bound is replaced by a fixed string in the "yyyy-MM-dd HH:mm:ss z" shape, so
    // the range stays open on that side.
    if (startupSettingsStartDate == null || startupSettingsStartDate.isEmpty()) {
      startDate = "2000-01-01 00:00:00 PST"
    } else {
      startDate = startupSettingsStartDate
    }

    if (startupSettingsEndDate == null || startupSettingsEndDate.isEmpty()) {
      endDate = "2200-01-01 00:00:00 PST"
    } else {
      endDate = startupSettingsEndDate
    }

    val startNSDate = standardizedDateFromTimestamp(startDate)
    val endNSDate = standardizedDateFromTimestamp(endDate)
    val currentNSDate = Date()
    // A bound that matches none of the parse patterns makes the whole check false instead of
    // leaving that side open.
    if (startNSDate == null || endNSDate == null) {
      return false
    }

    // Both comparisons are strict, so a current time exactly equal to either bound counts as
    // outside the range.
    if (currentNSDate.after(startNSDate) && currentNSDate.before(endNSDate)) {
      return true
    } else {
      return false
    }
  }

  // ----------------------------------------------------------------------------------------------
  // takes a timestamp, attempts to convert it to date
  fun standardizedDateFromTimestamp(dateString: String): Date? {
    // Order matters because parse(String) can succeed on a leading prefix and ignore the rest, so
    // the longer patterns come first. A bare "yyyy-MM-dd" string fails every earlier pattern and
    // parses at the last one as midnight in the default zone.
    val in_dates = arrayOf("yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd HH:mm:ss z", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd z", "yyyy-MM-dd")

    var date: Date?
    var dateformat: SimpleDateFormat

    for (in_date in in_dates) {
      dateformat = SimpleDateFormat(in_date, Locale.US)

      date = null
      try {
        date = dateformat.parse(dateString)
      } catch (e: ParseException) {
        // Do nothing, just go to the next date format
      }

      if (date != null)
        return date

    }
    // Reached only when every pattern has thrown, and the caller gets null.
    bfgLog.e(tag, "Couldn't Parse dateString: " + dateString)

    return null
  }

  //-----------------------------------------------------------------------------------------------
  // gets the current GMT offset as hours * 100 plus minutes
  fun getCurrentGMTOffset(): Int {
    val cal = GregorianCalendar()
    val timeZone = cal.timeZone
    val gmtOffset = timeZone.getOffset(cal.timeInMillis)
    val hours = gmtOffset / (1000 * 60 * 60) * 100
    // Dividing by 36000 gives hundredths of an hour, and what is left after the whole hours is
    // scaled to minutes. For +5:30, 19800000 ms gives hours = 500 and 550 hundredths, so (550 -
    // 500) / 100.0 * 60 = 30 and the result is 530. For -3:30 the result is -300 + -30 = -330.
    val minutes = (gmtOffset / (1000 * 6 * 6) - hours) / 100.0 * 60
    val gmt = hours + minutes.toInt()

    return gmt

  }

  //-----------------------------------------------------------------------------------------------
  fun formatDateInCurrentZone(date: Date): String {
    try {
      return dateFormatter.format(date)
    } catch (e: AssertionError) {
      bfgLog.e(tag, "Assertion error while formatting date: $date")
      // Catch this error so that we don't crash
      return simulateDateFormatter(date) + " PST"
    } catch (ex: Exception) {
      bfgLog.e(tag, "Exception error while formatting date: $date", ex)
      // Catch this error so that we don't crash
      return simulateDateFormatter(date) + " PST"
    }
  }

  //-----------------------------------------------------------------------------------------------
  fun formatDateInPacificZone(date: Date): String {
    try {
      return pacificTimeDateFormatter.format(date)
    } catch (e: Exception) {
      bfgLog.e(tag, "Unexpected exception while formatting date: $date")
    }

    // Fall back to a simple, non-locale-dependent date format.
    return simulateDateFormatter(date)
  }

  //-----------------------------------------------------------------------------------------------
  // Formats the date without going through SimpleDateFormat
  fun simulateDateFormatter(date: Date): String {
    val calendar = Calendar.getInstance()
    calendar.time = date
    // Uses the default calendar's zone, the same zone dateFormatter uses, so the digits match that
    // formatter's output but without the zone text.
    return String.format(
        "%04d-%02d-%02d %02d:%02d:%02d",
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,  // Add 1 because months index from 0
        calendar.get(Calendar.DAY_OF_MONTH),
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE),
        calendar.get(Calendar.SECOND))
  }

  //-----------------------------------------------------------------------------------------------
  fun getCurrentYear(): Int {
    return Calendar.getInstance().get(Calendar.YEAR)
  }

  companion object {
    val tag = "DateUtils"
  }
}
