package com.bramelor.dialervault.data.security

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Calls onPanic when the phone is shaken firmly while listening; does nothing on a device
 * without an accelerometer.
 */
class PanicGestureManager(
    activity: Activity,
    private val onPanic: () -> Unit
) : SensorEventListener {

    private val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private var lastPanicTime = 0L

    fun startListening() {
        accelerometer?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    fun stopListening() {
        sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]
        val gForce = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        val now = System.currentTimeMillis()
        // A firm shake above 2.7 g; repeated readings of one shake fire once (1 s debounce).
        if (gForce > SHAKE_THRESHOLD_G && now - lastPanicTime > DEBOUNCE_MS) {
            lastPanicTime = now
            onPanic()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private companion object {
        const val SHAKE_THRESHOLD_G = 2.7f
        const val DEBOUNCE_MS = 1000L
    }
}
