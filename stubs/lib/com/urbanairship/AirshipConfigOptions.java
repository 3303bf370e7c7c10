package com.urbanairship;

/**
 * STAND-IN for Urban Airship's push configuration (push is a service that is not rebuilt; the
 * app's own flag keeps it off): its builder takes the values the app sets, and nothing reads them.
 */
public class AirshipConfigOptions {

    public static class Builder {

        public Builder setGcmSender(String gcmSender) {
            return this;
        }

        public Builder setProductionAppKey(String productionAppKey) {
            return this;
        }

        public Builder setProductionAppSecret(String productionAppSecret) {
            return this;
        }

        public Builder setInProduction(boolean inProduction) {
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions();
        }
    }
}
