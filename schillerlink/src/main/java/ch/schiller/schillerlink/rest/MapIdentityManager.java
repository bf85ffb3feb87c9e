/*
 * Undertow calls these methods to check credentials. Only an id with a password credential can
 * succeed, and success yields a fresh Account whose principal name is the id.
 */
package ch.schiller.schillerlink.rest;

import io.undertow.security.idm.Account;
import io.undertow.security.idm.Credential;
import io.undertow.security.idm.IdentityManager;
import io.undertow.security.idm.PasswordCredential;

import java.security.Principal;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * Verifies user name and password against a fixed map of user name to password. Accounts have no
 * roles.
 */
final class MapIdentityManager implements IdentityManager {
    private final Map<String, char[]> users;

    MapIdentityManager(Map<String, char[]> users) {
        this.users = users;
    }

    /**
     * Returns an already verified account as it is, without looking it up in the map again.
     */
    @Override
    public Account verify(Account account) {
        return account;
    }

    @Override
    public Account verify(String id, Credential credential) {
        // Returns null for an unknown id, for a credential other than a password, or for a
        // password that differs in any char; Arrays.equals also fails on a different length.
        char[] password = users.get(id);
        if (password == null || !(credential instanceof PasswordCredential passwordCredential)
                || !Arrays.equals(password, passwordCredential.getPassword())) {
            return null;
        }
        Principal principal = () -> id;
        return new Account() {
            @Override
            public Principal getPrincipal() {
                return principal;
            }

            @Override
            public Set<String> getRoles() {
                return Set.of();
            }
        };
    }

    /**
     * Verification from a credential alone, without an id, always fails.
     */
    @Override
    public Account verify(Credential credential) {
        return null;
    }
}
