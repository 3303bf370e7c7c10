/*
 * Builds the password grant for the organization's token endpoint. The Builder collects username,
 * password and URL, build() makes the request, and the base class sends the form and parses the
 * session.
 */
package com.valrorio.appviewer.requests;

/**
 * Logs a user in to the organization with a password: an OAuth password grant.
 */
public class OrganizationLoginRequest extends OrganizationTokenRequest {

    private final String username;
    private final String password;

    private OrganizationLoginRequest(Builder builder) {
        super(builder);
        username = builder.username;
        password = builder.password;
    }

    @Override
    String getGrant() {
        // Each value is percent-encoded, so an & or = in a password can't break the form; e.g.
        // "p&w" becomes "p%26w".
        return "grant_type=password&username=" + encode(username) + "&password=" + encode(password);
    }

    public static class Builder extends OrganizationTokenRequest.Builder<OrganizationLoginRequest, Builder> {
        private String username;
        private String password;

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        @Override
        public OrganizationLoginRequest build() {
            return new OrganizationLoginRequest(this);
        }
    }
}
