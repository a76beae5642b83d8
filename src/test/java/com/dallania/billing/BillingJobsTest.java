/*
 * Drives BillingConnection, ProductDetailsQuery and PurchaseQueue against an InAppBillingService
 * that Robolectric runs and binds through the shadow application. Every callback appends to one
 * events list, and awaitEvents idles the main looper until the list reaches the expected size.
 * Each test connects first; connect waits for "connected", so that event is always at index 0 and
 * the result under test is at index 1.
 */
package com.dallania.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.dallania.config.GroupConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized so that the callbacks and the polling loop can share it; entries stay in the
     * order they arrive.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void registerPlayStoreStandIn() {
        // Only the intent BillingConnection must use reaches the stand-in.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The shadow hands out the service's binder only for an intent equal to this one, so a
        // connection that binds with another action or package never connects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(bind));
    }

    private BillingConnection connect() {
        BillingConnection connection = new BillingConnection() {
            @Override
            public void onConnected() {
                events.add("connected");
            }
        };
        connection.connect(app);
        awaitEvents(1);
        return connection;
    }

    /**
     * Waits for up to 500 rounds of about 10 ms each, then asserts the exact count, so an extra
     * event fails the test just as a missing one does.
     */
    private void awaitEvents(int count) {
        for (int i = 0; i < 500 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(count, events.size());
    }

    @Test
    public void connectsAndQueriesProductDetails() {
        BillingConnection connection = connect();
        new ProductDetailsQuery(connection, app).queryDetails("course.1", new ProductDetailsQuery.DetailsListener() {
            @Override
            public void onDetails(Product product, ResultException error) {
                // An error is stored in place of the product, so a failed query makes the cast of
                // events.get(1) fail.
                events.add(error != null ? error : product);
            }
        }, Looper.getMainLooper());
        awaitEvents(2);

        Product product = (Product) events.get(1);
        assertEquals("course.1", product.productId);
        assertEquals("inapp", product.type);
        assertTrue(!product.title.isEmpty() && !product.price.isEmpty());

        connection.disconnect(app);
        // The second disconnect must not unbind again: only the connection's own ServiceConnection
        // appears, and only once.
        connection.disconnect(app);
        assertEquals(Collections.singletonList(connection.connection), shadowOf(app).getUnboundServiceConnections());
    }

    @Test
    public void pendingPurchaseFailingTheSignatureCheckIsDropped() throws Exception {
        // The pending purchase is placed in the service before connecting, so the queue finds it
        // in its first query.
        InAppBillingService.holdPurchaseForTest("course.2", "tx-1");
        BillingConnection connection = connect();
        PurchaseQueue queue = new PurchaseQueue(app, new GroupConfig());
        queue.bind(connection);
        queue.resolve(new PurchaseQueue.PurchaseListener() {
            @Override
            public void onPurchased(Purchase purchase) {
                events.add("purchased");
            }

            @Override
            public void onPurchaseFailed(Purchase purchase, ResultException error) {
                events.add("failed");
            }

            @Override
            public void onQueueEmpty() {
                events.add("empty");
            }
        }, Looper.getMainLooper());
        // Only "connected" plus one more event arrive; that event being "empty" shows neither
        // onPurchased nor onPurchaseFailed ran for the held purchase.
        awaitEvents(2);

        assertEquals("empty", events.get(1));
        // Dropped, not consumed: the stand-in still holds it.
        assertTrue(connection.service.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains("course.2"));
    }
}
