// Stand-in for the InMobi SDK (an ad service, not rebuilt): only what this app names.
package com.inmobi.ads;

/**
 * Empty here, whereas the real class carries a status code and message.
 */
public class InMobiAdRequestStatus {
}
