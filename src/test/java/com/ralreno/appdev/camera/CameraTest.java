/*
 * Drives the SystemCamera bridge and its screens (SystemCameraActivity, PhotoActivity,
 * PhotoPickerActivity and the ID-card CameraActivity) under Robolectric. The tests play the system
 * camera, gallery and permission dialog themselves: they write JPEGs into external storage and
 * deliver the activity results by hand. Bridge methods that go on only after a permission check
 * are reached in one of two ways. A test either answers the request, or sets the bridge's quality
 * and callback fields through reflection and then calls its private next step directly. Results
 * arrive as scripts the bridge loads into the WebView, or in the static PhotoResult.paths that the
 * screens fill. Tests reset that field, since its value outlives each test.
 */
package com.ralreno.appdev.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ListView;

import com.ralreno.appdev.HostTest;
import com.ralreno.appdev.camera.idcardcamera.CameraActivity;
import com.ralreno.appdev.camera.photoPicker.PhotoPickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Extends HostTest, so each test has a fresh host, mounted storage and cleared FileProvider roots.
 */
public class CameraTest extends HostTest {
    /**
     * The content URI the camera is told to write to, DCIM/Camera/IMG_temp.jpg under the
     * provider's external root; tests write a JPEG at that path before returning the camera
     * result.
     */
    private static final String TEMP_URI = "content://com.ralreno.appdev.fileProvider/external/DCIM/Camera/IMG_temp.jpg";

    /**
     * Each test has its own external storage folder, but FileProvider keeps the roots it found
     * first in a static cache: forget them, as a fresh process would. The storage is mounted, as
     * on a device.
     */
    // ---- takePicture

    @Test
    public void takePictureAsksForTheCameraThenStartsItAndTheH5FormSendsTheBase64() throws Exception {
        // bridge returns the instance the host registered under this name, so calls act on the
        // same object the page uses.
        SystemCamera camera = bridge("SystemCamera");
        // Quality 80 and request code 7; the code comes back as the requestCode of the camera
        // intent checked below.
        camera.takePicture(80, 7);
        idle();
        // Nothing was granted beforehand, so the call first asks, and the camera starts only after
        // this grant.
        answerPermissions(host, true);
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(7, started.requestCode);
        assertEquals(TEMP_URI, started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

        // behind the gate: takePicture(quality, "ok", "fail") goes on to launchCamera(3)
        behindGate(camera, 80, "ok", "fail");
        // launchCamera takes the request code as its only argument.
        call(camera, "launchCamera", 3);
        idle();
        started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        jpeg("DCIM/Camera/IMG_temp.jpg", 60, 30);
        // The camera returns no data intent; the photo is read from the file behind TEMP_URI,
        // written just above.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, null);
        // The ok function gets the photo as a single quoted Base64 argument.
        assertBase64Call("ok", lastScript());
    }

    @Test
    public void takePictureRefusedShowsTheToast() {
        ((SystemCamera) bridge("SystemCamera")).takePicture(80, 7);
        idle();
        answerPermissions(host, false);
        assertEquals("请开启相机权限", ShadowToast.getTextOfLatestToast());
        // A refusal leaves no camera intent queued.
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    // ---- showPictures

    @Test
    public void showPicturesPicksFromTheGalleryAndSendsTheBase64() throws Exception {
        SystemCamera camera = bridge("SystemCamera");
        behindGate(camera, 80, "ok", "fail");
        call(camera, "launchGallery");
        idle();
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        // The pick targets the media store's external images, and its result carries the picked
        // file's URI as data.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());
        File picked = jpeg("DCIM/a.jpg", 60, 30);
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertBase64Call("ok", lastScript());
    }

    @Test
    public void showPicturesAnswersFailForAMissingPictureOrNoUri() throws Exception {
        SystemCamera camera = bridge("SystemCamera");
        behindGate(camera, 80, "ok", "fail");
        // A file URI to a path that doesn't exist fails, and so does the intent below, which has
        // no data at all.
        call(camera, "sendGalleryImage", new Intent().setData(Uri.fromFile(new File("/nowhere/x.jpg"))));
        assertEquals("fail();", lastScript());
        // Loading about:blank replaces the last loaded URL, so the next assertion can pass only on
        // a new fail script.
        webView.loadUrl("about:blank");
        call(camera, "sendGalleryImage", new Intent());
        assertEquals("fail();", lastScript());
    }

    // ---- savePic

    @Test
    public void savePicWritesTheJpegUnderThePackageFolderAndAnnouncesIt() throws Exception {
        ((SystemCamera) bridge("SystemCamera")).savePic(base64Jpeg(40, 20));
        // The folder is named after the package under external storage, and the file name is 14
        // digits plus .jpg.
        File dir = new File(Environment.getExternalStorageDirectory(), "com.ralreno.appdev/pic");
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{14}\\.jpg"));
        // Width 40 shows that the Base64 JPEG was decoded and saved as an image.
        assertEquals(40, BitmapFactory.decodeFile(files[0].getPath()).getWidth());
        List<Intent> broadcasts = shadowOf(host.getApplication()).getBroadcastIntents();
        // The scan request is the most recent broadcast, and it names the saved file.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(files[0]), scan.getData());
    }

    // ---- showPicturesNew

    @Test
    public void showPicturesNewSendsThePickedPictureWithTypeAndSize() throws Exception {
        SystemCamera camera = bridge("SystemCamera");
        behindGate(camera, 80, "ok", "fail");
        // PhotoResult.paths is static and keeps values from earlier tests; clearing it makes the
        // decode below read only this pick.
        PhotoResult.paths = "";
        // 4 is the request code the picker result comes back under.
        call(camera, "launchPhotoPickerMulti", 4);
        idle();
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        jpeg("DCIM/a.jpg", 40, 20);
        Intent picked = pick(started.intent, 0);
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, picked);
        String js = lastScript();
        // Three arguments: the Base64 data, the type "jpg", and a decimal number that may use
        // exponent notation.
        assertTrue(js, js.matches("ok\\('[A-Za-z0-9+/=]+','jpg','[0-9.E-]+'\\);"));
        assertNotNull(decode(PhotoResult.paths));
    }

    @Test
    public void showPicturesNewAsksForStorageThenStartsThePicker() {
        ((SystemCamera) bridge("SystemCamera")).showPicturesNew(80, 9);
        // Nothing was granted beforehand, so this answers the storage request the call makes
        // before starting the picker.
        answerPermissions(host, true);
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(9, started.requestCode);
        assertEquals("1", started.intent.getStringExtra("MAX_SELECT_PIC_NUMS"));
    }

    // ---- capture / getPicture

    @Test
    public void captureScreenReturnsThePhotoAsBase64WithItsType() throws Exception {
        ((SystemCamera) bridge("SystemCamera")).capture(80, 5);
        // capture opens SystemCameraActivity for a result under request code 5; the test builds
        // that screen from the same intent.
        IntentForResult screen = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(5, screen.requestCode);
        SystemCameraActivity activity = Robolectric.buildActivity(SystemCameraActivity.class, screen.intent).setup().get();
        activity.findViewById(R.id.btn_capture).performClick();
        // The capture button asks for its permissions in one request, and granting them starts the
        // camera.
        answerPermissions(activity, true);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(TEMP_URI, started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        jpeg("DCIM/Camera/IMG_temp.jpg", 60, 30);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertNotNull(decode(PhotoResult.paths));
        // The screen finishes itself with RESULT_OK and a type extra, while the Base64 photo goes
        // to PhotoResult.paths rather than into the result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("jpg", shadowOf(activity).getResultIntent().getStringExtra("type"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void captureScreenCancelledLeavesBackAndRefusedPermissionToasts() {
        SystemCameraActivity activity = Robolectric.buildActivity(SystemCameraActivity.class,
                new Intent().putExtra("quality", 80).putExtra("picNum", 1)).setup().get();
        activity.findViewById(R.id.btn_capture).performClick();
        answerPermissions(activity, false);
        // Refusing gives this toast and starts no camera.
        assertEquals("很遗憾你把相机权限或写存储卡权限禁用了。请开启相应权限。", ShadowToast.getTextOfLatestToast());
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both permissions granted, the click starts the camera without a new request.
        activity.findViewById(R.id.btn_capture).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // A cancelled camera still finishes the screen with RESULT_OK, but paths holds "back"
        // instead of a photo; sendChooseResult sends nothing for that value.
        assertEquals("back", PhotoResult.paths);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void captureScreensKeepThePhotoUriWhenRecreatedWhileTheCameraRuns() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SystemCameraActivity> screen = Robolectric.buildActivity(SystemCameraActivity.class,
                new Intent().putExtra("quality", 80).putExtra("picNum", 1)).setup();
        screen.get().findViewById(R.id.btn_capture).performClick();
        IntentForResult started = shadowOf(screen.get()).getNextStartedActivityForResult();
        // recreate destroys the screen and builds a new one while the camera intent is
        // outstanding, so the result reaches the new instance, which must still find the photo
        // file.
        screen.recreate();
        jpeg("DCIM/Camera/IMG_temp.jpg", 60, 30);
        shadowOf(screen.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        // The 60-pixel capture comes back 30 wide through this screen, half its width.
        assertEquals(60 / 2, decode(PhotoResult.paths).getWidth());

        ActivityController<PhotoActivity> photo = Robolectric.buildActivity(PhotoActivity.class).setup();
        photo.get().findViewById(R.id.btn_capture).performClick();
        started = shadowOf(photo.get()).getNextStartedActivityForResult();
        // PhotoActivity is recreated the same way and still returns TEMP_URI as its result.
        photo.recreate();
        shadowOf(photo.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(photo.get()).getResultCode());
        assertEquals(TEMP_URI, shadowOf(photo.get()).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void filesThatAreNoImagesGiveTheEmptyOrFailResult() throws Exception {
        // With invalid image data disallowed, Robolectric's BitmapFactory decodes no bitmap from
        // bytes that aren't an image, so the "no image" files really fail.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        SystemCameraActivity activity = Robolectric.buildActivity(SystemCameraActivity.class,
                new Intent().putExtra("quality", 80).putExtra("picNum", 2)).setup().get();
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.btn_capture).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The file is written after the camera has started; only its content at the time of the
        // result matters, and it replaces any earlier JPEG at that path.
        File bad = notAnImage("DCIM/Camera/IMG_temp.jpg");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        // An undecodable capture leaves paths empty, yet the screen still finishes with RESULT_OK.
        assertEquals("", PhotoResult.paths);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The bad file comes first, then a 40-pixel JPEG, both in one picker result.
        String[] pictures = {bad.getPath(), jpeg("DCIM/a.jpg", 40, 20).getPath()};
        activity = Robolectric.buildActivity(SystemCameraActivity.class,
                new Intent().putExtra("quality", 80).putExtra("picNum", 2)).setup().get();
        activity.findViewById(R.id.btn_album).performClick();
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("PHOTO_PICKER_SELECTED_LIST", pictures));
        // The bad file adds an empty entry, so paths starts with the comma separator; substring(1)
        // skips it and leaves the good picture's Base64.
        assertEquals(40, decode(PhotoResult.paths.substring(1)).getWidth());
        assertTrue(activity.isFinishing());

        SystemCamera camera = bridge("SystemCamera");
        behindGate(camera, 80, "ok", "fail");
        PhotoResult.paths = "";
        // Through the bridge, a pick that holds only an undecodable file calls the fail function.
        call(camera, "processPickedPhotos", new Intent().putExtra("PHOTO_PICKER_SELECTED_LIST", new String[]{bad.getPath()}));
        assertEquals("fail()", lastScript());
        call(camera, "sendGalleryImage", new Intent().setData(Uri.fromFile(bad)));
        assertEquals("fail();", lastScript());
        webView.loadUrl("about:blank");
        set(camera, "imageUri", Uri.fromFile(bad));
        // The arguments null and 1 fill the method's two parameters; call finds it by name and
        // count alone.
        call(camera, "sendCameraImage", null, 1);
        assertEquals("fail();", lastScript());
    }

    // ---- choose

    @Test
    public void chooseReturnsTwoPickedPicturesAsACommaSeparatedBase64List() throws Exception {
        SystemCamera camera = bridge("SystemCamera");
        // Quality 80, at most 2 pictures, request code 3.
        camera.choose(80, 2, 3);
        IntentForResult screen = shadowOf(host).getNextStartedActivityForResult();
        SystemCameraActivity activity = Robolectric.buildActivity(SystemCameraActivity.class, screen.intent).setup().get();
        // Granted after the screen is built and before the album click that needs it.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.btn_album).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The picture limit reaches the picker as the string "2".
        assertEquals("2", started.intent.getStringExtra("MAX_SELECT_PIC_NUMS"));
        jpeg("DCIM/a.jpg", 40, 20);
        // b.png holds JPEG bytes despite its name; its 30-pixel width tells the two pictures apart
        // in the result.
        jpeg("DCIM/b.png", 30, 30);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, pick(started.intent, 0, 1));
        // Two pictures give two comma-separated Base64 entries; the widths show that a's entry
        // comes before b's.
        String[] pictures = PhotoResult.paths.split(",");
        assertEquals(2, pictures.length);
        assertEquals(40, decode(pictures[0]).getWidth());
        assertEquals(30, decode(pictures[1]).getWidth());
        Intent result = shadowOf(activity).getResultIntent();
        // With two pictures the result carries no type extra, while the single pick in
        // pickerKeepsToItsMaximumAndGivesTypeForASinglePick gets "jpg".
        assertNull(result.getStringExtra("type"));

        // choose(quality, picNum, "ok") hands the list to the page once the screen returns
        behindGate(camera, 80, "ok", null);
        // The whole paths string goes to the success function as one quoted argument.
        call(camera, "sendChooseResult", result);
        assertEquals("ok('" + PhotoResult.paths + "');", lastScript());
        webView.loadUrl("about:blank");
        PhotoResult.paths = "back";
        // When paths is "back", nothing is sent, so the last loaded URL stays about:blank.
        call(camera, "sendChooseResult", result);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pickerKeepsToItsMaximumAndGivesTypeForASinglePick() throws Exception {
        jpeg("DCIM/a.jpg", 40, 20);
        jpeg("DCIM/b.jpg", 40, 20);
        Intent request = new Intent().putExtra("MAX_SELECT_PIC_NUMS", "1");
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, request).setup().get();
        ListView list = picker.findViewById(R.id.photo_picker_list);
        // Both JPEGs written above appear as rows.
        assertEquals(2, list.getCount());
        list.performItemClick(null, 0, 0);
        // A click on a second row past the limit of 1 shows the toast and leaves only one row
        // checked.
        list.performItemClick(null, 1, 1);
        assertEquals("最多只能选择1张图片", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCheckedItemCount());

        SystemCameraActivity activity = Robolectric.buildActivity(SystemCameraActivity.class,
                new Intent().putExtra("quality", 80).putExtra("picNum", 1)).setup().get();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.btn_album).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // One picked row yields a single entry and the type "jpg".
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, pick(started.intent, 1));
        assertEquals(1, PhotoResult.paths.split(",").length);
        assertEquals("jpg", shadowOf(activity).getResultIntent().getStringExtra("type"));
    }

    // ---- guidingPhoto

    @Test
    public void guidingPhotoScreenFillsThePathsWithTheBase64Photo() throws Exception {
        ((SystemCamera) bridge("SystemCamera")).guidingPhoto("2", "80", 12);
        // guidingPhoto takes take_type and quality as strings; take_type "2" arrives as the int
        // extra 2, and 12 is the request code.
        IntentForResult screen = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(12, screen.requestCode);
        assertEquals(2, screen.intent.getIntExtra("take_type", 0));
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permissions already granted, this screen starts the camera as soon as it is
        // created, without a click.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, screen.intent).setup().get();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        jpeg("DCIM/Camera/IMG_temp.jpg", 60, 30);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        // This screen keeps the full 60-pixel width, unlike SystemCameraActivity, which returns
        // 30.
        assertEquals(60, decode(PhotoResult.paths).getWidth());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // A second screen built from the same intent, this time with a cancelled camera.
        CameraActivity cancelled = Robolectric.buildActivity(CameraActivity.class, screen.intent).setup().get();
        started = shadowOf(cancelled).getNextStartedActivityForResult();
        shadowOf(cancelled).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // A cancel sets paths to "" and returns RESULT_CANCELED, whereas SystemCameraActivity
        // returns RESULT_OK with "back".
        assertEquals("", PhotoResult.paths);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    // ---- inputAcceptImageCamera / inputSelectFile

    @Test
    public void pageFileInputStartsTheCameraOrTheFileChooser() {
        SystemCamera camera = bridge("SystemCamera");
        // Camera is granted beforehand, so the call starts the camera at once.
        grant(Manifest.permission.CAMERA);
        camera.inputAcceptImageCamera();
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // 203 and 204 are the request codes for the page's camera input and file input.
        assertEquals(203, started.requestCode);
        camera.inputSelectFile();
        started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals("*/*", started.intent.getType());
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals(204, started.requestCode);
    }

    // ---- PhotoActivity

    @Test
    public void photoActivityTurnsAPickedRotatedJpegUprightAndReturnsItsPath() throws Exception {
        File picture = jpeg("DCIM/r.jpg", 40, 20);
        ExifInterface exif = new ExifInterface(picture.getPath());
        // The EXIF tag says rotate 90°, so the stored 40×20 pixels are meant to be shown as 20×40.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        PhotoActivity activity = Robolectric.setupActivity(PhotoActivity.class);
        activity.findViewById(R.id.btn_album).performClick();
        // The album button asks for permission before the pick starts.
        answerPermissions(activity, true);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picked file is rewritten in place, so its own path is the result.
        assertEquals(picture.getPath(), shadowOf(activity).getResultIntent().getStringExtra("result"));
        Bitmap upright = BitmapFactory.decodeFile(picture.getPath());
        // The pixels are turned, swapping width and height to 20×40, and the tag is reset to
        // normal so the picture isn't turned twice.
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(picture.getPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void photoActivityCaptureReturnsTheUri() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhotoActivity activity = Robolectric.setupActivity(PhotoActivity.class);
        activity.findViewById(R.id.btn_capture).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        jpeg("DCIM/Camera/IMG_temp.jpg", 40, 20);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The capture returns the content URI string, where the album pick above returns a file
        // path.
        assertEquals(TEMP_URI, shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    // ---- helpers

    /** Runs the picker screen for a request, checks the given rows and confirms; its result. */
    private Intent pick(Intent request, int... rows) {
        // The picker is built with the caller's request intent, so it keeps the same maximum.
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, request).setup().get();
        ListView list = picker.findViewById(R.id.photo_picker_list);
        for (int row : rows) {
            // Each click passes the row as both the position and the id.
            list.performItemClick(null, row, row);
        }
        picker.findViewById(R.id.photo_picker_confirm).performClick();
        // Confirming must finish the picker with RESULT_OK; its result intent is what the caller's
        // screen receives.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    private static File jpeg(String path, int width, int height) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Folders such as DCIM/Camera may not exist yet in a fresh storage folder.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One solid colour, since the assertions look only at the dimensions.
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * Text bytes that decode to no image once invalid image data is disallowed.
     */
    private static File notAnImage(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write("no image".getBytes());
        out.close();
        return file;
    }

    private static String base64Jpeg(int width, int height) throws Exception {
        // The file is written to the storage root and deleted after reading, so only the encoded
        // string remains.
        File file = jpeg("tmp.jpg", width, height);
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        file.delete();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    private static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static void assertBase64Call(String function, String js) {
        // For "ok('X');" the Base64 runs from index 4 (the function's length plus the two
        // characters "('") to length − 3, which drops "');".
        assertTrue(js, js.startsWith(function + "('") && js.endsWith("');"));
        assertNotNull(decode(js.substring(function.length() + 2, js.length() - 3)));
    }

    /** Sets what a gated H5 method sets before it goes on. */
    private static void behindGate(SystemCamera camera, int quality, String success, String fail) throws Exception {
        set(camera, "quality", quality);
        set(camera, "successCallback", success);
        set(camera, "failCallback", fail);
    }

    /**
     * Only fields declared by the object's own class are found, not inherited ones.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Matches by name and argument count only and invokes the first match among the class's own
     * declared methods; argument types are not checked, so a null fits any object parameter.
     */
    private static void call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                method.invoke(target, args);
                return;
            }
        }
        // Reached when no declared method has both that name and that count.
        throw new NoSuchMethodException(name);
    }
}
