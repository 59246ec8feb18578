package com.opera.max.vpn;

import java.util.List;
import java.util.Objects;

/**
 * The user's chosen DNS service: the domains it resolves through, and those left out.
 */
public class UserDns {
    public final List domains;
    public final List excludedDomains;

    public UserDns(List domains, List excludedDomains) {
        this.domains = domains;
        this.excludedDomains = excludedDomains;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserDns && Objects.equals(domains, ((UserDns) o).domains)
                && Objects.equals(excludedDomains, ((UserDns) o).excludedDomains);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domains, excludedDomains);
    }
}
