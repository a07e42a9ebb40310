/*
 * Empty marker type; SdkFactory stores its PayBridge as sdkHook.
 */
package dortetro.metrifiedanything.metrifiedanything.perceiveflatknee

interface SdkHook
