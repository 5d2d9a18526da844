/*
 * Runs the second registration step, an editable form over a User that arrives as JSON from saved
 * state or the launching intent. The user's photo bitmap never goes through JSON; it moves between
 * screens in the shared UserController.tmpPhoto slot. Each screen clears user.photo before
 * serializing and takes the photo back from the slot after deserializing. Text edits, radio
 * buttons, checkboxes, the date dialog and the results of the city selector, camera, gallery and
 * crop screens all write into user and then call checkForm. checkForm enables the continue button
 * once every required value is present. Back and continue both serialize user again and park the
 * photo in tmpPhoto first.
 */
package com.telvavo.apparellat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.gson.Gson

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class RegistrationStep2Activity: BaseActivity() {

    /**
     * Form model; Gson returns null for a null JSON string, so with no saved state and no "user"
     * extra it stays null, initController does nothing and every user?. update below is a no-op.
     */
    private var user : User? = null
    /**
     * Set by openCamera just before launching the capture intent; the 1889 result handler reads
     * the photo from this URI, not from the returned intent.
     */
    var imageUri: Uri? = null
    private var datePickerDialog: DatePickerDialog? = null
    /**
     * The field that opened the date dialog; the dialog's listener writes the formatted date into
     * whichever field is stored here.
     */
    private var selectedDateEditText: EditText? = null
    /**
     * Each button's tag is a numeric string; initController parses it with toInt and compares it
     * with the user's value, and the click handlers store the parsed tag.
     */
    var genderButtons = listOf(R.id.gender1RadioButton, R.id.gender2RadioButton)
    var preferredGenderButtons = listOf(R.id.preferredGender3RadioButton, R.id.preferredGender1RadioButton, R.id.preferredGender2RadioButton)
    /**
     * Checkbox tags are day strings that are matched against, added to or removed from the user's
     * availability.
     */
    var availabilityButtons = listOf(R.id.availability0Button, R.id.availability1Button)
    /**
     * Copied from the clicked view's tag before the city selector opens, so the 1888 result knows
     * which city to set: 2 current, 1 alternative, 0 meeting.
     */
    var citySelectorType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_step2)
        title = String.format(getString(R.string.step_x), 2)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Saved state wins over the intent extra, so a recreated activity keeps edits made here
        // instead of reverting to what the previous step sent.
        user = Gson().fromJson(savedInstanceState?.getString("user") ?: intent.getStringExtra("user"), User::class.java)
        // The JSON carries no bitmap, so the photo comes from the shared slot, which is cleared at
        // once so a later hand-off cannot pick up this stale image.
        user?.photo = UserController.tmpPhoto
        UserController.tmpPhoto = null
        initController()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveUser(outState, user)
    }

    fun initController() {
        if (user != null) {
            // The date dialog must exist before selectDate runs; when user is null it is never
            // created and selectDate's show call does nothing.
            setDateTimeField()

            if (user?.photo != null) {
                val photoImageView: ImageView = findViewById(R.id.photoImageView)
                photoImageView.setImageBitmap(user?.photo!!)
                val editAvatarIcon: ImageView = findViewById(R.id.editAvatarIcon)
                editAvatarIcon.visibility = View.VISIBLE
            }
            if (user?.gender != null) {
                // Every button's checked state is set, not just the matching one, so exactly the
                // button whose tag equals the stored gender ends up checked.
                for (id in genderButtons) {
                    val radioButton: RadioButton = findViewById(id)
                    val value = (radioButton.tag as String).toInt()
                    radioButton.isChecked = value == user?.gender
                }
            }
            val nameEditText: EditText = findViewById(R.id.nameEditText)
            nameEditText.setText(user?.name)

            val surnameEditText: EditText = findViewById(R.id.surnameEditText)
            surnameEditText.setText(user?.surname)

            val motherTongueEditText: EditText = findViewById(R.id.motherTongueEditText)
            motherTongueEditText.setText(user?.motherTongue)

            val postalCodeEditText: EditText = findViewById(R.id.postalCodeEditText)
            postalCodeEditText.setText(user?.postalCode)

            val cityEditText: EditText = findViewById(R.id.cityEditText)
            cityEditText.setText(user?.currentCity?.name)

            val phoneEditText: EditText = findViewById(R.id.phoneEditText)
            phoneEditText.setText(user?.phone)

            val birthdayEditText: EditText = findViewById(R.id.birthdayEditText)
            birthdayEditText.setText(if (user?.birthday != null) user?.birthday!!.toString(true) else null)

            if (user?.preferredGender != null) {
                for (id in preferredGenderButtons) {
                    val radioButton: RadioButton = findViewById(id)
                    val value = (radioButton.tag as String).toInt()
                    radioButton.isChecked = value == user?.preferredGender
                }
            }
            if (user?.availability() != null) {
                for (id in availabilityButtons) {
                    val checkBox: CheckBox = findViewById(id)
                    val day : String = checkBox.tag as String
                    checkBox.isChecked = user?.availability()!!.contains(day)
                }
            }

            val meetingCityEditText: EditText = findViewById(R.id.meetingCityEditText)
            meetingCityEditText.setText(user?.meetingCity?.name)

            val alternativeMeetingCityEditText: EditText = findViewById(R.id.alternativeMeetingCityEditText)
            alternativeMeetingCityEditText.setText(user?.alternativeMeetingCity?.name)

            val observationsEditText: EditText = findViewById(R.id.observationsEditText)
            observationsEditText.setText(user?.observations)

            // Watchers are attached only after the fields are filled, so the setText calls above
            // do not each trigger checkForm; the one call at the end evaluates the form once.
            listOf(
                nameEditText,
                surnameEditText,
                motherTongueEditText,
                postalCodeEditText,
                phoneEditText,
                observationsEditText
            ).forEach {
                it.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(text: Editable?) {
                        checkForm(true)
                    }
                    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                })
            }

            // Evaluates the continue button for the restored data and writes the trimmed field
            // texts back into user.
            checkForm(true)
        }
    }

    /**
     * The view must be an EditText, otherwise the cast throws; it becomes the target of the shared
     * date dialog.
     */
    fun selectDate(view: View) {
        selectedDateEditText = view as EditText
        updateDatePickedDialog()
        datePickerDialog?.show()
    }

    /**
     * Seeds the dialog with the field's current date, or today. For "05/03/1990" it gets year
     * 1990, month 2 (Calendar months are 0-based) and day 5. Empty or unparsable text leaves the
     * calendar at today.
     */
    private fun updateDatePickedDialog() {
        val dateFormatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val selectedDate = selectedDateEditText?.text.toString()
        val calendar= Calendar.getInstance()
        // With no stored field the expression gives the string "null", which fails to parse and so
        // also falls back to today.
        if (selectedDate != "") {
            try {
                calendar.time = dateFormatter.parse(selectedDate)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        datePickerDialog?.updateDate(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    private fun setDateTimeField() {
        val newCalendar = Calendar.getInstance()
        // Picks a light Holo dialog look by API level, a theme constant below API 23 and a style
        // resource from 23 on.
        val theme = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) AlertDialog.THEME_HOLO_LIGHT else android.R.style.Theme_Holo_Light_Dialog
        // On a picked date the calendar keeps the current time of day, the text in dd/MM/yyyy goes
        // to the calling field, and the Date always goes to user.birthday whichever field opened
        // the dialog.
        datePickerDialog = DatePickerDialog(this, theme, DatePickerDialog.OnDateSetListener { _: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int ->
                val newDate: Calendar = Calendar.getInstance()
                newDate.set(year, monthOfYear, dayOfMonth)
                val dateFormatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                val selectedDate: Date = newDate.time
                val selectedDateFormatted = dateFormatter.format(selectedDate)
                selectedDateEditText?.setText(selectedDateFormatted)
                user?.birthday = selectedDate
                checkForm(true)
            },
            newCalendar.get(Calendar.YEAR),
            newCalendar.get(Calendar.MONTH),
            newCalendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    /**
     * Reads and trims the free-text fields, copies them into user when updateData is true, then
     * recomputes whether continuing is allowed.
     */
    private fun checkForm(updateData: Boolean = false) {
        val name: EditText = findViewById(R.id.nameEditText)
        val nameText = name.text?.toString()?.trim()

        val surname: EditText = findViewById(R.id.surnameEditText)
        val surnameText = surname.text?.toString()?.trim()

        val postalCode: EditText = findViewById(R.id.postalCodeEditText)
        val postalCodeText = postalCode.text?.toString()?.trim()

        val phone: EditText = findViewById(R.id.phoneEditText)
        val phoneText = phone.text?.toString()?.trim()

        val birthday: EditText = findViewById(R.id.birthdayEditText)
        val birthdayText = birthday.text?.toString()?.trim()

        val motherTongue: EditText = findViewById(R.id.motherTongueEditText)
        val motherTongueText = motherTongue.text?.toString()?.trim()

        val observations: EditText = findViewById(R.id.observationsEditText)
        val observationsText = observations.text?.toString()?.trim()

        // Whitespace-only input is trimmed to "" before it is stored, so "  " counts as empty both
        // in user and in the check below.
        if (updateData) {
            user?.name = nameText
            user?.surname = surnameText
            user?.postalCode = postalCodeText
            user?.phone = phoneText
            user?.motherTongue = motherTongueText
            user?.observations = observationsText
        }

        val continueButton: Button = findViewById(R.id.continueButton)
        // Required: photo, gender, name, surname, postal code, current city, birthday text,
        // preferred gender, non-null availability and meeting city. Phone, mother tongue,
        // observations and alternative city are optional. Birthday is checked through its field's
        // text, not user.birthday.
        continueButton.isEnabled =
            user?.photo != null &&
            user?.gender != null &&
            nameText != "" &&
            surnameText != "" &&
            postalCodeText != "" &&
            user?.currentCity != null &&
            birthdayText != "" &&
            user?.preferredGender != null &&
            user?.availability() != null &&
            user?.meetingCity != null
    }

    fun genderSelected(view: View) {
        // The clicked button's numeric tag becomes the stored gender, as with the tags parsed in
        // initController.
        user?.gender = (view.tag as String).toInt()
        checkForm(true)
    }

    fun choosePhoto(view: View) {
        // The menu is anchored to the photo view whatever view was clicked; the listener returns
        // true only for the camera and gallery items.
        val popup = PopupMenu(this, findViewById<ImageView>(R.id.photoImageView))
        popup.menuInflater.inflate(R.menu.media_menu, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            return@setOnMenuItemClickListener when (item.itemId) {
                R.id.action_camera -> {
                    tryOpenCamera()
                    true
                }
                R.id.action_gallery -> {
                    tryOpenGallery()
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    fun tryOpenGallery() {
        // Below API 23 permissions are granted at install, so the gallery opens directly; from 23
        // on request code 200 is matched in onRequestPermissionsResult, which opens the gallery on
        // grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),200)
            } else {
                openGallery()
            }
        } else {
            openGallery()
        }
    }

    fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // Request code 1890 routes the picked image to the gallery branch of onActivityResult.
        startActivityForResult(intent, 1890)
    }

    private fun tryOpenCamera() {
        // Same pattern as tryOpenGallery, with request code 100 for the camera permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA),100)
            } else {
                openCamera()
            }
        } else {
            openCamera()
        }
    }

    fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The capture app writes the full photo to this URI; the grant flags let it read and write
        // through the URI, and 1889 reads it back from imageUri.
        imageUri = createTmpFileForPic(this).getUri(this)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, 1889)
    }

    fun showCitySelector(view: View) {
        // Tag values 0, 1 and 2 choose the target city field in the 1888 result branch.
        citySelectorType = (view.tag as String).toInt()
        val intent = Intent(this, CitySelectorActivity::class.java)
        startActivityForResult(intent, 1888)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                // The Up button behaves like Back, so it goes through the same result hand-off in
                // onBackPressed.
                hideKeyboard()
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun goToNextRegistrationStep(view: View) {
        val intent = Intent(this, RegistrationStep3Activity::class.java)
        // Moves the bitmap out of user before serializing so the JSON carries no photo. user.photo
        // stays null here until the 1892 result restores it from the slot.
        UserController.tmpPhoto = user?.photo
        user?.photo = null
        intent.putExtra("user", Gson().toJson(user))
        startActivityForResult(intent, 1892)
    }

    fun toggleAvailability(view: View) {
        // Adds or removes the checkbox's tag string to match its new checked state, then re-checks
        // the form.
        if (view is CheckBox) {
            val checked = view.isChecked
            if (checked) {
                user?.add(view.tag as String)
            } else {
                user?.remove(view.tag as String)
            }
            checkForm(true)
        }
    }

    fun preferredGenderSelected(view: View) {
        // Same as genderSelected, but for the preferred-gender buttons.
        user?.preferredGender = (view.tag as String).toInt()
        checkForm(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            1888 -> { // CitySelectorActivity
                if (resultCode == Activity.RESULT_OK) {
                    var city: City? = null
                    // A missing "city" extra leaves city null, which clears the chosen field and
                    // its text.
                    if (data != null && data.hasExtra("city")) {
                        city = Gson().fromJson(data.getStringExtra("city"), City::class.java)
                    }
                    when (citySelectorType) {
                        // Choosing a current city also fills the meeting city, but only while none
                        // is set. For example, with no meeting city, picking a current city sets
                        // both fields to it.
                        2 -> {
                            user?.currentCity = city
                            val cityEditText: EditText = findViewById(R.id.cityEditText)
                            cityEditText.setText(city?.name)

                            // If is empty meeting city set to this city
                            if (user?.meetingCity == null) {
                                user?.meetingCity = city
                                val meetingCityEditText: EditText =
                                    findViewById(R.id.meetingCityEditText)
                                meetingCityEditText.setText(city?.name)
                            }
                        }
                        1 -> {
                            user?.alternativeMeetingCity = city
                            val alternativeMeetingCityEditText: EditText = findViewById(R.id.alternativeMeetingCityEditText)
                            alternativeMeetingCityEditText.setText(city?.name)
                        }
                        0 -> {
                            user?.meetingCity = city
                            val meetingCityEditText: EditText = findViewById(R.id.meetingCityEditText)
                            meetingCityEditText.setText(city?.name)
                        }
                    }
                    checkForm(true)
                }
            }
            1889 -> { // openCamera
                if (resultCode == Activity.RESULT_OK) {
                    var bitmap: Bitmap? = null
                    if (imageUri != null) {
                        // The photo written by the camera app is loaded through its URI with
                        // rotation applied, resized with 2048f, and passed to CropActivity through
                        // the shared slot. If loading fails nothing happens.
                        val rotatedPhoto = imageUri?.let { it.getRotatedPhoto(this) }
                        if (rotatedPhoto != null) {
                            bitmap = rotatedPhoto.resize(2048f)
                        }
                    }
                    if (bitmap != null) {
                        UserController.tmpPhoto = bitmap
                        val intent = Intent(this, CropActivity::class.java)
                        startActivityForResult(intent, 1891)
                    }
                }
            }
            1890 -> { // openGallery
                if (resultCode == Activity.RESULT_OK) {
                    // Tries getPathFromCameraData first, then getBitmapFromUri. An IOException
                    // from the fallback is only logged, and if neither yields a bitmap the crop
                    // screen is not opened.
                    var bitmap = getPathFromCameraData(data, this)
                    if (bitmap == null) {
                        try {
                            bitmap = getBitmapFromUri(this, data)
                        } catch (ex: IOException) {
                            ex.printStackTrace()
                        }
                    }
                    if (bitmap != null) {
                        UserController.tmpPhoto = bitmap.resize(2048f)
                        val intent = Intent(this, CropActivity::class.java)
                        startActivityForResult(intent, 1891)
                    }
                }
            }
            1891 -> { // CropActivity
                if (resultCode == Activity.RESULT_OK) {
                    // Takes the cropped bitmap from the shared slot, resizes it with 800f, shows
                    // it and marks the photo set. A missing bitmap leaves the current photo in
                    // place.
                    val photo = if (UserController.tmpPhoto != null) UserController.tmpPhoto!!.resize(800f) else null
                    if (photo != null) {
                        user?.photo = photo

                        val photoImageView: ImageView = findViewById(R.id.photoImageView)
                        photoImageView.setImageBitmap(photo)

                        val editAvatarIcon: ImageView = findViewById(R.id.editAvatarIcon)
                        editAvatarIcon.visibility = View.VISIBLE

                        checkForm(true)
                    }
                }
                // The slot is cleared whatever the result code, so a cancelled crop does not leave
                // the large bitmap there.
                UserController.tmpPhoto = null
            }
            1892 -> { // RegistrationStep3Activity
                // Runs for any result code; when step 3 returns a user, that copy replaces the
                // local one and the photo is taken back from the slot.
                if (data != null && data.hasExtra("user")) {
                    user = Gson().fromJson(data.getStringExtra("user"), User::class.java)
                    user?.photo = UserController.tmpPhoto
                    UserController.tmpPhoto = null
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode){
            200 -> {
                // A single permission was requested, so only the first grant result is checked; a
                // denial or an empty result shows the toast instead.
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery()
                }else{
                    Toast.makeText(this,"Required permission is disable.",Toast.LENGTH_SHORT).show()
                }
            }
            100 -> {
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera()
                }else{
                    Toast.makeText(this,"Required permission is disable.",Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onBackPressed() {
        // Returns RESULT_CANCELED with the current user JSON so the previous step receives these
        // edits, with the photo left in tmpPhoto as in goToNextRegistrationStep.
        val returnIntent = Intent()
        UserController.tmpPhoto = user?.photo
        user?.photo = null
        returnIntent.putExtra("user", Gson().toJson(user))
        setResult(Activity.RESULT_CANCELED, returnIntent)
        finish()
    }
}
