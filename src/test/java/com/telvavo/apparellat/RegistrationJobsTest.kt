/*
 * Walks the registration steps, the city selector, photo picking with cropping and User.save's
 * checks under Robolectric, against a TestApp server started per test instance and stopped after
 * each test. The test drives each screen by hand: it takes the Intent a screen started through
 * next(), checks which activity it targets, then builds that activity from it or feeds a result
 * back with receiveResult. recreate() between steps checks that entered state survives the
 * activity being rebuilt. Server-side effects are read back with TestApp.call on
 * users/create_session and users/me, and asynchronous work is awaited with TestApp.waitFor.
 */
package com.telvavo.apparellat

import android.Manifest
import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RegistrationJobsTest {

    private val server = TestApp.start()

    @After
    fun stop() = server.stop()

    /**
     * Builds the result Intent a CitySelectorActivity would return, a Gson City under "city", with
     * the name reused as placeId.
     */
    private fun city(name: String, latitude: Double, longitude: Double) = Intent().putExtra("city",
        Gson().toJson(City().apply { this.name = name; placeId = name; this.latitude = latitude; this.longitude = longitude }))

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Takes the next Intent the activity started and fails unless it targets screen; each call
     * consumes one Intent, so calls must follow the order in which the activity started them.
     */
    private fun next(activity: Activity, screen: Class<*>) = shadowOf(activity).nextStartedActivity.also {
        assertEquals(screen.name, it.component!!.className)
    }

    /** Register with email: type, photo, profile, cities, account; a rotation or back from step 3 keeps it; the server holds it; the dialog logs in. */
    @Test
    fun registerWithEmail() {
        // The next line clicks the second child of the login text's parent, relying on that layout
        // order, to open step 1.
        val start = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        (start.findViewById<View>(R.id.loginTextView).parent as ViewGroup).getChildAt(1).performClick()
        // The following click goes to the checkbox's parent row, which toggles it; recreate() then
        // shows the choice survives a rebuild.
        val step1Screen = Robolectric.buildActivity(RegistrationStep1Activity::class.java, next(start, RegistrationStep1Activity::class.java)).setup()
        (step1Screen.get().findViewById<View>(R.id.learnCheckBox).parent as View).performClick()
        val step1 = step1Screen.recreate().get()
        assertTrue(step1.findViewById<CheckedTextView>(R.id.learnCheckBox).isChecked)
        // Continue must be enabled once a choice has been made in step 1.
        step1.findViewById<Button>(R.id.continueButton).apply { assertTrue(isEnabled) }.performClick()
        val step2Screen = Robolectric.buildActivity(RegistrationStep2Activity::class.java, next(step1, RegistrationStep2Activity::class.java)).setup()
        // tmpPhoto is set before the result for request code 1891, whose data Intent is null, so
        // the step takes its photo from UserController.
        UserController.tmpPhoto = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        shadowOf(step2Screen.get()).callOnActivityResult(1891, RESULT_OK, null)
        step2Screen.get().findViewById<View>(R.id.gender2RadioButton).performClick()
        step2Screen.get().findViewById<EditText>(R.id.nameEditText).setText("Ana")
        // Photo, gender and name are set before recreating; the avatar edit icon still being
        // visible afterwards shows the photo was kept.
        val step2 = step2Screen.recreate().get()
        assertEquals(View.VISIBLE, step2.findViewById<View>(R.id.editAvatarIcon).visibility)
        step2.findViewById<EditText>(R.id.surnameEditText).setText("Soler")
        step2.findViewById<EditText>(R.id.postalCodeEditText).setText("07001")
        // DatePickerDialog months are zero-based, so updateDate(1990, 4, 17) is 17 May; after the
        // looper is idled the field reads 17/05/1990.
        step2.findViewById<View>(R.id.birthdayEditText).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1990, 4, 17) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("17/05/1990", text(step2, R.id.birthdayEditText))
        step2.findViewById<View>(R.id.cityEditText).performClick()
        // The city picked from the birthday/city field fills the meeting city as well; the server
        // later shows Palma as both current and meeting city.
        shadowOf(step2).receiveResult(next(step2, CitySelectorActivity::class.java), RESULT_OK, city("Palma", 39.57, 2.65))
        assertEquals("Palma", text(step2, R.id.meetingCityEditText))
        step2.findViewById<View>(R.id.preferredGender3RadioButton).performClick()
        val continueButton = step2.findViewById<Button>(R.id.continueButton)
        // With the other fields set, continue stays disabled until an availability option is
        // picked.
        assertFalse(continueButton.isEnabled)
        step2.findViewById<View>(R.id.availability0Button).performClick()
        continueButton.apply { assertTrue(isEnabled) }.performClick()
        val toStep3 = next(step2, RegistrationStep3Activity::class.java)
        // A step 3 is opened, an email typed and back pressed; its result is passed to step 2 by
        // hand so the next step 3 can be prefilled from it.
        val back = Robolectric.buildActivity(RegistrationStep3Activity::class.java, toStep3).setup().get()
        back.findViewById<EditText>(R.id.emailEditText).setText("ana@example.com")
        back.onBackPressed()
        shadowOf(step2).receiveResult(toStep3, shadowOf(back).resultCode, shadowOf(back).resultIntent)
        continueButton.performClick()
        // A second step 3, built from the new Intent, must show the email typed before going back.
        val step3 = Robolectric.buildActivity(RegistrationStep3Activity::class.java, next(step2, RegistrationStep3Activity::class.java)).setup().get()
        assertEquals("ana@example.com", text(step3, R.id.emailEditText))
        step3.findViewById<EditText>(R.id.passwordEditText).setText("secret")
        step3.findViewById<View>(R.id.privacityCheckBox).performClick()
        step3.findViewById<Button>(R.id.continueButton).apply { assertTrue(isEnabled) }.performClick()
        // Account creation is asynchronous; the registration_finished dialog showing is the sign
        // that it ended.
        TestApp.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(step3.getString(R.string.registration_finished), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Signs in on the server directly with the new credentials, to inspect what was stored.
        val session = TestApp.call("POST", "users/create_session", mapOf("email" to "ana@example.com", "password" to "secret", "device" to "t")).second.getString("session")
        val me = TestApp.call("GET", "users/me", session = session).second
        // The birthday picked as 17 May 1990 is stored in year-month-day form.
        assertEquals(listOf("Ana", 1, 2, "1990-05-17", "Palma", "Palma"), listOf(me.getString("name"), me.getInt("type"), me.getInt("gender"),
            me.getString("birthday"), me.getJSONObject("current_city").getString("name"), me.getJSONObject("meeting_city").getString("name")))
        assertFalse(me.isNull("photo"))
        // The dialog's positive button signs the user in; waiting for both the user and an FCM
        // token covers the asynchronous login, after which LoginActivity must have been started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.waitFor { UserController.user != null && UserController.currentFCMToken(step3) != null }
        assertEquals("ana@example.com", UserController.user!!.email)
        next(step3, LoginActivity::class.java)
    }

    /** Choose a city: the geocoder's places are listed as "name (region, country)"; a tap answers the "city" JSON; Up answers nothing. */
    @Test
    fun chooseCity() {
        val selector = Robolectric.buildActivity(CitySelectorActivity::class.java).setup().get()
        // setFromLocation makes the shadow geocoder return this one Address to the selector's
        // lookups.
        shadowOf(selector.geocoder!!).setFromLocation(listOf(Address(Locale("ca", "ES")).apply {
            locality = "Palma"; adminArea = "Illes Balears"; countryName = "Espanya"; latitude = 39.57; longitude = 2.65 }))
        selector.findViewById<EditText>(R.id.searchEditText).setText("Palma")
        val list = selector.findViewById<ListView>(R.id.listView)
        // The search fills the list asynchronously after the text changes, so the adapter count is
        // polled.
        TestApp.waitFor { list.adapter.count == 1 }
        assertEquals("Palma (Illes Balears, Espanya)", (list.adapter.getView(0, null, list) as TextView).text.toString())
        // Tapping the row finishes with RESULT_OK and a Gson City in "city"; its placeId only
        // needs to be non-empty.
        list.performItemClick(null, 0, 0)
        assertEquals(RESULT_OK, shadowOf(selector).resultCode)
        val city = Gson().fromJson(shadowOf(selector).resultIntent.getStringExtra("city"), City::class.java)
        assertEquals(listOf("Palma", 39.57, 2.65), listOf(city.name, city.latitude, city.longitude))
        assertTrue(city.placeId!!.isNotEmpty())
        val other = Robolectric.buildActivity(CitySelectorActivity::class.java).setup().get()
        // Up on a fresh selector answers RESULT_CANCELED and finishes, with no city.
        shadowOf(other).clickMenuItem(android.R.id.home)
        assertEquals(RESULT_CANCELED, shadowOf(other).resultCode)
        assertTrue(other.isFinishing)
    }

    /** Photo: a picture picked in the gallery goes through the crop (centred square) and comes back at 800 px at most. */
    @Test
    fun pickPhotoAndCrop() {
        val app = RuntimeEnvironment.getApplication()
        // Read permission is granted up front so the gallery choice goes ahead without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // A 1200x900 JPEG is written into MediaStore to serve as the picked picture.
        val picked = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg"); put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg") })!!
        app.contentResolver.openOutputStream(picked)!!.use { Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // An empty user JSON is enough to start step 2 on its own.
        val step2 = Robolectric.buildActivity(RegistrationStep2Activity::class.java, Intent().putExtra("user", "{}")).setup().get()
        step2.findViewById<View>(R.id.photoImageView).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the gallery item, which must start an
        // ACTION_PICK Intent.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_gallery))
        val gallery = shadowOf(step2).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, gallery.action)
        shadowOf(step2).receiveResult(gallery, RESULT_OK, Intent().setData(picked))
        val toCrop = next(step2, CropActivity::class.java)
        val crop = Robolectric.buildActivity(CropActivity::class.java, toCrop).setup().get()
        // The crop screen gets the full picture, still 1200 wide.
        assertEquals(1200, (crop.findViewById<ImageView>(R.id.photoImageView).drawable as BitmapDrawable).bitmap.width)
        shadowOf(crop).clickMenuItem(R.id.action_save)
        // Saving keeps the centred square of the shorter side: 1200x900 becomes 900x900 in
        // tmpPhoto.
        assertEquals(listOf(900, 900, RESULT_OK), listOf(UserController.tmpPhoto!!.width, UserController.tmpPhoto!!.height, shadowOf(crop).resultCode))
        shadowOf(step2).receiveResult(toCrop, RESULT_OK, null)
        val shown = (step2.findViewById<ImageView>(R.id.photoImageView).drawable as BitmapDrawable).bitmap
        // Step 2 scales the cropped photo to at most 800 px, so 900x900 is shown as 800x800.
        assertEquals(listOf(800, 800), listOf(shown.width, shown.height))
        assertEquals(View.VISIBLE, step2.findViewById<View>(R.id.editAvatarIcon).visibility)
    }

    /** User.save: a missing field or password answers empty_fields at once; an already registered email answers the server's text. */
    @Test
    fun userSaveRules() {
        // Registers the email first so that the complete save at the end collides with it.
        TestApp.register("ana@example.com", 0, "Ana")
        val app = RuntimeEnvironment.getApplication()
        val answers = mutableListOf<Any?>()
        val callback = object : Callback {
            override fun onSuccess(arg: Any?) { answers.add("saved") }
            override fun onFailure(arg: Any?) { answers.add(arg) }
        }
        // Builds a user with every field filled; each case below clears exactly one.
        fun user() = User().apply { email = "ana@example.com"; type = 1; gender = 2; name = "Ana"; surname = "Soler"
            postalCode = "07001"; birthday = Date(); preferredGender = 3; add("0"); password = "secret" }
        // Both incomplete saves answer empty_fields through onFailure at once, so answers is
        // checked without waiting.
        user().apply { birthday = null }.save(app, callback)
        user().apply { password = null }.save(app, callback)
        assertEquals(List(2) { app.getString(R.string.empty_fields) }, answers)
        // The complete save reaches the server, which refuses the duplicate email; its text is
        // passed to onFailure unchanged.
        user().save(app, callback)
        TestApp.waitFor { answers.size == 3 }
        assertEquals("the email ana@example.com is already registered", answers[2])
    }
}
