/*
 * Maps each directory environment to a short code and a full value, with lookups in both
 * directions. The full value is what toString returns and what CDHelper puts into the LDAP search
 * base.
 */
package com.nordaren.ws.security;

/**
 * Enumeration for the different environments that may be used with the LDAP CD.
 *
 */
enum Environment {
    EXPERIMENTAL("exp", "EXPERIMENTAL"),
    DEVELOPMENT("dev", "DEVELOPMENT"),
    TRAINING("train", "TRAINING"),
    PRODUCTION("prod", "PRODUCTION");

    private final String shortValue;
    private final String value;

    Environment(String shortValue, String value) {
        this.shortValue = shortValue;
        this.value = value;
    }

    public String shortValue() {
        return shortValue;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the full value; an unknown value or null throws
     * IllegalArgumentException.
     */
    public static Environment fromValue(String value) {
        for (Environment environment: Environment.values()) {
            if (environment.value.equals(value)) {
                return environment;
            }
        }
        throw new IllegalArgumentException(value);
    }

    /**
     * Same as fromValue but on the short code; for example prod gives PRODUCTION, and PROD throws.
     */
    public static Environment fromShortValue(String shortValue) {
        for (Environment environment: Environment.values()) {
            if (environment.shortValue.equals(shortValue)) {
                return environment;
            }
        }
        throw new IllegalArgumentException(shortValue);
    }

    @Override
    public String toString() {
        return value;
    }

}
