/*
 * Shared helpers for a call-screening app, kept in one process-wide singleton. They cover role and
 * permission requests, phone number parsing, date formatting, screen measurements, vibration,
 * launching the floating caller window and deciding whether a call is blocked. Number parsing uses
 * libphonenumber with the country of the cached system locale as the default region. Role and
 * permission requests are started from the given activity, and their outcome comes back to that
 * activity under the RC_* request codes. Dual-SIM tracking runs in order:
 * getReceiveOrOurGoingSimType stores the SIM identifiers in preferences, then
 * setIncomingOrOutgoingSim maps a call's account handle to an index through getSimIndexBySRNo.
 */
package com.soldato.whocalled.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Context.INPUT_METHOD_SERVICE
import android.content.Context.KEYGUARD_SERVICE
import android.content.Context.POWER_SERVICE
import android.content.Context.TELECOM_SERVICE
import android.content.Context.VIBRATOR_SERVICE
import android.content.Context.WINDOW_SERVICE
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.telecom.Call
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import com.soldato.whocalled.App
import com.soldato.whocalled.R
import com.soldato.whocalled.database.ContactLoader
import com.soldato.whocalled.database.DatabaseHandler
import com.soldato.whocalled.database.PreferenceSettings
import com.soldato.whocalled.entity.SpamNumber
import com.soldato.whocalled.service.FloatingWindow

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import timber.log.Timber

/**
 * Fields here (hardwareId cache, sLocale, simData, dateFormat) are shared by every caller in the
 * process, so a change made through one screen is seen by all others.
 */
@SuppressLint("SimpleDateFormat")
object Utilities {
    const val SHORT_VIBRATE_LENGTH = 20L
    const val DEFAULT_VIBRATE_LENGTH = 100L
    const val LONG_VIBRATE_LENGTH = 500L
    /**
     * Default pattern used by the one-argument getDate; it is mutable, so assigning it changes
     * every later call that relies on the default.
     */
    var dateFormat = "dd MMM"
    /**
     * Filled by setUpLocale and returned by getsLocale; once set it is not refreshed unless
     * setUpLocale is called again.
     */
    private var sLocale: Locale? = null

    private var mHardwareId: String? = null

    @get:SuppressLint("HardwareIds")
    @JvmStatic
    val hardwareId: String?
        get() {
            // Computed once and cached; an empty ANDROID_ID falls back to Build.SERIAL.
            if (mHardwareId == null) {
                mHardwareId =
                    Settings.Secure.getString(App.Instance.contentResolver, Settings.Secure.ANDROID_ID)
                if (TextUtils.isEmpty(mHardwareId)) {
                    mHardwareId = Build.SERIAL
                }
                if (TextUtils.isEmpty(mHardwareId)) {
                    mHardwareId = Settings.Secure.getString(
                        App.Instance.contentResolver, Settings.Secure.ANDROID_ID
                    )
                }
            }
            return mHardwareId
        }

    /**
     * Cache of the SIM identifier list held in preferences; getSimIndexBySRNo reloads it whenever
     * it is null or empty.
     */
    var simData: List<String>? = null

    /**
     * Request codes identify which request produced a result in the caller's onActivityResult, so
     * the values must stay distinct from each other.
     */
    const val RC_DRAW_OVER_OTHER_APPS = 1001
    const val RC_PERMISSIONS = 1002
    const val RC_ROLL_DIALER = 1003
    const val RC_ROLL_CALL_SCREENING = 1004
    const val RC_REMOVE_ROLL_DIALER = 1005

    const val RC_IGNORE_BATTERY_OPTIMIZATIONS = 1006
    /**
     * Checked as a group by the array overload of checkPermissionsGranted; it returns true only
     * when every entry is granted.
     */
    @JvmField
    val MUST_HAVE_PERMISSIONS = arrayOf(
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.WRITE_CALL_LOG,
        Manifest.permission.WRITE_CONTACTS
    )

    val OPTIONAL_PERMISSIONS = arrayOf(
        Manifest.permission.SEND_SMS
    )

    @JvmStatic
    fun checkScreeningRole(context: Context?): Boolean {
        // Call screening roles exist only from Android Q, so older releases report the role as not
        // held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager =
                context?.getSystemService(Context.ROLE_SERVICE) as RoleManager
            return roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        }
        return false
    }

    @JvmStatic
    fun requestScreeningRole(activity: AppCompatActivity?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager =
                activity?.getSystemService(Context.ROLE_SERVICE) as RoleManager
            val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
            activity?.startActivityForResult(intent, RC_ROLL_CALL_SCREENING)
        }
    }

    @JvmStatic
    fun checkDialerRole(context: Context?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager =
                context?.getSystemService(Context.ROLE_SERVICE) as RoleManager
            return roleManager.isRoleHeld(RoleManager.ROLE_DIALER)
        }
        // Before Q there is no dialer role, so the check compares the system default dialer
        // package with this app's package instead.
        return checkDefaultDialer(context)
    }

    @JvmStatic
    fun requestDialerRole(activity: AppCompatActivity?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager =
                activity?.getSystemService(Context.ROLE_SERVICE) as RoleManager
            val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER)
            activity?.startActivityForResult(intent, RC_ROLL_DIALER)
        } else {
            // Before Q the default dialer change dialog is used; its result comes back under the
            // same RC_ROLL_DIALER code as the role request, so callers can handle both paths
            // alike.
            requestDefaultDialer(activity)
        }
    }


    private fun requestDefaultDialer(activity: AppCompatActivity?) {
        val packageName = activity?.packageName
        try {
            // These literal strings are the values of TelecomManager.ACTION_CHANGE_DEFAULT_DIALER
            // and its package name extra; any failure to start the dialog is only printed.
            val intent = Intent("android.telecom.action.CHANGE_DEFAULT_DIALER")
            intent.putExtra(
                "android.telecom.extra.CHANGE_DEFAULT_DIALER_PACKAGE_NAME",
                packageName
            )
            activity?.startActivityForResult(intent, RC_ROLL_DIALER)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any exception from the telecom service is swallowed and reported as not being the default
     * dialer.
     */
    fun checkDefaultDialer(context: Context?): Boolean {
        val defaultPackageName: String
        val packageName = context?.packageName
        try {
            val telecom = context?.getSystemService(TelecomManager::class.java)
            defaultPackageName = telecom?.defaultDialerPackage.toString()
            return defaultPackageName == packageName
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    @JvmStatic
    fun checkDrawOverAppPermission(context: Context?): Boolean {
        // Overlay permission is granted at install time below M, so only M and later ask the
        // system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context)
        }
        return true
    }

    @JvmStatic
    fun checkIgnoreBatteryOptimizationPermission(activity: AppCompatActivity?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val packageName = activity?.packageName
            val pm = activity?.getSystemService(POWER_SERVICE) as PowerManager
            return pm.isIgnoringBatteryOptimizations(packageName!!)
        }
        return true
    }

    @JvmStatic
    fun requestDrawOverAppPermission(activity: AppCompatActivity?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val packageName = activity?.packageName

            val myIntent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse(String.format("package:%s", packageName))
            )
            activity?.startActivityForResult(myIntent, RC_DRAW_OVER_OTHER_APPS)
        }
    }

    @JvmStatic
    fun requestIgnoreBatteryOptimizationsPermission(activity: AppCompatActivity?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val packageName = activity?.packageName
            val pm = activity?.getSystemService(POWER_SERVICE) as PowerManager
            // The settings dialog is opened only while the app is still subject to battery
            // optimizations, so calling this again after approval does nothing.
            if (!pm.isIgnoringBatteryOptimizations(packageName!!)) {
                val intent = Intent()
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = Uri.parse("package:$packageName")
                activity?.startActivityForResult(intent, RC_IGNORE_BATTERY_OPTIMIZATIONS)
            }
        }
    }

    @JvmStatic
    fun requestRemoveDialerRoll(activity: AppCompatActivity?) {
        // Opens the system default apps screen so the user can pick another dialer; the outcome is
        // reported under RC_REMOVE_ROLL_DIALER.
        val intent = Intent(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
        activity?.startActivityForResult(intent, RC_REMOVE_ROLL_DIALER)
    }

    @JvmStatic
    fun checkPermissionsGranted(context: Context?, permission: String): Boolean {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context?.let {
            ContextCompat.checkSelfPermission(
                it,
                permission
            )
        } == PackageManager.PERMISSION_GRANTED)
    }

    @JvmStatic
    fun checkPermissionsGranted(context: Context?, permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (!checkPermissionsGranted(context, permission)) {
                return false
            }
        }
        return true
    }

    /**
     * Takes the grant results from onRequestPermissionsResult; any single denial makes the whole
     * request fail, and an empty result array counts as granted.
     */
    fun checkPermissionsGranted(result: IntArray?): Boolean {
        for (r in result!!) {
            if (r == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun askForPermission(activity: FragmentActivity?, permission: String) {
        askForPermissions(activity, arrayOf(permission))
    }

    @JvmStatic
    fun askForPermissions(activity: FragmentActivity?, permissions: Array<String>) {
        // Results come back to the activity's onRequestPermissionsResult under RC_PERMISSIONS,
        // whether one permission or several were asked for.
        activity?.requestPermissions(permissions, RC_PERMISSIONS)
    }

    @JvmStatic
    fun getCountryIso(context: Context?): String {
        // The region is the country of the cached system locale, uppercased to the ISO form
        // libphonenumber expects; the !! throws when no locale is available.
        val countryIso = getsLocale(context)?.country?.uppercase()
        Timber.e("getCountryIso: countryIso = $countryIso")
        return countryIso!!
    }

    @JvmStatic
    fun getCountryCode(context: Context?): Int {
        // Maps the region to its calling code through libphonenumber, for example "US" gives 1 and
        // "GB" gives 44.
        return PhoneNumberUtil.getInstance().getCountryCodeForRegion(getCountryIso(context))
    }

    @JvmStatic
    fun parseContact(context: Context?, contact: String?): Phonenumber.PhoneNumber? {
        // Uses CommonFunctions.getCountryIso as the default region, so numbers without a leading +
        // are read as local to that region.
        return parseContact(context, contact, CommonFunctions.getCountryIso(context))
    }

    fun parseContact(
        context: Context?,
        contact: String?,
        countryIso: String?
    ): Phonenumber.PhoneNumber? {
        val phoneUtil = PhoneNumberUtil.getInstance()
        try {
            // Numbers written with a + prefix keep their own country code; the default region
            // applies only to numbers without one.
            return phoneUtil.parse(contact, countryIso)
        } catch (e: NumberParseException) {
            e.printStackTrace()
        } catch (e1: NullPointerException) {
            e1.printStackTrace()
        }

        // Reached when the text could not be parsed or was null, so callers must handle a null
        // result.
        return null
    }

    @JvmStatic
    fun getParsedNumber(context: Context?, contact: String?): String? {
        val numberDetail = parseContact(context, contact)
        return if (numberDetail != null) {
            // Returns the digits without country code or formatting; text that cannot be parsed is
            // returned unchanged.
            numberDetail.nationalNumber.toString()
        } else contact
    }

    @JvmStatic
    fun getCountryIsoForCode(context: Context?, countryCode: Int): String {
        // Reverse of getCountryCode, for example 44 gives "GB"; libphonenumber returns "ZZ" for a
        // code it does not know.
        val countryIso =
            PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryCode)
        Timber.e("getCountryIsoFor $countryCode is $countryIso")
        return countryIso
    }

    fun getDate(milliSeconds: Long): String {
        return getDate(milliSeconds, dateFormat)
    }

    @JvmStatic
    fun getDate(milliSeconds: Long, dateFormat: String): String {
        // Zero or negative timestamps are treated as missing and produce an empty string instead
        // of a 1970 date.
        if (milliSeconds <= 0) {
            return ""
        }

        // Create a DateFormatter object for displaying date in specified format.
        val formatter = SimpleDateFormat(dateFormat)

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = milliSeconds
        return formatter.format(calendar.time)
    }

    /**
     * Accepts a timestamp stored as text; text that is not a number, or a pattern that
     * SimpleDateFormat rejects, returns the input unchanged.
     */
    fun getDate(timeText: String, dateFormat: String): String {
        try {
            return getDate(timeText.toLong(), dateFormat)
        } catch (ignored: Exception) {
        }
        return timeText
    }

    /**
     * Formats the instant as a calendar date and parses it back, which drops the time of day, so
     * 15:30 on any day becomes midnight of that same day in the default time zone.
     */
    fun getMillisecondsForDateStart(milliSeconds: Long): Long {
        val formatter = SimpleDateFormat("yyyy-MM-dd")
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = milliSeconds

        val inputString = SimpleDateFormat("MM/dd/yyyy").format(Date(calendar.timeInMillis))
        return getMilliseconds(inputString, "MM/dd/yyyy")
    }

    fun getMilliseconds(dateString: String, dateFormat: String?): Long {
        // Create a DateFormatter object for displaying date in specified format.
        val formatter = SimpleDateFormat(dateFormat)
        val date = try {
            formatter.parse(dateString)
        } catch (e: ParseException) {
            e.printStackTrace()
            // Unparsable text yields 0, the same value getDate treats as missing.
            return 0
        }
        val calendar = Calendar.getInstance()
        calendar.time = date
        return calendar.timeInMillis
    }

    /**
     * Looks up the current locale from the configuration and caches the result
     */
    @JvmStatic
    fun setUpLocale(context: Context?) {
        // Reads the device-wide system configuration rather than the given context's, so per-app
        // locale overrides are not used; from N the first entry of the locale list is taken.
        sLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context?.resources
            Resources.getSystem().configuration.locales[0]
        } else {
            context?.resources
            Resources.getSystem().configuration.locale
        }
    }

    /**
     * Gets the current locale
     */
    fun getsLocale(context: Context?): Locale? {
        // Lazily fills the cache on first use, so the first caller's context decides when the
        // lookup happens.
        if (sLocale == null) {
            setUpLocale(context)
        }
        return sLocale
    }

    /*
     *  dpi of the device
     */
    fun dpi(context: Context?): Float {
        val metrics = DisplayMetrics()
        val windowManager = context?.getSystemService(WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        // densityDpi is the bucketed density such as 160, 320 or 480, not the exact physical dpi.
        return metrics.densityDpi.toFloat()
    }

    /*
     *  Converts dp to pixels
     */
    fun convertDpToPixel(context: Context?, dp: Float): Float {
        // Get the screen's density scale
        val scale = dpi(context)
        // Convert the dps to pixels, based on density scale
        val pixel = dp * (scale / DisplayMetrics.DENSITY_DEFAULT)
        return pixel
    }

    /**
     * Hit test in screen coordinates with a margin of dp on every side. Example: a 50x50 px view
     * at screen (100, 200) with dp 10 on a 320 dpi screen gives i = 20 and the rect (80, 180, 170,
     * 270); Rect.contains includes the left and top edges but not the right and bottom.
     */
    fun inViewInBounds(view: View, x: Int, y: Int, dp: Int): Boolean {
        val outRect = Rect()
        val location = IntArray(2)
        view.getDrawingRect(outRect)
        view.getLocationOnScreen(location)
        // getDrawingRect is in the view's own coordinates, so it is moved by the on-screen
        // position to match the x and y passed in.
        outRect.offset(location[0], location[1])
        val i = convertDpToPixel(view.context, dp.toFloat()).toInt()

        val finalOutRect =
            Rect(outRect.left - i, outRect.top - i, outRect.right + i, outRect.bottom + i)
        Timber.d(
            "outRect: %s, x and y: %d, %d", finalOutRect.toShortString(), x, y
        )
        return finalOutRect.contains(x, y)
    }

    fun vibrate(context: Context?) {
        vibrate(context, DEFAULT_VIBRATE_LENGTH)
    }

    fun vibrate(context: Context?, duration: Long) {
        // Returns quietly when there is no vibrator service.
        val v = context?.getSystemService(VIBRATOR_SERVICE) as Vibrator? ?: return
        // From O the duration goes through a one-shot effect at the default amplitude; older
        // releases use the duration-only call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        else
            v.vibrate(duration)
    }

    @JvmStatic
    fun getOnlyNumbers(enteredPhone: String): String {
        // Keeps digits plus * and # so dial codes survive; for example "+1 (555) *12#" becomes
        // "1555*12#", and the leading + is dropped.
        return enteredPhone.replace("[^0-9#*]".toRegex(), "")
    }

    const val CALL_CHANNEL_ID = "call_notification"
    const val CALL_NOTIFICATION_ID = 42270

    fun hasNavBar(context: Context?): Boolean {
        val resources = context?.resources
        // Reads a framework boolean resource; getIdentifier returns 0 when it is not found, which
        // counts as having no navigation bar.
        val id = resources?.getIdentifier("config_showNavigationBar", "bool", "android")
        if (id != null) {
            return id > 0 && resources.getBoolean(id)
        }
        return false
    }

    fun navBarHeight(context: Context?): Int {
        val resources = context?.resources
        // Returns 0 when the framework dimension is not found.
        val id = resources?.getIdentifier("navigation_bar_height", "dimen", "android")
        var result = 0
        if (id != null) {
            if (id > 0) {
                result = resources.getDimensionPixelSize(id)
            }
        }
        return result
    }

    @JvmStatic
    fun openFloatingWindow(context: Context, phoneNumber: String?) {
        // Blank or unparsable numbers end the method without opening the window.
        val contact = if (phoneNumber?.trim { it <= ' ' }?.isNotEmpty() == true)
            parseContact(context, phoneNumber)
        else
            null

        if (contact == null) {
            return
        }

        // The strict lookup is tried first and a non-strict one only when it finds nothing; the
        // extra can still be null when neither lookup matches.
        var spamNumber =
            getNumberDetail(context, contact.countryCode.toString(), contact.nationalNumber.toString(), true)
        if (spamNumber == null) {
            spamNumber = DatabaseHandler(context).getSpamNumberByPhone(
                contact.countryCode.toString(), contact.nationalNumber.toString(), false
            )
        }

        try {
            val intent = Intent(context, FloatingWindow::class.java)
            intent.putExtra("phone_number", phoneNumber)
            intent.putExtra("contact", spamNumber)

            // The service is stopped before starting it again so a window already showing is
            // recreated with the new extras.
            context.stopService(intent)
            // From O a service started this way must call startForeground soon after it starts;
            // any failure to start is only printed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun getNumberDetail(
        context: Context,
        countryCode: String,
        nationalNumber: String,
        strictFilter: Boolean
    ): SpamNumber? {
        // A new database handler is created for every lookup.
        val databaseHandler = DatabaseHandler(context)
        return databaseHandler.getSpamNumberByPhone(countryCode, nationalNumber, strictFilter)
    }

    fun getDefaultSpamNumber(phoneNumber: String): SpamNumber {
        return SpamNumber(
            phoneNumber, 0, 0, 0, 6, "Test Company", 1
        )
    }

    /**
     * Any failure to load the photo from its URI, such as a bad URI or missing file, falls back to
     * the app's round launcher icon.
     */
    fun getCallLargeIcon(context: Context, photoUri: String): Bitmap {
        return try {
            MediaStore.Images.Media.getBitmap(
                context.contentResolver,
                Uri.parse(photoUri)
            )
        } catch (e: Exception) {
            BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher_round)
        }
    }

    fun toggleViewActivation(view: View) {
        // Flipping the activated state lets state-list drawables and colors on the view switch
        // between their activated and normal looks.
        view.isActivated = !view.isActivated
    }

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun colorized(
        contact: String,
        query: String?,
        color: Int,
        ignoreSpaces: Boolean,
        strictMatch: Boolean
    ): Spannable {
        // Spaces are removed before the spans are built, so span positions refer to the text that
        // is returned, not to the original contact.
        var contact = contact
        if (ignoreSpaces) {
            contact = contact.replace(" ", "")
        }
        val spannable = SpannableString(contact)
        try {
            var startIndex: Int

            if (!TextUtils.isEmpty(query)) {
                // Strict mode highlights every case-insensitive, non-overlapping occurrence of the
                // whole query. Example: "Ann Anna" with query "an" marks [0,2) and [4,6); with
                // ignoreSpaces the text "AnnAnna" marks [0,2) and [3,5).
                startIndex = 0
                if (strictMatch) {
                    var indexFound = contact.lowercase(Locale.getDefault())
                        .indexOf(query!!.lowercase(Locale.getDefault()), startIndex)
                    while (indexFound >= 0) {
                        // set the span
                        spannable.setSpan(
                            ForegroundColorSpan(color),
                            indexFound,
                            indexFound + query.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        // Searching resumes after the end of the previous match, so occurrences
                        // never overlap.
                        startIndex = indexFound + query.length
                        indexFound =
                            contact.lowercase(Locale.getDefault())
                                .indexOf(query.lowercase(Locale.getDefault()), startIndex)
                    }
                } else {
                    // Loose mode highlights every occurrence of each single character from the
                    // strings that ContactLoader.getPossibleCharFromNumber builds from the query,
                    // so matches need not be next to each other.
                    for (aStructure in ContactLoader.getPossibleCharFromNumber(query)) {
                        for (c in aStructure.toCharArray()) {
                            // Each character is looked for in the whole contact.
                            startIndex = 0
                            val singleDigit = c.toString()
                            var indexFound = contact.lowercase(Locale.getDefault())
                                .indexOf(singleDigit.lowercase(Locale.getDefault()), startIndex)
                            while (indexFound >= 0) {
                                // set the span
                                spannable.setSpan(
                                    ForegroundColorSpan(color), indexFound, indexFound + singleDigit.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                                startIndex = indexFound + singleDigit.length
                                indexFound = contact.lowercase(Locale.getDefault())
                                    .indexOf(singleDigit.lowercase(Locale.getDefault()), startIndex)
                            }
                        }
                    }
                }
            }
        } catch (ignored: Exception) {
        }

        // An empty query returns the text without spans; any exception while building spans is
        // swallowed and the spans set so far are kept.
        return spannable
    }

    fun isForeignNumber(context: Context?, countryCode: Int): Boolean {
        // Compares against the calling code of the system locale's country, so with a US locale
        // (code 1) a +44 number counts as foreign.
        return getCountryCode(context) != countryCode
    }

    /**
     * Blocking runs only while the protection type is "ACTIVE". A call without a number is blocked
     * when the hidden numbers setting of its direction is on. Other numbers that fail to parse and
     * call log types other than "incoming" or "outgoing" are never blocked.
     */
    @JvmStatic
    fun isBlocked(context: Context?, incomingNumber: String?, callLogType: String?): Boolean {
        // Inside the incoming and outgoing branches && binds tighter than ||, so a number is
        // blocked when it is on the block list, or when any one enabled setting's check matches:
        // community spam, reported spam, not in contacts, or foreign country code.
        var isBlocked = false
        if (App.Instance.preferenceSettings.protectionType != "ACTIVE") {
            return false
        }
        if (incomingNumber.isNullOrEmpty()) {
            return when (callLogType) {
                "incoming" -> App.Instance.preferenceSettings.isBlockHiddenIncoming
                "outgoing" -> App.Instance.preferenceSettings.isBlockHiddenOutgoing
                else -> false
            }
        }
        Timber.e("onScreenCall: $incomingNumber")
        // The database checks use the parsed country code and national number, while the contacts
        // check gets the raw incoming text.
        val phoneNumber = parseContact(context, incomingNumber)
        if (phoneNumber != null) {
            Timber.e("onScreenCall: phoneNumber" + phoneNumber.nationalNumber)
            val db = DatabaseHandler(context)
            when (callLogType) {
                "incoming" -> if (db.isBlockByPhone(
                        phoneNumber.countryCode.toString(),
                        phoneNumber.nationalNumber.toString()
                    ) || App.Instance.preferenceSettings.isBlockSpamCommunityIncoming && db.isBlockedSpamByPhone(
                        phoneNumber.countryCode.toString(),
                        phoneNumber.nationalNumber.toString(),
                        7
                    ) || App.Instance.preferenceSettings.isBlockSpamIncoming && db.isReported(
                        phoneNumber.countryCode.toString(),
                        phoneNumber.nationalNumber.toString()
                    ) || App.Instance.preferenceSettings.isBlockUnknownIncoming && !ContactUtils.isInContacts(context, incomingNumber) || App.Instance.preferenceSettings.isBlockForeignIncoming && isForeignNumber(
                        context,
                        phoneNumber.countryCode
                    )
                ) {
                    isBlocked = true
                }
                "outgoing" -> if (db.isBlockByPhone(
                        phoneNumber.countryCode.toString(),
                        phoneNumber.nationalNumber.toString()
                    ) || App.Instance.preferenceSettings.isBlockSpamCommunityOutgoing && db.isBlockedSpamByPhone(
                        phoneNumber.countryCode.toString(),
                        phoneNumber.nationalNumber.toString(),
                        7
                    ) || App.Instance.preferenceSettings.isBlockSpamOutgoing && db.isReported(
                        phoneNumber.countryCode.toString(),
                        phoneNumber.nationalNumber.toString()
                    ) || App.Instance.preferenceSettings.isBlockUnknownOutgoing && !ContactUtils.isInContacts(context, incomingNumber) || App.Instance.preferenceSettings.isBlockForeignOutgoing && isForeignNumber(
                        context,
                        phoneNumber.countryCode
                    )
                ) {
                    isBlocked = true
                }
            }
        }
        return isBlocked
    }

    fun isDeviceLocked(context: Context): Boolean {
        var isLocked = false
        // First we check the locked state
        val keyguardManager = context.getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // The device counts as locked when the keyguard is restricting input, or otherwise when
        // the screen is not interactive, so an unlocked device with its screen off also reports
        // locked.
        isLocked = if (keyguardManager.inKeyguardRestrictedInputMode()) {
            true
        } else {
            val powerManager = context.getSystemService(POWER_SERVICE) as PowerManager
            // isInteractive exists from API 20; older releases fall back to the deprecated
            // isScreenOn.
            val isScreenOn: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // API 20
                powerManager.isInteractive
            } else {
                @Suppress("DEPRECATION") powerManager.isScreenOn
            }
            !isScreenOn
        }
        val logMessage = String.format(
            "Now device is %s.", if (isLocked) "locked" else "unlocked"
        )
        Log.d("isDeviceLocked", logMessage)
        return isLocked
    }


    @JvmStatic
    fun isDualSimReady(): Boolean {
        // Dual-SIM handling applies only when exactly two SIM identifiers are stored in
        // preferences.
        return App.Instance.preferenceSettings.simData != null && App.Instance.preferenceSettings.simData?.size == 2
    }

    /**
     * Get array index of sim card by scard number
     */
    @JvmStatic
    fun getSimIndexBySRNo(serialNumber: String?): Int {
        if (simData.isNullOrEmpty()) {
            simData = App.Instance.preferenceSettings.simData
        }
        // Only an exact two-entry list is searched; in every other case the result is -1.
        if (simData != null && simData?.size == 2 && serialNumber != null) {
            val index = simData!!.indexOf(serialNumber)
            // Not found exact, try find in array
            if (index == -1) {
                for (i in simData!!.indices) {
                    if (serialNumber.contains(simData!![i].toString())) {
                        return i
                    }
                }
            }
            return index
        }
        return -1
    }

    /**
     * Get SR Number of receive or outgoing sim when have calls
     */
    @JvmStatic
    fun getReceiveOrOurGoingSimType(context: Context) {
        val perm = Manifest.permission.READ_PHONE_STATE
        // Without READ_PHONE_STATE nothing is stored; the context is cast to FragmentActivity to
        // ask for the permission, so it must be one in that case, and the caller has to call again
        // once the permission is granted.
        if (ActivityCompat.checkSelfPermission(
                context, perm
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            askForPermissions(context as FragmentActivity, arrayOf(perm))
            return
        }
        val localSubscriptionManager = SubscriptionManager.from(context)
        val activeSubscriptionInfoList = localSubscriptionManager.activeSubscriptionInfoList
        // A null subscription list leaves the stored SIM data as it was.
        if (activeSubscriptionInfoList != null) {
            val simSerialNumbers: MutableList<String> = ArrayList()

            // Fall back to phone account ids when any ICCID is empty
            var isDistorted = false
            for (element in activeSubscriptionInfoList) {
                val serialNumber = element.iccId
                // A single empty ICCID discards the whole list and switches to phone account ids,
                // so all stored entries are of one kind and match the account handle ids that
                // setIncomingOrOutgoingSim passes in.
                if (serialNumber == "") {
                    isDistorted = true
                    break
                }
                simSerialNumbers.add(serialNumber)
            }
            if (isDistorted) {
                simSerialNumbers.clear()
                val telecomManager = context.getSystemService(TELECOM_SERVICE) as TelecomManager
                for (element in telecomManager.callCapablePhoneAccounts) {
                    simSerialNumbers.add(element.id)
                }
            }
            App.Instance.preferenceSettings.simData = simSerialNumbers
        }
    }

    /**
     * Set incoming sim type
     */
    @JvmStatic
    fun setIncomingOrOutgoingSim(context: Context, call: Call.Details) {
        // Set sim type incoming
        val simId = if (call.accountHandle != null) getSimIndexBySRNo(
            call.accountHandle.id
        ) else -1
        // The calling SIM is written through a new PreferenceSettings, while the dual-SIM check
        // reads App.Instance.preferenceSettings.
        val settings = PreferenceSettings(context)
        if (isDualSimReady()) {
            // The index is written only on dual-SIM devices, and it is -1 when the call has no
            // account handle or its id matches no stored entry.
            settings.callingSim = simId
        }
    }
}
