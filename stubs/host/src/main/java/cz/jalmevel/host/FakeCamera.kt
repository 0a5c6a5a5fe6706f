package cz.jalmevel.host

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * Stand-in for the device's camera, a device that is not rebuilt here: one back camera registered
 * with Robolectric's camera shadows, with the characteristics that CameraX reads when it starts.
 * It takes no pictures.
 */
object FakeCamera {

    fun install() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val size = Size(1920, 1080)
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, size.width, size.height))
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            // each size in the HAL's formats: JPEG (BLOB), private (IMPLEMENTATION_DEFINED), YUV_420_888
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                listOf(size, Size(1280, 720), Size(640, 480), Size(320, 240)).forEach { output ->
                    listOf(0x21, 0x22, 0x23).forEach { addOutputSize(it, output) }
                }
            }.build())
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }
}
