// Stand-in: androidx.annotation.RecentlyNonNull is in none of the served AndroidX or GMS jars.
package androidx.annotation;

public @interface RecentlyNonNull {}
