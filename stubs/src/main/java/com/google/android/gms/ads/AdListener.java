// Stand-in for the ad service's listener: a() is called when an ad loaded, b() when a load
// failed (the stand-in AdView only ever fails).
package com.google.android.gms.ads;

public class AdListener {

	public void a() {}

	public void b() {}
}
