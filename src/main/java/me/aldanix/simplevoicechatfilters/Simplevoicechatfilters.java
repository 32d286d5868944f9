package me.aldanix.simplevoicechatfilters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's shared constants. */
public final class Simplevoicechatfilters {
    public static final Logger LOGGER = LoggerFactory.getLogger("simplevoicechatfilters");

    private Simplevoicechatfilters() {
    }
}
