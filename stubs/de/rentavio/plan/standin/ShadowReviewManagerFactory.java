package de.rentavio.plan.standin;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for Play in-app review, which needs the Play Store: play core's own fake serves. */
@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {
    @Implementation
    protected static ReviewManager create(final Context context) {
        // The fake finishes each review flow at once and shows no dialog.
        return new FakeReviewManager(context);
    }
}
