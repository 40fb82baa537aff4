// Stand-in for AdMob's mediation adapter (com.google.ads.mediation.admob.AdMobAdapter): only its class is named.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
