// Stand-in for the Facebook SDK's com.facebook.share.model.GameRequestContent: the message of a
// friends request shown with share.widget.GameRequestDialog.
package com.facebook.share.model;

/**
 * Keeps only the message, while the SDK's class also holds recipients, title, data and more.
 */
public final class GameRequestContent {
    private final String message;

    GameRequestContent(Builder builder) {
        this.message = builder.message;
    }

    public static class Builder {
        private String message;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
