// Stand-in for PaperOnboarding (the served 1.1.3 needs the old support library): told each page
// change, including the move past the last page.
package com.ramotion.paperonboarding.listeners;

public interface PaperOnboardingOnChangeListener {
    void onPageChanged(int oldElementIndex, int newElementIndex);
}
