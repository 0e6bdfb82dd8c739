/*
 * Handles push messaging events. A new token is sent to the server through the injected
 * repository, and the service then subscribes to the alert topic. Each incoming message that
 * carries a notification is rebroadcast locally with its title and body. Hilt injects
 * registerDeviceRepository when the service is created.
 */
package com.velnevel.fishhunter.core.service

import android.content.Intent
import com.velnevel.fishhunter.core.compose.localBroadcast
import com.velnevel.fishhunter.core.repository.RegisterDeviceRepository
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.ktx.messaging
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import timber.log.Timber

@AndroidEntryPoint(FirebaseMessagingService::class)
class SonarFirebaseMessagingService : Hilt_SonarFirebaseMessagingService() {

  @Inject
  lateinit var registerDeviceRepository: RegisterDeviceRepository

  override fun onNewToken(token: String) {
    super.onNewToken(token)
    Timber.d("FH: New token received")
    // A blank token is neither registered nor used for the topic subscription.
    if (token.isBlank())
      return

    sendRegistrationToServer(token)
    subscribeTopics()
  }

  override fun onMessageReceived(message: RemoteMessage) {
    Timber.d("From: ${message.from}")

    // Data-only messages have no notification payload and produce no broadcast.
    message.notification?.let {
      Intent(LOCAL_BROADCAST_FILTER).apply {
        putExtra(PARAM_TITLE, it.title)
        putExtra(PARAM_BODY, it.body)}.localBroadcast(context = this)
    }
  }

  /**
   * Success is only logged and failure discarded by the two consumer objects.
   */
  private fun sendRegistrationToServer(token: String) {
    registerDeviceRepository
      .registerDevice(token)
      .subscribe(SendRegistrationResultConsumer, SendRegistrationErrorConsumer)
  }

  private fun subscribeTopics() {
    Firebase.messaging.subscribeToTopic(TOPIC)
      .addOnCompleteListener {
        // A failed subscription is only logged and is not retried.
        if (!it.isSuccessful) {
          Timber.e("FCM topic Subscribe failed")
        }
      }
  }

  companion object {
    private const val LOCAL_BROADCAST_FILTER = "sonar_broadcast_filter"
    private const val PARAM_TITLE = "title"
    private const val PARAM_BODY = "body"

    private const val TOPIC = "alert"
  }
}
