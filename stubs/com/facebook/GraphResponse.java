// Stand-in for the Facebook SDK's com.facebook.GraphResponse: what a GraphRequest answered. The app only passes it
// along, so it carries nothing.
package com.facebook;

public final class GraphResponse {
    GraphResponse() {
    }
}
