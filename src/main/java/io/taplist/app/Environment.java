package io.taplist.app;

/**
 * The server the app displays, chosen from the settings menu of a debuggable build.
 */
public enum Environment {
    Production("https://brewboard.example/display/"),
    Canary("https://canary.brewboard.example/display/"),
    Staging("https://staging.brewboard.example/display/"),
    Local("http://localhost:8000/display/");

    final String displayUrl;

    Environment(String displayUrl) {
        this.displayUrl = displayUrl;
    }
}
