/*
 * Robolectric tests that drive the notification, blog, FAQ, testimonial and terms screens against
 * the server and check what they show. Each test starts a screen and polls with until while its
 * views fill from the server's answer, then asserts on their text. The notification test also
 * reads the unread count straight from the API, so it can check that the screen's click and delete
 * reach the server and not just the list.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContentTest extends ScreenTest {

    /**
     * Asks the API's get endpoint for the single request unread_notification_count as the given
     * user and returns its result field, which optInt gives as 0 when the field is absent.
     */
    static int unread(String user, String token) {
        return post("get", "auth_username", user, "auth_token", token, "requests[0]", "unread_notification_count")
                .optJSONObject("unread_notification_count").optInt("result");
    }

    @Test
    public void notificationsAreListedReadAndDeleted() throws Exception {
        post("register", "username", "rani", "email", "rani@example.com", "phone", "081311112222", "password", "rani1234");
        String token = login("rani", "rani1234");
        // A freshly registered account starts with exactly one unread notification, the welcome
        // one that the list check below looks for.
        assertEquals(1, unread("rani", token));
        NotificationActivity screen = start(NotificationActivity.class, new Intent());
        RecyclerView rows = screen.findViewById(R.id.list_container);
        until(() -> rows.getChildCount() > 0);
        assertTrue(text(rows), text(rows).contains("Selamat Datang"));
        rows.getChildAt(0).performClick();
        // Opening the first row must mark it read on the server, so the count polled through the
        // API falls to zero.
        until(() -> unread("rani", token) == 0);
        shadowOf(screen).clickMenuItem(R.id.delete_notifications);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete is confirmed, the screen is opened again and its empty layout must turn
        // visible, which shows the list came back with nothing in it.
        NotificationActivity again = open(NotificationActivity.class);
        View empty = again.findViewById(R.id.empty_layout);
        until(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void blogListsPostsAndOpensOne() throws Exception {
        BlogActivity blog = start(BlogActivity.class, new Intent());
        RecyclerView posts = blog.findViewById(R.id.my_recycler_view);
        // The server lists exactly two posts; the click goes to the last of them, whose title and
        // single tag are then checked on the post screen.
        until(() -> posts.getChildCount() == 2);
        assertTrue(text(posts), text(posts).contains("Cara isi saldo"));
        posts.getChildAt(posts.getChildCount() - 1).performClick();
        BlogSinglePostActivity post = open(BlogSinglePostActivity.class);
        LinearLayout tags = post.findViewById(R.id.tagLayout);
        until(() -> tags.getChildCount() > 0);
        assertEquals("Cara isi saldo", post.getSupportActionBar().getTitle().toString());
        assertEquals("Tips\n", text(tags));
        // A slug the server does not know makes the post screen finish itself and show the invalid
        // item toast.
        BlogSinglePostActivity unknown = start(BlogSinglePostActivity.class, new Intent().putExtra("slug", "tidak-ada"));
        until(unknown::isFinishing);
        assertEquals(unknown.getString(R.string.text_invalid_selected_item) + "\n", text(ShadowToast.getLatestToast().getView()));
    }

    @Test
    public void faqTestimonialsAndTermsShowTheServersEntries() throws Exception {
        FaqActivity faq = start(FaqActivity.class, new Intent());
        ExpandableListView list = faq.findViewById(R.id.faq_list);
        // The adapter is only set once the FAQ answer arrives, so the wait is on the adapter
        // rather than on child views; the server's FAQ has two groups.
        until(() -> list.getExpandableListAdapter() != null);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        TestimonialActivity testimonials = start(TestimonialActivity.class, new Intent());
        until(() -> testimonials.recyclerView.getChildCount() > 0);
        assertTrue(text(testimonials.recyclerView).contains("Cepat dan murah."));
        TosActivity tos = start(TosActivity.class, new Intent());
        WebView page = tos.findViewById(R.id.web_view);
        // The terms arrive as HTML passed to loadDataWithBaseURL, which the shadow records, rather
        // than as a loaded URL.
        until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Syarat dan Ketentuan"));
    }
}
