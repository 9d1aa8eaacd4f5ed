// Stand-in for Google Play services' location settings result (not served here).
package settings

class LocationResult(val info: Info) {
    class Info(val status: Status?)

    class Status(val gpsEnabled: Boolean, val networkEnabled: Boolean)
}
