/*
 * Builds the refresh-token grant for the organization's token endpoint; the shared base class
 * posts it and parses the new session. Set the refresh token and the URL on the Builder, then call
 * build().
 */
package com.valrorio.appviewer.requests;

/**
 * Renews a session with its refresh token: an OAuth refresh grant.
 */
public class OrganizationLoginRefreshRequest extends OrganizationTokenRequest {

    private final String refreshToken;

    private OrganizationLoginRefreshRequest(Builder builder) {
        super(builder);
        refreshToken = builder.refreshToken;
    }

    @Override
    String getGrant() {
        // A null token is sent as an empty value, because encode maps null to the empty string.
        return "grant_type=refresh_token&refresh_token=" + encode(refreshToken);
    }

    public static class Builder extends OrganizationTokenRequest.Builder<OrganizationLoginRefreshRequest, Builder> {
        private String refreshToken;

        public Builder setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        @Override
        public OrganizationLoginRefreshRequest build() {
            return new OrganizationLoginRefreshRequest(this);
        }
    }
}
