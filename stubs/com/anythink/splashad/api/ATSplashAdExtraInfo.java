package com.anythink.splashad.api;

/**
 * Stand-in for the TopOn SDK's ATSplashAdExtraInfo: not the real SDK; carries nothing.
 */
public class ATSplashAdExtraInfo {
}
