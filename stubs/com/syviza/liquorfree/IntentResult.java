// Stand-in for the barcode scanner app's scan result, as the screens read it.
package com.syviza.liquorfree;

public final class IntentResult {
    /**
     * No barcode format is kept, unlike zxing's result.
     */
    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
