/*
 * Empty FileProvider subclass; all its file-sharing behaviour is inherited from the androidx
 * FileProvider.
 */
package com.beltatro.plantsync

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
