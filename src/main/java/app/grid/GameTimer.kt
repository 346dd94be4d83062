/*
 * Counts running time in fixed steps on the main thread's Handler. start stores the listener and
 * calls resume, which posts tick after one interval; each tick adds the interval, tells the
 * listener and posts itself again. stop removes the pending tick but keeps elapsedMillis, so a
 * later resume continues the count. With a 1000 ms interval, two ticks, stop, resume and one more
 * tick report 3000.
 */
package app.grid

import android.os.Handler
import android.os.Looper

/**
 * Ticks on the main thread every [intervalMillis] while running. [resume] while running does
 * nothing, so ticks never come twice at once.
 */
class GameTimer(private val intervalMillis: Long) {

    interface TickListener {
        /** @param millis the running time so far */
        fun onTick(millis: Long)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: TickListener? = null
    private var running = false
    private var elapsedMillis = 0L

    private val tick = object : Runnable {
        override fun run() {
            elapsedMillis += intervalMillis
            listener?.onTick(elapsedMillis)
            handler.postDelayed(this, intervalMillis)
        }
    }

    fun start(listener: TickListener) {
        this.listener = listener
        resume()
    }

    fun resume() {
        if (running) return
        running = true
        handler.postDelayed(tick, intervalMillis)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    /**
     * format splits whole seconds, so 65 becomes 1 and 5, shown as 1:05.
     */
    companion object {
        /** Minutes and seconds, m:ss. */
        fun format(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)
    }
}
