// Stand-in for Google Play services' object wrapper: a value handed between the app and the Maps services.
package com.google.android.gms.dynamic;

public interface IObjectWrapper {
}
