/*
 * Runs the page's scanQRCode call end to end. scan() sends the call, builds the
 * ZxingCaptureActivity the screen started with request code 3, lets the test act on it, waits for
 * it to finish, hands its result back to the screen and returns the page's JSON answer. showCode
 * draws a QR code for CODE into a white camera frame and feeds it to the preview callback until
 * the scanner finishes. It uses field() to read private fields by reflection and reach the surface
 * and the camera. addCamera registers a back camera; without one, the scanner answers error.
 */
package com.dallania.ui;

import static com.dallania.ui.PageCalls.dashboard;
import static com.dallania.ui.DashboardTest.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.dallania.LoadEvents;
import com.dallania.loader.CookieHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.norvivel.easacademy.R;
import com.norvivel.easacademy.ui.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.Consumer;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    /**
     * The text a successful scan must return; in the JSON answer its slashes come back escaped.
     */
    static final String CODE = "https://portal.client.example/eas/course/7";
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalServer.start();
    }

    /** The page asks screen for a scan; the scanner it starts gets used; the page's answer. */
    static String scan(Activity screen, ScriptWebView page, Consumer<ZxingCaptureActivity> use) throws Exception {
        String id = PageCalls.call(page, DashboardTest.SITE, "scanQRCode");
        // The scanner must have been started for a result with request code 3.
        ShadowActivity.IntentForResult started = started(screen, 3);
        // The scanner is built from a copy of the started intent, so extras the screen set reach
        // it.
        ZxingCaptureActivity scanner = Robolectric.buildActivity(ZxingCaptureActivity.class, new Intent(started.intent)).setup().get();
        use.accept(scanner);
        LoadEvents.await(scanner::isFinishing);
        // The scanner's result code and data are delivered to the screen as if it had returned,
        // which makes the screen answer the page.
        shadowOf(screen).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return DashboardTest.json(PageCalls.answer(page, id));
    }

    static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField looks only at the class passed in, so callers pass the class that
        // declares the field, for example CameraPreview for surfaceView rather than its subclass
        // BarcodeView.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The camera's preview shows CODE, made with ZXing's encoder, until the scanner is done. */
    static void showCode(ZxingCaptureActivity scanner) {
        try {
            BarcodeView preview = ((DecoratedBarcodeView) scanner.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
            // The framing rect exists only once the preview has been laid out.
            LoadEvents.await(() -> preview.getPreviewFramingRect() != null);
            shadowOf(Looper.getMainLooper()).idle();
            SurfaceView surface = (SurfaceView) field(preview, CameraPreview.class, "surfaceView");
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
            // Each surface callback is told the surface changed, with the view's size, so the
            // preview carries on as it would on a device.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceChanged(holder, 0, surface.getWidth(), surface.getHeight());
            }
            // The camera instance's private cameraManager field, and that manager's camera field,
            // lead to the shadowed Camera and its preview size.
            Object cameraManager = field(preview.getCameraInstance(), preview.getCameraInstance().getClass(), "cameraManager");
            Camera camera = (Camera) field(cameraManager, cameraManager.getClass(), "camera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            // A YUV 4:2:0 frame is width times height luma bytes plus half as many chroma bytes;
            // for example, 640x480 gives 460800 bytes.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            // 255 makes the luma plane white, and only luma bytes are darkened below.
            Arrays.fill(frame, (byte) 255);
            // The code is a square half the preview height on each side, for example 240 for a
            // 480-high preview.
            int side = size.height / 2;
            BitMatrix code = new QRCodeWriter().encode(CODE, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) {
                        // Dark modules are written as 0, offset so the square is centred: side/2
                        // rows down and (width - side)/2 columns in. With 640x480 and side 240,
                        // the square starts at row 120, column 200.
                        frame[(y + side / 2) * size.width + x + (size.width - side) / 2] = 0;
                    }
                }
            }
            // The same frame is sent on each poll of the wait until the scanner finishes.
            LoadEvents.await(() -> {
                shadowOf(camera).invokePreviewCallback(frame);
                return scanner.isFinishing();
            });
        } catch (Exception e) {
            // Wrapped in an AssertionError because the Consumer passed to scan cannot throw
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    static void addCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registered as camera 0, facing back.
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void scanAnswersThePageWithTheCodesText() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        addCamera();
        MultinavActivity dashboard = dashboard();
        // The answer is a pair of text and error; a successful scan gives CODE with an empty
        // error.
        assertEquals("[\"" + CODE.replace("/", "\\/") + "\",\"\"]", scan(dashboard, dashboard.webView, QrScanTest::showCode));
    }

    @Test
    public void cancelCameraErrorAndRefusalAnswerThePage() throws Exception {
        MultinavActivity dashboard = dashboard();
        // Denying the camera permission answers error.
        assertEquals("[\"\",\"error\"]", scan(dashboard, dashboard.webView, scanner ->
                scanner.onRequestPermissionsResult(CaptureManager.getCameraPermissionReqCode(),
                        new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED})));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With permission granted but no camera registered, the scanner fails without any action
        // and answers error.
        assertEquals("[\"\",\"error\"]", scan(dashboard, dashboard.webView, scanner -> { }));
        addCamera();
        // With a camera present, clicking the last child of the scanner view cancels the scan,
        // which answers cancel.
        assertEquals("[\"\",\"cancel\"]", scan(dashboard, dashboard.webView, scanner -> {
            ViewGroup view = scanner.findViewById(R.id.zxing_barcode_scanner);
            view.getChildAt(view.getChildCount() - 1).performClick();
        }));
    }

    @Test
    public void loginPageScansThroughTheGroupScreen() throws Exception {
        // The cookie helper is created before the cookies are cleared, so no session remains and
        // MainActivity shows the login fragment.
        CookieHelper.getInstance(app);
        CookieHelper.clearCookies();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        addCamera();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoadEvents.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.groupActivityContainer) instanceof LoginFragment);
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragment login = (LoginFragment) main.getSupportFragmentManager().findFragmentById(R.id.groupActivityContainer);
        // The login page's scan is started from MainActivity, so MainActivity is the screen that
        // receives the scanner's result.
        assertEquals("[\"" + CODE.replace("/", "\\/") + "\",\"\"]", scan(main, login.webView, QrScanTest::showCode));
    }
}
