/*
 * Carries a header and a text as two public final fields, set once in the constructor.
 */
package com.dorbefen.locationmanager.event;

/**
 * Posted when the settings could not be loaded: the boxed header and the text below it.
 */
public class SettingsFailureEvent {
    public final String header;
    public final String text;

    public SettingsFailureEvent(String header, String text) {
        this.header = header;
        this.text = text;
    }
}
