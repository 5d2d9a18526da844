/*
 * Lets the signed-in user edit their profile on a working copy taken from UserController.user and
 * send it to the server. onCreate takes the copy, and initController fills the form from it and
 * attaches text watchers. Each text edit, radio or checkbox tap, date pick, city result or photo
 * result writes into that copy and calls checkForm. checkForm sets saveButtonIsEnabled and calls
 * invalidateOptionsMenu, so onPrepareOptionsMenu enables or disables Save. A new photo goes from
 * camera or gallery to UserController.tmpPhoto, through CropActivity, then is downscaled into
 * user.photo; Save runs the password rules, then user.save and UserController.me, broadcasts and
 * finishes.
 */
package com.telvavo.apparellat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.squareup.picasso.Picasso

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

import kotlinx.android.synthetic.main.activity_edit_profile.*

class EditProfileActivity : BaseActivity() {

    // Working profile from UserController.user.clone(); all form changes are written here and
    // save() sends this object.
    var user: User? = null
    // Read only by onPrepareOptionsMenu; checkForm and initController set it and must call
    // invalidateOptionsMenu afterwards for the menu to follow.
    var saveButtonIsEnabled = false
    // Each view's tag string holds its value: gender tags are parsed with toInt, availability tags
    // are used as plain strings.
    var genderButtons = listOf(R.id.gender1RadioButton, R.id.gender2RadioButton)
    var preferredGenderButtons = listOf(R.id.preferredGender3RadioButton, R.id.preferredGender1RadioButton, R.id.preferredGender2RadioButton)
    var availabilityButtons = listOf(R.id.availability0Button, R.id.availability1Button)
    private var datePickerDialog: DatePickerDialog? = null
    // The EditText that opened the date picker; the picker's listener writes the formatted date
    // into it.
    private var selectedDateEditText: EditText? = null
    // Set from the tapped view's tag in showCitySelector; the 1888 result uses 0 for meeting city,
    // 1 for alternative meeting city and 2 for current city.
    var citySelectorType = 0
    // Output location handed to the camera in openCamera and read back when result 1889 arrives.
    var imageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        user = UserController.user?.clone()

        if (user == null) {
            // With no user there is nothing to edit, so the screen closes before any view is
            // filled.
            finish()
        } else {
            initController()
        }
    }

    fun initController() {
        if (user != null) {
            // Save starts disabled and is re-evaluated by the checkForm call at the end of this
            // method.
            saveButtonIsEnabled = false
            invalidateOptionsMenu()

            // Change password layout
            if (user?.facebookId == null) {
                // Only accounts without a facebookId can change password; save() also ignores the
                // password fields for the others.
                changePasswordLayout.visibility = View.VISIBLE
            } else {
                changePasswordLayout.visibility = View.GONE
            }

            // Creem el gestor de dates
            setDateTimeField()

            // Configurem els valors inicials
            if (user?.photo != null) {
                // A photo already picked in memory takes precedence over the server URL.
                photoImageView.setImageBitmap(user!!.photo)
            } else if (user?.photoUrl != null) {
                Picasso.get().load(WebServiceController.server + "//" + user!!.photoUrl)
                    .placeholder(R.drawable.avatar_selection_background)
                    .transform(RoundedCornersTransformation(4.toPx(), 0)).into(photoImageView)
            }

            // Checks the radio whose tag matches, unchecks the rest: with gender 2, the button
            // tagged "2" is checked. A tag that is not numeric makes toInt throw.
            user?.gender?.let {
                for (id in genderButtons) {
                    val genderButton = findViewById<RadioButton>(id)
                    val value = (genderButton.tag as String).toInt()
                    genderButton.isChecked = value == it
                }
            }

            nameEditText.setText(user?.name)
            surnameEditText.setText(user?.surname)
            motherTongueEditText.setText(user?.motherTongue)
            postalCodeEditText.setText(user?.postalCode)
            cityEditText.setText(user?.currentCity?.name)
            phoneEditText.setText(user?.phone)
            birthdayEditText.setText(user?.birthday?.toString(true))

            user?.preferredGender?.let {
                for (id in preferredGenderButtons) {
                    val genderButton = findViewById<RadioButton>(id)
                    val value = (genderButton.tag as String).toInt()
                    genderButton.isChecked = value == it
                }
            }

            // Each availability checkbox is checked when its tag string is contained in the value
            // returned by availability().
            user?.availability()?.let { availability ->
                for (id in availabilityButtons) {
                    val checkBox = findViewById<CheckBox>(id)
                    val value = checkBox.tag as String
                    checkBox.isChecked = availability.contains(value)
                }
            }

            meetingCityEditText.setText(user?.meetingCity?.name)
            alternativeMeetingCityEditText.setText(user?.alternativeMeetingCity?.name)

            observationsEditText.setText(user?.observations)

            emailEditText.setText(user?.email)

            // City and birthday fields are not watched because their selectors call checkForm
            // themselves. The password fields are watched only to refresh Save; checkForm does not
            // read them.
            listOf(nameEditText, surnameEditText, motherTongueEditText, postalCodeEditText, phoneEditText, emailEditText, currentPasswordEditText, passwordEditText, observationsEditText).forEach {
                it.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        checkForm(true)
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    }
                })
            }

            // Because updateData is true, this first call also copies the trimmed field text back
            // into user.
            checkForm(true)
        }
    }

    // Seeds the dialog with the date already in the tapped field before showing it, so the picker
    // opens on that date instead of today.
    fun selectDate(view: View) {
        selectedDateEditText = view as EditText
        updateDatePickedDialog()
        datePickerDialog?.show()
    }

    private fun setDateTimeField() {
        val calendar = Calendar.getInstance()
        // Built once, starting on today's date. The listener gets a zero-based month, as Calendar
        // does, so picking 5 March 1990 sets month 2 and writes "05/03/1990". It always stores the
        // date in user.birthday, whichever field opened it, and the time of day is the current
        // one.
        datePickerDialog = DatePickerDialog(this, if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) AlertDialog.THEME_HOLO_LIGHT else android.R.style.Theme_Holo_Light_Dialog, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            val newDate = Calendar.getInstance()
            newDate.set(year, monthOfYear, dayOfMonth)
            val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            val date = newDate.time
            val strDate = sdf.format(date)
            selectedDateEditText?.setText(strDate)
            user?.birthday = date
            checkForm(true)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    }

    // Empty text, or text that fails to parse as dd/MM/yyyy, leaves the calendar on today; a parse
    // error is only logged.
    private fun updateDatePickedDialog() {
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val dateStr = selectedDateEditText?.text.toString()
        val calendar = Calendar.getInstance()

        if (dateStr != "") {
            try {
                val parsedDate = sdf.parse(dateStr)
                if (parsedDate != null) {
                    calendar.time = parsedDate
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }

        datePickerDialog?.updateDate(calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
    }

    // Reads the trimmed text of each field; with updateData it first copies them into user. The
    // checks then run in order and the first one that fails disables Save and returns. Phone,
    // mother tongue and observations are copied but never required.
    private fun checkForm(updateData: Boolean = false) {
        // Validem tots els camps del formulari
        val name = nameEditText.text?.toString()?.trim()
        val surname = surnameEditText.text?.toString()?.trim()
        val postalCode = postalCodeEditText.text?.toString()?.trim()
        val phone = phoneEditText.text?.toString()?.trim()
        val birthday = birthdayEditText.text?.toString()?.trim()
        val email = emailEditText.text?.toString()?.trim()
        val motherTongue = motherTongueEditText.text?.toString()?.trim()
        val observations = observationsEditText.text?.toString()?.trim()

        if (updateData) {
            user?.name = name
            user?.surname = surname
            user?.postalCode = postalCode
            user?.phone = phone
            user?.email = email
            user?.motherTongue = motherTongue
            user?.observations = observations
        }

        // A profile photo is required, either already on the server (photoUrl) or newly picked
        // (photo).
        if (user?.photoUrl == null && user?.photo == null) {
            saveButtonIsEnabled = false
            invalidateOptionsMenu()
            return
        }

        if (user?.gender == null) {
            saveButtonIsEnabled = false
            invalidateOptionsMenu()
            return
        }

        if (name == "") {
            saveButtonIsEnabled = false
            invalidateOptionsMenu()
            return
        }

        if (surname == "") {
            saveButtonIsEnabled = false
            invalidateOptionsMenu()
            return
        }

        if (postalCode == "") {
            saveButtonIsEnabled = false
            invalidateOptionsMenu()
            return
        }

        if (user?.currentCity == null) {
            saveButtonIsEnabled = false
            invalidateOptionsMenu()
            return
        }

        // The birthday is checked from the field text, not from user.birthday.
        if (birthday == "") {
            saveButtonIsEnabled = false
            invalidateOptionsMenu()
            return
        }

        if (user?.preferredGender == null) {
            saveButtonIsEnabled = false
            invalidateOptionsMenu()
            return
        }

        // Availability must be neither null nor an empty string, so at least one checkbox has to
        // have added a value.
        if (user?.availability() == null) {
            saveButtonIsEnabled = false
            invalidateOptionsMenu()
            return
        }

        if (user?.availability() == "") {
            saveButtonIsEnabled = false
            invalidateOptionsMenu()
            return
        }

        if (user?.meetingCity == null) {
            saveButtonIsEnabled = false
            invalidateOptionsMenu()
            return
        }

        // email is null only if the field's text is null; both that and blank text disable Save.
        if (email == null || email == "") {
            saveButtonIsEnabled = false
            invalidateOptionsMenu()
            return
        }

        // Every check passed, so Save is enabled.
        saveButtonIsEnabled = true
        invalidateOptionsMenu()
    }

    fun genderSelected(view: View) {
        user?.apply {
            // The tapped radio's tag, parsed to Int, becomes the gender; a user of null just skips
            // the assignment.
            val value = (view.tag as String).toInt()
            gender = value
        }

        checkForm(true)
    }

    fun preferredGenderSelected(view: View) {
        user?.apply {
            val value = (view.tag as String).toInt()
            preferredGender = value
        }

        checkForm(true)
    }

    // The tag of the tapped field picks which city the result will fill, and request code 1888
    // routes the result back.
    fun showCitySelector(view: View) {
        citySelectorType = (view.tag as String).toInt()
        val intent = Intent(this, CitySelectorActivity::class.java)
        startActivityForResult(intent, 1888)
    }

    // Adds or removes the checkbox's tag string on user, then re-validates; taps from other view
    // types are ignored.
    fun toggleAvailability(view: View) {
        if (view is CheckBox) {
            if (view.isChecked) {
                user?.add(view.tag as String)
            } else {
                user?.remove(view.tag as String)
            }

            checkForm(true)
        }
    }

    // Anchored to the photo view; each item routes through a permission check before opening its
    // picker.
    fun choosePhoto(view: View) {
        val popup = PopupMenu(this, photoImageView)
        popup.menuInflater.inflate(R.menu.media_menu, popup.menu)

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_gallery -> {
                    tryOpenGallery()
                    return@setOnMenuItemClickListener true
                }
                R.id.action_camera -> {
                    tryOpenCamera()
                    return@setOnMenuItemClickListener true
                }
                else -> return@setOnMenuItemClickListener false
            }
        }

        popup.show()
    }

    // On Android M and later, storage read permission is requested at runtime if missing; the
    // answer comes back with code 200 in onRequestPermissionsResult.
    fun tryOpenGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 200)
            else openGallery()
        } else openGallery()
    }

    fun openGallery() {
        // Request code 1890 marks a gallery result in onActivityResult.
        startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1890)
    }

    // Camera permission is requested with code 100; onRequestPermissionsResult opens the camera
    // once it is granted.
    private fun tryOpenCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(Manifest.permission.CAMERA), 100)
            else openCamera()
        } else openCamera()
    }

    fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera writes the full image into this temporary file's URI, and the grant flags let
        // the camera app read and write it.
        imageUri = createTmpFileForPic(this).getUri(this)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, 1889)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Runs after each invalidateOptionsMenu, so Save follows the latest saveButtonIsEnabled.
        menu?.findItem(R.id.action_save)?.isEnabled = saveButtonIsEnabled
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.save_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_save -> {
                save()
                true
            }
            // Up navigation hides the keyboard and leaves without saving.
            android.R.id.home -> {
                hideKeyboard()
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    // Re-runs checkForm to copy the latest text first. If both password fields are filled, both
    // are sent. If both are empty, or the account has a facebookId, it submits with no password
    // change. If only one is filled, a message is shown and nothing is sent.
    private fun save() {
        checkForm(true)

        // Comprovem si cal canviar la contrasenya
        val password = if (user?.facebookId == null) passwordEditText.text.toString().trim() else null
        val currentPassword = if (user?.facebookId == null) currentPasswordEditText.text.toString().trim() else null
        // Cleared on every attempt so values from an earlier attempt are never sent again.
        user?.password = null
        user?.currentPassword = null

        if (password != null && password != "") {
            if (currentPassword != null && currentPassword != "") {
                user?.password = password
                user?.currentPassword = currentPassword

                // Continuem
                submitChanges()
            } else {
                showMessage(R.string.empty_current_password)
            }
        } else {
            if (currentPassword != null && currentPassword != "") {
                showMessage(R.string.empty_password)
            } else {
                // Continuem
                submitChanges()
            }
        }
    }

    // Shows the waiting state, saves, then reloads the profile with UserController.me; failures
    // hide it and show the argument only when it is a String.
    private fun submitChanges() {
        if (user == null) return
        showWaiting()

        user?.save(this, object : Callback {
            override fun onSuccess(arg: Any?) {
                // Cridem a la API per demanar el perfil de l'usuario i el registrem
                UserController.me(this@EditProfileActivity, object : Callback {
                    override fun onSuccess(arg: Any?) {
                        hideWaiting()
                        // Tells LocalBroadcastManager receivers registered for
                        // "userProfileChanged" that the profile was reloaded.
                        LocalBroadcastManager.getInstance(this@EditProfileActivity).sendBroadcast(Intent("userProfileChanged"))
                        finish()
                    }

                    override fun onFailure(arg: Any?) {
                        hideWaiting()
                        if (arg is String) showMessage(arg)
                    }
                })
            }

            override fun onFailure(arg: Any?) {
                hideWaiting()
                if (arg is String) showMessage(arg)
            }
        })
    }

    // Code 100 is the camera and 200 is storage; only the first result is checked because each
    // request asks for one permission.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            100 ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera()
                } else {
                    Toast.makeText(this, "Required permission is disable.", Toast.LENGTH_SHORT).show()
                }

            200 ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery()
                } else {
                    Toast.makeText(this, "Required permission is disable.", Toast.LENGTH_SHORT).show()
                }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    // Request codes: 1888 city selector, 1889 camera, 1890 gallery, 1891 crop.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1888 -> { // City Selector
                if (resultCode == Activity.RESULT_OK) {
                    var city: City? = null
                    if (data?.hasExtra("city") == true) {
                        // The city comes back as JSON and is decoded with Gson; a missing extra
                        // leaves city null, which clears the chosen field.
                        city = data.getStringExtra("city")?.let { Gson().fromJson(it, City::class.java) }
                    }

                    // Any other citySelectorType changes no city but still re-validates.
                    when (citySelectorType) {
                        0 -> {
                            user?.meetingCity = city
                            meetingCityEditText.setText(city?.name)
                        }
                        1 -> {
                            user?.alternativeMeetingCity = city
                            alternativeMeetingCityEditText.setText(city?.name)
                        }
                        2 -> {
                            user?.currentCity = city
                            cityEditText.setText(city?.name)
                        }
                    }

                    checkForm(true)
                }
            }

            1889 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The camera photo is rotated from imageUri and passed through resize(2048F);
                    // if either step gives null, the method returns and no crop starts.
                    var uriBitmap = imageUri?.getRotatedPhoto(this)
                    uriBitmap = uriBitmap?.resize(2048F) ?: return

                    // Shared slot used to hand the bitmap over; it is read back when the crop
                    // returns with 1891.
                    UserController.tmpPhoto = uriBitmap

                    val intent = Intent(this, CropActivity::class.java)
                    startActivityForResult(intent, 1891)
                }
            }

            1890 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Tries getPathFromCameraData first and falls back to getBitmapFromUri; an
                    // IOException is logged and, with no bitmap, nothing further happens.
                    var bitmap = getPathFromCameraData(data, this)
                    if (bitmap == null) {
                        try {
                            bitmap = getBitmapFromUri(this, data)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                    }

                    if (bitmap != null) {
                        UserController.tmpPhoto = bitmap.resize(2048F)

                        val intent = Intent(this, CropActivity::class.java)
                        startActivityForResult(intent, 1891)
                    }
                }
            }

            // On success the cropped bitmap is passed through resize(800F), stored in user.photo,
            // shown and validated. tmpPhoto is cleared on every crop result, including cancel.
            1891 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Establim la nova imatge al formulari
                    val croppedPhoto = UserController.tmpPhoto?.resize(800F)
                    croppedPhoto?.let {
                        user?.photo = it
                        photoImageView.setImageBitmap(it)
                        checkForm(true)
                    }
                }

                // Alliberem el recurs
                UserController.tmpPhoto = null
            }
        }
    }
}
