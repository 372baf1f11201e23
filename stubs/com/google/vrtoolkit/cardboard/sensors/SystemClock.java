// Stand-in for the Cardboard SDK's system clock. The head tracker stand-in takes
// its times from the sensor events, so no member is called.
package com.google.vrtoolkit.cardboard.sensors;

public class SystemClock {
}
