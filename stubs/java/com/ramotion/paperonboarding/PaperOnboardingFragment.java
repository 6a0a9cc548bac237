// Stand-in for PaperOnboarding (the served 1.1.3 needs the old support library): a fragment that
// shows its pages one at a time, moves on a horizontal swipe or next(), and reports every change to
// the listener; moving on from the last page reports (last, last + 1) and stays there.
package com.ramotion.paperonboarding;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.ramotion.paperonboarding.listeners.PaperOnboardingOnChangeListener;

import java.util.ArrayList;

public class PaperOnboardingFragment extends Fragment {
    private static final String ARG_PAGES = "pages";

    private ArrayList<PaperOnboardingPage> pages;
    private PaperOnboardingOnChangeListener onChangeListener;
    private int index;
    private LinearLayout root;
    private ImageView content;
    private TextView title;
    private TextView description;
    private LinearLayout bottomBar;

    public static PaperOnboardingFragment newInstance(ArrayList<PaperOnboardingPage> pages) {
        PaperOnboardingFragment fragment = new PaperOnboardingFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGES, pages);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pages = (ArrayList<PaperOnboardingPage>) requireArguments().getSerializable(ARG_PAGES);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        content = new ImageView(inflater.getContext());
        title = new TextView(inflater.getContext());
        title.setGravity(Gravity.CENTER);
        description = new TextView(inflater.getContext());
        description.setGravity(Gravity.CENTER);
        bottomBar = new LinearLayout(inflater.getContext());
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f);
        root.addView(content, fill);
        root.addView(title);
        root.addView(description);
        root.addView(bottomBar);
        for (PaperOnboardingPage page : pages) {
            ImageView icon = new ImageView(inflater.getContext());
            icon.setImageResource(page.bottomBarIconRes);
            bottomBar.addView(icon);
        }
        GestureDetector swipes = new GestureDetector(inflater.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                if (velocityX < 0) {
                    next();
                } else {
                    previous();
                }
                return true;
            }
        });
        root.setOnTouchListener((v, event) -> swipes.onTouchEvent(event));
        showPage();
        return root;
    }

    public void setOnChangeListener(PaperOnboardingOnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    public void next() {
        if (index < pages.size() - 1) {
            moveTo(index + 1);
        } else if (onChangeListener != null) {
            onChangeListener.onPageChanged(index, index + 1);
        }
    }

    private void previous() {
        if (index > 0) {
            moveTo(index - 1);
        }
    }

    private void moveTo(int newIndex) {
        int oldIndex = index;
        index = newIndex;
        // Pages switch at once here, while PaperOnboarding animates the change of background,
        // image and texts.
        showPage();
        if (onChangeListener != null) {
            onChangeListener.onPageChanged(oldIndex, newIndex);
        }
    }

    private void showPage() {
        if (root == null) {
            return;
        }
        PaperOnboardingPage page = pages.get(index);
        root.setBackgroundResource(page.backgroundRes);
        content.setImageResource(page.contentIconRes);
        title.setText(page.titleText);
        description.setText(page.descriptionText);
        setFont(title, page.titleFontRes);
        setFont(description, page.descriptionFontRes);
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            bottomBar.getChildAt(i).setAlpha(i == index ? 1f : 0.5f);
        }
    }

    private void setFont(TextView view, int fontRes) {
        try {
            view.setTypeface(ResourcesCompat.getFont(view.getContext(), fontRes));
        } catch (RuntimeException e) {
            // Fonts are looked up through the platform's font loader, which a JVM host may lack; the
            // page then shows in the default typeface.
        }
    }
}
