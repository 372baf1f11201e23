// Stand-in for the Cardboard SDK's system clock (obfuscated name l). The head tracker stand-in takes
// its times from the sensor events, so no member is called.
package com.google.b.a.a;

public class l {
}
