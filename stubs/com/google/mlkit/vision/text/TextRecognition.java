/* STAND-IN for ML Kit's text recognition (on-device only): see TextRecognizer. */
package com.google.mlkit.vision.text;

public class TextRecognition {
    public static TextRecognizer getClient() {
        return new TextRecognizer();
    }
}
