// Stand-in: an obfuscated (R8) name of Google's measurement library, which is not served here.
// Empty, as no member of it is used.
package com.google.android.gms.internal.measurement;

public class b2 {
}
