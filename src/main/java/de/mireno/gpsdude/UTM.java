/*
 * Converts latitude and longitude in degrees into UTM grid values: zone number, latitude band
 * letter, and easting and northing in metres, rounded to centimetres. setLatLon computes all four
 * values; the constructor calls it, and a later call overwrites them.
 */
package de.mireno.gpsdude;

public class UTM {

	/**
	 * Metres east, including the 500,000 m false easting.
	 */
	private double easting;
	private double northing;
	private int zone;
	private char band;
	
	public double getEasting() { return easting; }
	public double getNorthing() { return northing; }
	public int getZone() { return zone; }
	public char getBand() { return band; }
	@Override
	public String toString() { return String.format("%s %c %s %s", zone, band, easting, northing); }
	@Override
	public boolean equals(Object obj) {
		boolean eq = false;
		if (obj instanceof UTM) {
			UTM tmp = (UTM)obj;
			// All four fields must match exactly; the same input always gives equal objects.
			eq = zone == tmp.zone && band == tmp.band && easting == tmp.easting && northing == tmp.northing;
		}
		return eq;
	}
	@Override
	public int hashCode() {
	    // Uses only easting and northing, so equal objects still hash alike.
	    long bits = Double.doubleToRawLongBits(easting) ^ Double.doubleToRawLongBits(northing);
	    return (int) (bits ^ (bits >>> 32));
	}
	
	// lat/lon in Grad
	public UTM(double lat, double lon) {
		setLatLon(lat, lon);
	}
	
	public void setLatLon(double cLat, double cLon) {
		// Six-degree zones with no regional exceptions. lon 13.4 gives floor(33.23) = 33, and lon
		// 180 stays in the last zone, 60.
		zone = Math.min((int) Math.floor(cLon/6 + 31), 60);
	
		// Eight-degree bands from C upward; lat 52.5 falls in [48, 56) and gives U, and every
		// latitude from 72 up is X.
		if (cLat < -72) band = 'C';
		else if (cLat < -64) band = 'D';
		else if (cLat < -56) band = 'E';
		else if (cLat < -48) band = 'F';
		else if (cLat < -40) band = 'G';
		else if (cLat < -32) band = 'H';
		else if (cLat < -24) band = 'J';
		else if (cLat < -16) band = 'K';
		else if (cLat < -8) band = 'L';
		else if (cLat < 0) band = 'M';
		else if (cLat < 8) band = 'N';
		else if (cLat < 16) band = 'P';
		else if (cLat < 24) band = 'Q';
		else if (cLat < 32) band = 'R';
		else if (cLat < 40) band = 'S';
		else if (cLat < 48) band = 'T';
		else if (cLat < 56) band = 'U';
		else if (cLat < 64) band = 'V';
		else if (cLat < 72) band = 'W';
		else band = 'X';
	
		// Breite und Längendifferenz zum Mittelmeridian der Zone im Bogenmaß
		double lat = Math.PI*cLat/180;
		// Aa is the offset from the zone's central meridian at zone*6-183 degrees; zone 33 has 15,
		// so lon 13.4 gives -1.6 degrees, in radians.
		double Aa = Math.PI*cLon/180 - (zone*6-183)*Math.PI/180;
		double cos2 = Math.pow(Math.cos(lat),2);
		// sin2 is sin(2·lat), not a squared sine.
		double sin2 = Math.sin(2*cLat*Math.PI/180);
		// xi is atanh(cos lat · sin Aa), the easting before the ellipsoid correction.
		double xi = 0.5 * Math.log((1 + Math.cos(lat)*Math.sin(Aa)) / (1 - Math.cos(lat)*Math.sin(Aa)));
		double J2 = lat + sin2/2;
		double J4 = 3*J2 + sin2*cos2;
	
		// 0.9996 is the scale on the central meridian; 500000 keeps eastings in a zone positive.
		easting = xi * 0.9996 * 6399593.62 / Math.pow(1 + Math.pow(0.0820944379,2) * cos2, 0.5)
				* (1 + Math.pow(0.0820944379,2)/2 * Math.pow(xi,2) * cos2/3) + 500000;
		easting = Math.round(easting * 100.0)*0.01;
	
		// The long second term is the meridian arc from the equator, a series in J2 and J4.
		northing = (Math.atan(Math.tan(lat) / Math.cos(Aa)) - lat) * 0.9996 * 6399593.625
				/ Math.sqrt(1 + 0.006739496742 * cos2) * (1 + 0.003369748371 * Math.pow(xi,2) * cos2)
				+ 6397033.7875500005 * (lat - 0.005054622556 * J2 + 4.258201531e-05 * J4 / 4
						- 1.674057895e-07 * (5 * J4 / 4 + sin2 * cos2 * cos2) / 3);
	
		// Bands C to M are southern. They get the 10,000,000 m false northing.
		if (band <= 'M') {
			northing = northing + 10000000;
		}
		// Rounded only after the false northing is added.
		northing = Math.round(northing * 100.0)*0.01;
	}
}
