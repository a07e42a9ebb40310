/*
 * Empty marker type; SdkFactory holds its GamePayHandler through this type.
 */
package dortetro.metrifiedanything.metrifiedanything.perceiveflatknee

interface SdkBridge
