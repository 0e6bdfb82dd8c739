/*
 * Named socket and sonar states, each tied to a numeric code.
 */
package com.velnevel.fishhunter.core.service

enum class SocketState(val code: Int) {
  UNKNOWN(code = 0),
  OPEN(code = 1),
  CLOSED(code = 2),
  FAILED(code = 3),

  READ(code = 14),
  WRITE(code = 15),
  FUNCTION_FAILED(code = 97),
  STUCK(code = 98),
  SILENT(code = 99),
  START_INIT_AUTORANGING(code = 5100),
  SONAR_REBOOT_TIMESTAMP(code = 5101),
  ;

  companion object {
    /**
     * Searches all values in turn, so an unlisted code such as 4 gives UNKNOWN instead of
     * throwing.
     */
    fun enumOf(code: Int) = values().firstOrNull { it.code == code } ?: UNKNOWN
  }
}
