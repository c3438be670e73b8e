/*
 * Holds fixed settings that BaseRequest reads through package-private fields, made with a fluent
 * Builder whose setters return the builder itself.
 */
package request;

/**
 * How a request is sent: its address and content type, and whether its body is gzip-compressed,
 * the app id is added to the address, it is signed, and it is encrypted.
 */
public final class RequestConfig {
    /**
     * Package-private, so only classes in the request package, such as BaseRequest, read these.
     */
    final String contentType;
    final String url;
    final boolean compress;
    final boolean commonParams;
    final boolean sign;
    final boolean encrypt;

    /**
     * Copies the builder's values, so changing the builder afterwards does not alter a config
     * already built.
     */
    private RequestConfig(Builder builder) {
        contentType = builder.contentType;
        url = builder.url;
        compress = builder.compress;
        commonParams = builder.commonParams;
        sign = builder.sign;
        encrypt = builder.encrypt;
    }

    /**
     * Every flag defaults to false and both strings to null; a null contentType sends no
     * Content-Type header, and without a url execute fails and reports onError.
     */
    public static final class Builder {
        private String contentType;
        private String url;
        private boolean compress;
        private boolean commonParams;
        private boolean sign;
        private boolean encrypt;

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder compress(boolean compress) {
            this.compress = compress;
            return this;
        }

        public Builder commonParams(boolean commonParams) {
            this.commonParams = commonParams;
            return this;
        }

        public Builder sign(boolean sign) {
            this.sign = sign;
            return this;
        }

        public Builder encrypt(boolean encrypt) {
            this.encrypt = encrypt;
            return this;
        }

        /**
         * Each call makes a new config, so one builder can produce several.
         */
        public RequestConfig build() {
            return new RequestConfig(this);
        }
    }
}
