package cz.jalmevel.et_kutils.cameraPicker

import androidx.camera.core.ImageCapture

import cz.jalmevel.et_kutils.R

/** The flash setting: CameraX's [flashMode] and the flash button's background [iconRes]. */
enum class FlashMode(val flashMode: Int, val iconRes: Int) {
    ON(ImageCapture.FLASH_MODE_ON, R.drawable.kutils_flash_on),
    OFF(ImageCapture.FLASH_MODE_OFF, R.drawable.kutils_flash_off),
    AUTO(ImageCapture.FLASH_MODE_AUTO, R.drawable.kutils_flash_auto)
}
