/*
 * Hosts a CameraPickerFragment and turns the outcome it publishes on MyViewModel into this
 * activity's result. On a fresh launch it reads photoProperties and cameraSettings from the intent
 * extras and adds the fragment. After recreation it reads them back from the bundle written by
 * onSaveInstanceState, which also sets the "crash" flag that picks this path. Two LiveData
 * observers close the activity: a list of Uris gives RESULT_OK, and any non-null value of end
 * gives RESULT_CANCELED.
 */
package cz.jalmevel.et_kutils.cameraPicker

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import cz.jalmevel.et_kutils.R

class CameraActivity : AppCompatActivity() {

    /**
     * Obtained through ViewModelProvider(this), so the same instance is returned after a
     * configuration change.
     */
    var model: MyViewModel? = null

    lateinit var photoProperties: PhotoProperties
    lateinit var cameraSettings: CameraSettings

    /**
     * True only when onCreate receives a saved bundle whose "crash" entry was written as true by
     * onSaveInstanceState.
     */
    var crash = false
    lateinit var cameraPickerFragment: CameraPickerFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        model = ViewModelProvider(this).get(MyViewModel::class.java)
        setContentView(R.layout.camera_activity)

        // A fresh launch has a null bundle, which gives false.
        crash = savedInstanceState?.getBoolean("crash") ?: false

        val extras = intent.extras
        if (!crash) {
            // The !! throws if the launching intent lacks either the "photoProperties" or the
            // "setting" extra.
            photoProperties = extras?.getParcelable("photoProperties")!!
            cameraSettings = extras.getParcelable("setting")!!
        } else {
            photoProperties = savedInstanceState?.getParcelable("photoPropertiesS")!!
            cameraSettings = savedInstanceState.getParcelable("cameraSettingsS")!!
        }

        try {
            cameraPickerFragment = CameraPickerFragment.newInstance(photoProperties, cameraSettings)
            // On recreation the replace is skipped, because the FragmentManager restores the
            // fragment it held before.
            if (!crash) {
                savedInstanceState?.remove("crash")
                supportFragmentManager.beginTransaction().replace(R.id.root_container, cameraPickerFragment).commit()
            }
        } catch (e: Exception) {
            throw e
        }

        // The list arrives under "returnedList" in the result intent.
        model!!.finishedImagesLive.observe(
            this,
            object : Observer<ArrayList<Uri>> {
                override fun onChanged(list: ArrayList<Uri>) {
                    val returnIntent = Intent()
                    returnIntent.putExtra("returnedList", list)
                    setResult(RESULT_OK, returnIntent)
                    savedInstanceState?.remove("crash")
                    finish()
                }
            }
        )

        model!!.end.observe(
            this,
            object : Observer<Boolean?> {
                override fun onChanged(b: Boolean?) {
                    // Both true and false cancel; only null is ignored.
                    if (b != null) {
                        val returnIntent = Intent()
                        setResult(RESULT_CANCELED, returnIntent)
                        savedInstanceState?.remove("crash")
                        finish()
                    }
                }
            }
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.run {
            super.onSaveInstanceState(this)
            // Set before putBoolean so the next onCreate takes the restore branch.
            crash = true
            putParcelable("photoPropertiesS", photoProperties)
            putParcelable("cameraSettingsS", cameraSettings)
            putBoolean("crash", crash)
        }
    }
}
