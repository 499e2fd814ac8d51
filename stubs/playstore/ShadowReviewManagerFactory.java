/*
 * Stand-in for the Play Store, which hosts the in-app review: a Robolectric shadow that makes
 * ReviewManagerFactory.create hand out the review package's own FakeReviewManager. It is registered
 * in src/test/resources/robolectric.properties, so it acts only under Robolectric.
 */
package playstore;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {

    @Implementation
    public static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
