// Stand-in for the ad SDK's Ad (com.google.ads): the ad service is not rebuilt here.
package com.google.ads;

public interface Ad {
}
