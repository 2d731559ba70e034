// Stand-in for the Teads ad SDK (tv.teads.sdk, served by no registry): an ad network. No ad ever fills.
// Called members only.
package tv.teads.sdk.utils.userConsent;

/** The IAB TCF version a consent string is written in. */
public enum TCFVersion { V1, V2 }
