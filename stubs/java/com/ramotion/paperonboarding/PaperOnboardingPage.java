// Stand-in for PaperOnboarding (the served 1.1.3 needs the old support library): one onboarding page,
// in the seven-value form the app builds (texts, background, image, bottom-bar icon, fonts).
package com.ramotion.paperonboarding;

import java.io.Serializable;

public class PaperOnboardingPage implements Serializable {
    final String titleText;
    final String descriptionText;
    final int backgroundRes;
    final int contentIconRes;
    final int bottomBarIconRes;
    final int titleFontRes;
    final int descriptionFontRes;

    public PaperOnboardingPage(String titleText, String descriptionText, int backgroundRes, int contentIconRes,
                               int bottomBarIconRes, int titleFontRes, int descriptionFontRes) {
        this.titleText = titleText;
        this.descriptionText = descriptionText;
        this.backgroundRes = backgroundRes;
        this.contentIconRes = contentIconRes;
        this.bottomBarIconRes = bottomBarIconRes;
        this.titleFontRes = titleFontRes;
        this.descriptionFontRes = descriptionFontRes;
    }
}
