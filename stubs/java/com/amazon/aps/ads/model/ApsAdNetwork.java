/*
 * Stand-in for Amazon Publisher Services (not served): called members only. Every bid request
 * ends as no fill through onFailure.
 */
package com.amazon.aps.ads.model;

public enum ApsAdNetwork { MAX }
