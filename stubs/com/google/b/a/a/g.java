// Stand-in for the Cardboard SDK's trigger listener interface (obfuscated name g): called when the
// magnet trigger is pulled. Device library, not rebuilt; see f for the sensor that calls it.
package com.google.b.a.a;

public interface g {
    void a();
}
