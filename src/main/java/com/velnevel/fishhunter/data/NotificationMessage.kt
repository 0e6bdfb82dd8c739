package com.velnevel.fishhunter.data

/**
 * A push notification shown as an alert: its title and body text.
 */
data class NotificationMessage(
    val title: String,
    val body: String
)
