// Stand-in for Firebase firebase-iid InstanceIdResult (not served by any reachable registry).
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
