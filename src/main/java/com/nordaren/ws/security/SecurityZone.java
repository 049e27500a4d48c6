package com.nordaren.ws.security;

/**
 * Enumeration for the different security zones that may be used with the LDAP CD.
 *
 */
enum SecurityZone {

    INTRANET("INTRANET"),
    WES_MEMBER("WES_MEMBER"),
    WES_E_BIZ("WES_E_BIZ");

    private final String value;

    /**
     * The value equals the constant name and goes into the zone= part of the LDAP search base.
     */
    SecurityZone(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match. An unknown value or null throws IllegalArgumentException.
     */
    public static SecurityZone fromValue(String value) {
        for (SecurityZone securityZone: SecurityZone.values()) {
            if (securityZone.value.equals(value)) {
                return securityZone;
            }
        }
        throw new IllegalArgumentException(value);
    }

    @Override
    public String toString() {
        return value;
    }

}
