package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs a few jobs as a caller would, with Robolectric as the Android host, and prints what they return. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        val manager = UseCaseSurfaceManager()
        val awaited = async { FocusTimeoutTask(manager, 2)() }
        println("focus timeout: " + FocusTimeoutTask(manager, 1)() + ", awaited: " + awaited.await())
        val camera = CameraController(Dispatchers.Default, StoppedState(4))
        println("open result error code: " + (ShutdownTask(camera, 4)() as CameraOpenResult).errorCode)
        val merged = ShutdownTask(listOf(RequestHolder("preview"), RequestHolder("capture")), 15)()
        println("merged requests: $merged")
    }
}
