package com.urbanairship;

/**
 * STAND-IN for Urban Airship's push configuration (push is a service that is not rebuilt; the
 * app's own flag keeps it off): it holds the values it is given.
 */
public class AirshipConfigOptions {

    public final String gcmSender;
    public final String productionAppKey;
    public final String productionAppSecret;
    public final boolean inProduction;

    private AirshipConfigOptions(Builder builder) {
        gcmSender = builder.gcmSender;
        productionAppKey = builder.productionAppKey;
        productionAppSecret = builder.productionAppSecret;
        inProduction = builder.inProduction;
    }

    public static class Builder {
        private String gcmSender;
        private String productionAppKey;
        private String productionAppSecret;
        private boolean inProduction;

        public Builder setGcmSender(String gcmSender) {
            this.gcmSender = gcmSender;
            return this;
        }

        public Builder setProductionAppKey(String productionAppKey) {
            this.productionAppKey = productionAppKey;
            return this;
        }

        public Builder setProductionAppSecret(String productionAppSecret) {
            this.productionAppSecret = productionAppSecret;
            return this;
        }

        public Builder setInProduction(boolean inProduction) {
            this.inProduction = inProduction;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
