package com.velnevel.fishhunter

import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.server.StandInServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/**
 * Base of the app's tests: the server stand-in on the port that surefire's fishhunter.server names (started once
 * per JVM), the device's start-up providers before each test, and Koin stopped after it (Robolectric makes a new
 * Application, and so a new startKoin, per test).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @Before
    fun startDevice() = newProcess()

    @After
    fun stopApp() = stopKoin()

    companion object {
        val server: StandInServer by lazy {
            StandInServer(System.getProperty("fishhunter.server", "http://127.0.0.1:18080").substringAfterLast(':').toInt())
                .apply { try { start() } catch (alreadyUp: java.net.BindException) { /* another sandbox started it */ } }
        }

        /** A new process of the app: its state read again from this test's database, a new session, the device's providers run. */
        fun newProcess() {
            server
            AppInstanceData.myFhDbHelper = null
            FishHunterSonarApplication.shouldShowWelcomeModalPerSession = true
            KeptWorkJobScheduler.work.clear() // work left by an earlier test's app
            PlayServicesOnDevice.startProviders()
        }
    }
}
