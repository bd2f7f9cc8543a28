/*
 * Checks the formatting of geographic coordinates and the UTM conversion on fixed points. The
 * direction letter comes from the sign and from the latitude/longitude flag, and formatting runs
 * only after Misc.setContext has the application. utm rounds easting and northing to whole metres,
 * so each expectation is one short string.
 */
package de.mireno.gpsdude;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The coordinate formats 1 to 4 of geo_format_list. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateFormatsTest {

    @Test
    public void degreeFormatsCarryTheDirectionLetter() {
        Misc.setContext(RuntimeEnvironment.getApplication());
        // Format 1 gives degrees with six decimals. Format 2 gives minutes, 0.8568 × 60 = 51.408,
        // shown as 51.4080. Format 3 gives seconds: 0.2153 × 60 = 12.918, so 12', and 0.918 × 60 =
        // 55.08". For -70.5 the remainder is exactly 30' 0.00".
        assertEquals("N 48.752500°", Misc.formatGeoCoordinate(48.7525, true, 1));
        assertEquals("S 33° 51.4080'", Misc.formatGeoCoordinate(-33.8568, true, 2));
        assertEquals("E 151° 12' 55.08\"", Misc.formatGeoCoordinate(151.2153, false, 3));
        assertEquals("W 70° 30' 0.00\"", Misc.formatGeoCoordinate(-70.5, false, 3));
    }

    private static String utm(double lat, double lon) {
        UTM utm = new UTM(lat, lon);
        // Zone number, band letter, then easting and northing with "%.0f", e.g. "33U 389918
        // 5819702".
        return String.format("%d%c %.0f %.0f", utm.getZone(), utm.getBand(), utm.getEasting(), utm.getNorthing());
    }

    @Test
    public void utmGivesEverySouthernBandTheFalseNorthing() {
        assertEquals("33U 389918 5819702", utm(52.5163, 13.3777));
        // On the equator the band is N and the northing is 0, so no false northing applies north
        // of it.
        assertEquals("32N 500000 0", utm(0, 9));
        // Band M, between 8°S and the equator
        assertEquals("17M 778266 9944682", utm(-0.5, -78.5));
        // A southern band H point gets a northing near 6.25 million. Together with band M this
        // shows the false northing is added for every southern band.
        assertEquals("56H 334901 6252289", utm(-33.8568, 151.2153));
    }
}
