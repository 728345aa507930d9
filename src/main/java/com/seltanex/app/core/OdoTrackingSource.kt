package com.seltanex.app.core

/*───────────────────────────  ODÓMETRO AUTOMÁTICO  ───────────────────────────
   Fuentes para estimar la distancia recorrida.
*/
enum class OdoTrackingSource { HYBRID, OBD_ONLY, GPS_ONLY, OFF }
