// Stand-in for Fast Android Networking's Priority: the request priority the callers pass (OkHttp
// runs each blocking request at once, so it changes nothing here).
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
