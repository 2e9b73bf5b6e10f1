// Stand-in for the ad network SDK's privacy controller (the ad network is not rebuilt): the app overrides
// its answers on what the SDK may collect; the stand-in collects nothing and asks none of them.
package com.tapsdk.tapad.group;

public class DirichletAdCustomController {
}
