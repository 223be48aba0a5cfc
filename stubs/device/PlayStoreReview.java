// Stand-in for the Play Store's in-app review service, which these machines lack: a Robolectric shadow of
// ReviewManagerFactory.create (listed in robolectric.properties' shadows) that hands out the review library's
// own FakeReviewManager, the library's manager for a device without the Play Store.
package device;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReviewManagerFactory.class)
public class PlayStoreReview {

    @Implementation
    public static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
