package com.bramelor.dialervault.stubs

import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * STAND-IN for the device camera (not part of the app): Robolectric's camera answers takePicture
 * with an empty JPEG; this one hands the JPEG callback a small solid-colour picture, so an intruder
 * capture shows. Registered in src/test/resources/robolectric.properties.
 */
@Implements(Camera::class)
class SolidJpegCamera : ShadowCamera() {
    @RealObject
    private lateinit var camera: Camera

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        shutter?.onShutter()
        raw?.onPictureTaken(null, camera)
        jpeg?.onPictureTaken(JPEG, camera)
    }

    companion object {
        val JPEG: ByteArray by lazy {
            val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = Color(0xC0, 0x39, 0x2B); fillRect(0, 0, 64, 48); dispose() }
            ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        }
    }
}
