// Stand-in for the geolocator plugin's wrapper of a pending method result (not served here).
package results

class GeofenceResultWrapper(val target: Any)
