/*
 * Builds a Config on the given provider's base URL with the demo user and password.
 */
package com.brivetor.tv;

import stubs.IptvProvider;

/** The stand-in provider's demo account. */
final class GuideTestConfig {
    private GuideTestConfig() {}

    static Config xtream(IptvProvider p) {
        Config c = new Config();
        c.server = p.base();
        c.user = "demo";
        c.pass = "demo";
        return c;
    }
}
