package com.beltatro.plantsync

import org.json.JSONObject

// commit writes synchronously and reports whether the write succeeded
internal fun PlantViewModel.savePendingCare(body: JSONObject): Boolean =
    api.prefs.edit().putString("pendingCare", body.toString()).commit()
