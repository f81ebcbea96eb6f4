// Stand-in for the AdColony SDK's app options; nothing here reads them.
package com.adcolony.sdk;

public class AdColonyAppOptions {
    public void setOriginStore(String originStore) {
    }
}
