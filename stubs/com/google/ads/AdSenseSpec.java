// Stand-in for the Google AdSense for Mobile Apps ad request settings: an ad service, kept plain.
// It takes the settings that the screens give and asks for no ads.
package com.google.ads;

public class AdSenseSpec {
    public enum AdType { TEXT_IMAGE }

    public enum ExpandDirection { BOTTOM }

    /**
     * Every setting is dropped, while the real spec keeps it for the ad request.
     */
    public AdSenseSpec(String clientId) {
    }

    public AdSenseSpec setCompanyName(String companyName) {
        return this;
    }

    public AdSenseSpec setAppName(String appName) {
        return this;
    }

    public AdSenseSpec setChannel(String channel) {
        return this;
    }

    public AdSenseSpec setKeywords(String keywords) {
        return this;
    }

    public AdSenseSpec setAdType(AdType adType) {
        return this;
    }

    public AdSenseSpec setExpandDirection(ExpandDirection direction) {
        return this;
    }

    public AdSenseSpec setAdTestEnabled(boolean enabled) {
        return this;
    }
}
