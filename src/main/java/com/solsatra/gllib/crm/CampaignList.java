/*
 * Wraps a raw Vector of campaigns that only this package can reach.
 */
package com.solsatra.gllib.crm;

import java.util.Vector;

public final class CampaignList {
    Vector campaigns = new Vector<>();
}
