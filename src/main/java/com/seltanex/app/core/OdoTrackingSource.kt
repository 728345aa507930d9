package com.seltanex.app.core

/** Fuentes para estimar la distancia recorrida del odómetro automático. */
enum class OdoTrackingSource { HYBRID, OBD_ONLY, GPS_ONLY, OFF }
