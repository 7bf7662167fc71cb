package com.beltatro.plantsync.data

import java.io.IOException

/**
 * API failure carrying a status code.
 */
class ApiException(val status: Int, message: String) : IOException(message)
