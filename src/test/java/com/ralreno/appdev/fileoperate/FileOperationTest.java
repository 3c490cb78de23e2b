/*
 * Robolectric tests of the file helpers against external storage: reading, deleting and clearing
 * files, uploading to and downloading from a local server, listing PDFs, opening and previewing
 * files, and saving Base64 images to the album. Every callback appends a short string to one
 * shared answers list. Each test then compares that list, in order, with the outcome it expects.
 * Background work (executor tasks, OkHttp calls, the PDF scan) is waited for by polling the list
 * or the adapter.
 */
package com.ralreno.appdev.fileoperate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PdfActivity;
import com.ralreno.appdev.HostTest;
import com.ralreno.appdev.common.Ralreno;
import com.ralreno.appdev.common.callback.CommonDataChangeListener;
import com.ralreno.appdev.common.callback.CommonDoubleDataChangeListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;
import platform.PlatformServer;

public class FileOperationTest extends HostTest {
    /**
     * A thread-safe list, because upload tasks and OkHttp callbacks add to it from their own
     * threads while the test thread polls its size.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private File external;

    @Before
    public void external() {
        // Re-read before each test so every path is built under the storage root Robolectric
        // provides for that test.
        external = Environment.getExternalStorageDirectory();
    }

    @Test
    public void getFileStrReadsAUtf8FileAndFailsForAMissingOne() throws Exception {
        File file = write(new File(external, "notes/说明.txt"), "第一行\nline 2".getBytes(StandardCharsets.UTF_8));
        assertEquals("第一行\nline 2", FileOperateUtils.readFileToString(file.getPath(), twoValues()));
        FileOperateUtils.readFileToString(new File(external, "notes/none.txt").getPath(), twoValues());
        // twoValues records "first second". A successful read reports true and the text; a missing
        // file reports false and the failure notice.
        assertEquals("[true 第一行\nline 2, false open pic fail]", answers.toString());
    }

    @Test
    public void readDeleteAndClearKeepToExternalStorageAndAnswerForAMissingFolder() throws Exception {
        // A file in the app's private folder: reading, deleting or clearing it must all fail, and
        // clearing a missing external folder must fail too.
        File secret = write(new File(host.getFilesDir(), "own/私密.txt"), new byte[1]);
        FileOperateUtils.readFileToString(secret.getPath(), twoValues());
        FileOperateUtils.deleteFile(secret.getParent(), oneValue());
        FileOperateUtils.clearDirectoryContents(secret.getParent(), oneValue());
        FileOperateUtils.clearDirectoryContents(new File(external, "none").getPath(), oneValue());
        // Four answers in call order. The read reports its failure pair, and the delete and both
        // clears each report false; the private file must still exist.
        assertEquals("[false open pic fail, false, false, false]", answers.toString());
        assertTrue(secret.exists());
    }

    @Test
    public void delFolderRemovesATree() throws Exception {
        File root = new File(external, "tree");
        write(new File(root, "a.txt"), new byte[1]);
        write(new File(root, "sub/deeper/b.txt"), new byte[1]);
        // The delete must remove nested subfolders and their files, not only the top-level file,
        // and report a single true.
        FileOperateUtils.deleteFile(root.getPath(), oneValue());
        assertFalse(root.exists());
        assertEquals("[true]", answers.toString());
    }

    @Test
    public void delAllFileEmptiesAFolderAndKeepsIt() throws Exception {
        File root = new File(external, "tree");
        write(new File(root, "a.txt"), new byte[1]);
        write(new File(root, "sub/b.txt"), new byte[1]);
        // Unlike the delete, clearing must keep the folder itself and leave it empty.
        FileOperateUtils.clearDirectoryContents(root.getPath(), oneValue());
        assertTrue(root.isDirectory());
        assertEquals(0, root.list().length);
        assertEquals("[true]", answers.toString());
    }

    @Test
    public void uploadPostsTheFileAndARefusedUploadFails() throws Exception {
        PlatformServer server = new PlatformServer(0);
        server.start();
        try {
            byte[] content = new byte[3000];
            // The cast wraps, so the 3000 bytes cycle through all 256 values, which catches any
            // bytes that are altered or dropped in transit.
            for (int i = 0; i < content.length; i++) {
                content[i] = (byte) i;
            }
            File file = write(new File(external, "相册/照片.jpg"), content);
            // The task runs on the shared executor; awaitAnswers blocks until the first answer
            // arrives, so the second upload starts only after the first has finished.
            Ralreno.getExecutors().execute(new FileUploadTask(file.getPath(), server.url() + "/upload", oneValue()));
            awaitAnswers(1);
            // The same file is posted to a path the server refuses, so this upload must report
            // false.
            Ralreno.getExecutors().execute(new FileUploadTask(file.getPath(), server.url() + "/other", oneValue()));
            awaitAnswers(2);
            assertEquals("[true, false]", answers.toString());
            // The server keeps uploads by file name; the bytes received under that name must match
            // the file exactly.
            assertArrayEquals(content, server.uploaded("照片.jpg"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void uploadOfAMissingFileOrAPrivateOneFails() throws Exception {
        PlatformServer server = new PlatformServer(0);
        server.start();
        try {
            File secret = write(new File(host.getFilesDir(), "私密.jpg"), new byte[8]);
            Ralreno.getExecutors().execute(new FileUploadTask(new File(external, "none.jpg").getPath(), server.url() + "/upload", oneValue()));
            awaitAnswers(1);
            Ralreno.getExecutors().execute(new FileUploadTask(secret.getPath(), server.url() + "/upload", oneValue()));
            awaitAnswers(2);
            assertEquals("[false, false]", answers.toString());
            // A null result means the private file never reached the server.
            assertNull(server.uploaded("私密.jpg"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void downloadKeepsTheNameInItsFolderReportsFailuresAndClosesTheResponse() throws Exception {
        String dir = external.getAbsolutePath() + "/sitechdownload";
        String url = "http://127.0.0.1/files/a.pdf";
        // Four cases: a disposition naming a file inside a folder, an inline disposition, a 404
        // response, and a target folder path that is really a plain file.
        respond(200, "attachment; filename=\"docs/b.pdf\"", url, dir);
        respond(200, "inline", url, dir);
        respond(404, null, url, dir);
        respond(200, null, url, write(new File(external, "plain"), new byte[1]).getPath());
        // Traced in order: b.pdf is saved in dir with its folder part dropped; the inline answer
        // falls back to a.pdf, the URL's last segment; the 404 fails with an empty path. Each of
        // these closes the body first. The plain-file target reports its failure before the body
        // is closed.
        assertEquals("[closed, true " + dir + "/b.pdf, closed, true " + dir + "/a.pdf, closed, false , false , closed]",
                answers.toString());
        // The saved file holds the four-byte "%PDF" body that respond() serves.
        assertEquals("%PDF", new String(Files.readAllBytes(new File(dir, "b.pdf").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadSavesUnderTheServedNameAndADeadUrlFails() throws Exception {
        PlatformServer server = new PlatformServer(0);
        server.start();
        PlatformServer dead = new PlatformServer(0);
        dead.start();
        // Started and then stopped, so its URL points at a port that refuses connections and the
        // download must fail.
        dead.stop();
        try {
            byte[] content = "%PDF-1.4 合同".getBytes(StandardCharsets.UTF_8);
            server.putFile("合同 2024.pdf", content);
            String dir = external.getAbsolutePath() + "/sitechdownload";
            // the query keeps the URL's last segment from giving the same name
            download(server.url() + "/files/合同 2024.pdf?v=1", dir);
            awaitAnswers(1);
            download(dead.url() + "/files/合同 2024.pdf", dir);
            awaitAnswers(2);
            // The file is named as the server sent it, spaces included; the dead URL reports false
            // with an empty path.
            assertEquals("[true " + dir + "/合同 2024.pdf, false ]", answers.toString());
            assertArrayEquals(content, Files.readAllBytes(new File(dir, "合同 2024.pdf").toPath()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void readerListsThePdfsInNestedFoldersAndATapOpensTheViewer() throws Exception {
        write(new File(external, "docs/手册.pdf"), new byte[1]);
        File deep = write(new File(external, "docs/2024/deep/报告.pdf"), new byte[1]);
        write(new File(external, "docs/readme.txt"), new byte[1]);
        // setup() runs the activity through create, start and resume, which starts the scan.
        PDFListActivity activity = Robolectric.buildActivity(PDFListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_pdf);
        // the scan runs on its own thread and hands each path to the main thread, which adds it and tells the adapter
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds, sleeping 20 ms and then running the main looper so the
        // posted additions reach the adapter.
        while (list.getAdapter().getCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        idle();
        assertEquals(2, list.getAdapter().getCount());
        // The scan order is not fixed, so the row holding the deeper PDF is located by its path.
        int position = deep.getAbsolutePath().equals(list.getAdapter().getItem(0)) ? 0 : 1;
        // Only the two PDFs are listed: the text file is skipped and the nested folders are
        // searched.
        android.view.View row = list.getAdapter().getView(position, null, list);
        assertEquals("报告.pdf", ((TextView) row.findViewById(R.id.tv_upload_item)).getText().toString());
        // Tapping the row must start the PDF viewer with the full path in the pdfPath extra.
        list.performItemClick(row, position, position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(deep.getAbsolutePath(), intent.getStringExtra("pdfPath"));
    }

    @Test
    public void showPdfCopiesTheFileIntoTheAppFolderAndOpensItOnlyWhenAllowed() throws Exception {
        byte[] content = "%PDF-1.4 body".getBytes(StandardCharsets.UTF_8);
        File source = write(new File(external, "收到的.pdf"), content);
        // With false the listener must start nothing at all.
        new OpenPdfListener(source.getPath(), host).onChange(false);
        assertNull(shadowOf(host).getNextStartedActivity());
        new OpenPdfListener(source.getPath(), host).onChange(true);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
        File copy = new File(intent.getStringExtra("pdfPath"));
        // With true the file is copied into a fixed folder under external storage, and the viewer
        // opens the copy, not the source.
        assertEquals(new File(external, "examplecorp/fileoperate").getAbsolutePath(), copy.getParent());
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void previewAsksForStorageThenOpensTheFileWithTheTypeOfItsExtension() throws Exception {
        FileOperation bridge = bridge("FileOperation");
        File pdf = write(new File(external, "docs/说明.PDF"), new byte[1]);
        // The first preview asks for storage access; only after the grant is answered does the
        // view intent start.
        bridge.preview(pdf.getPath());
        answerPermissions(host, true);
        Intent intent = nextStarted(host);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The extension is upper case yet still maps to the PDF type; the URI comes from the file
        // provider, with read permission granted.
        assertEquals("application/pdf", intent.getType());
        assertEquals("com.ralreno.appdev.fileProvider", intent.getData().getAuthority());
        assertEquals("/external/docs/说明.PDF", intent.getData().getPath());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Later previews start without a new prompt, because the grant from the first one still
        // holds.
        bridge.preview(write(new File(external, "歌.mp3"), new byte[1]).getPath());
        assertEquals("audio/*", nextStarted(host).getType());
        bridge.preview(write(new File(external, "data.xyz"), new byte[1]).getPath());
        // An unknown extension falls back to the any-type MIME type.
        assertEquals("*/*", nextStarted(host).getType());
        bridge.preview(new File(external, "missing.pdf").getPath());
        // A missing file must start nothing.
        assertNull(nextStarted(host));
    }

    @Test
    @Config(shadows = CompletingMediaScanner.class)
    public void savePicToAlbumWritesANamedOrPhotoJpegAndReportsARefusedPermission() throws Exception {
        // Traced: the first save is refused and reports the storage error. The second is granted
        // and reports ok. The third needs no prompt and reports ok once idle() runs the scan
        // callback.
        FileOperateUtils.saveBase64Image(host, picture(), false, "收据", result());
        answerPermissions(host, false);
        FileOperateUtils.saveBase64Image(host, picture(), false, "收据", result());
        answerPermissions(host, true);
        FileOperateUtils.saveBase64Image(host, picture(), true, "", result());
        idle();
        assertEquals("[error 无存储权限, ok, ok]", answers.toString());
        List<String> names = savedJpegs();
        assertEquals(2, names.size());
        // Sorted, the unnamed save comes first: the photo_ prefix with 20 digits. The given name
        // gets 17 digits.
        assertTrue(names.toString(), names.get(0).matches("photo_\\d{20}\\.jpg"));
        assertTrue(names.toString(), names.get(1).matches("收据_\\d{17}\\.jpg"));
    }

    @Test
    public void saveMulPicsToAlbumWritesEachAndRefusesACountMismatch() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One name for two pictures must be refused with the size-mismatch error, and nothing is
        // written.
        FileOperateUtils.saveBase64Images(host, Arrays.asList(picture(), picture()), false,
                Collections.singletonList("一"), result());
        FileOperateUtils.saveBase64Images(host, Arrays.asList(picture(), picture()), false,
                Arrays.asList("一", "二"), result());
        // Only the matched call writes files, one per picture, each prefixed with its own name.
        assertEquals("[error 图片size和名称size不一致, ok]", answers.toString());
        List<String> names = savedJpegs();
        assertEquals(2, names.size());
        assertTrue(names.toString(), names.get(0).startsWith("一_"));
        assertTrue(names.toString(), names.get(1).startsWith("二_"));
    }

    @Test
    public void savePicToAlbumKeepsTheNameInItsFolderAndReportsDataThatIsNotAPicture() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A name with a folder part is saved under its last segment only.
        FileOperateUtils.saveBase64Image(host, picture(), false, "相册/收据", result());
        // a data URL, its header included: not bare Base64
        FileOperateUtils.saveBase64Image(host, "data:image/png;base64," + picture(), false, "收据", result());
        // Only the decode error appears: this test has no completing scanner shadow, so the
        // successful save's ok never arrives.
        assertEquals("[error 图片解码失败]", answers.toString());
        assertTrue(savedJpegs().get(0).startsWith("收据_"));
    }

    /** The device's media scanner: it finishes each scan and then calls back (Robolectric's only records). */
    @Implements(MediaScannerConnection.class)
    public static class CompletingMediaScanner {
        @Implementation
        protected static void scanFile(Context context, final String[] paths, String[] mimeTypes,
                                       final MediaScannerConnection.OnScanCompletedListener callback) {
            // Posts to the main looper so completion arrives only when the test idles, as it would
            // from the device's scanner.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (String path : paths) {
                        callback.onScanCompleted(path, Uri.fromFile(new File(path)));
                    }
                }
            });
        }
    }

    private void download(String url, String dir) {
        // A real OkHttp call, so the callback runs on an OkHttp thread and the test has to await
        // its answer.
        new OkHttpClient().newCall(new Request.Builder().url(url).build())
                .enqueue(new FileDownloadCallback(twoValues(), url, dir));
    }

    /** Hands the download callback an answer with this code, Content-Disposition and body "%PDF"; its closing is an answer. */
    private void respond(int code, String disposition, String url, String dir) throws Exception {
        // The body declares length 4, matching "%PDF". Its source records "closed" when closed, so
        // the answers show whether and when the callback releases the response.
        Response.Builder response = new Response.Builder().request(new Request.Builder().url(url).build())
                .protocol(Protocol.HTTP_1_1).code(code).message("")
                .body(ResponseBody.create(null, 4, Okio.buffer(new ForwardingSource(new Buffer().writeUtf8("%PDF")) {
                    @Override
                    public void close() throws IOException {
                        answers.add("closed");
                        super.close();
                    }
                })));
        if (disposition != null) {
            response.header("Content-Disposition", disposition);
        }
        // The Call argument is null, so these cases pass only while onResponse does not use it.
        new FileDownloadCallback(twoValues(), url, dir).onResponse(null, response.build());
    }

    /** The JPEGs in <external>/<package>/DOWNLOAD, sorted, after checking each is a JPEG */
    private List<String> savedJpegs() throws Exception {
        File dir = new File(external, host.getPackageName() + "/DOWNLOAD");
        String[] names = dir.list();
        Arrays.sort(names);
        for (String name : names) {
            byte[] bytes = Files.readAllBytes(new File(dir, name).toPath());
            // Each file must start with the JPEG start-of-image bytes FF D8, whatever format the
            // source picture had.
            assertTrue(name, bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8);
        }
        return Arrays.asList(names);
    }

    private static String picture() {
        // An 8 by 8 solid-colour bitmap as PNG; NO_WRAP keeps the Base64 text on one line.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static File write(File file, byte[] content) throws Exception {
        // Creates any missing parent folders, so the nested paths the tests use can be written
        // directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    private void awaitAnswers(final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least, not exactly, so extra answers do not stall the wait.
                return answers.size() >= count;
            }
        });
    }

    private CommonDataChangeListener<Boolean> oneValue() {
        return new CommonDataChangeListener<Boolean>() {
            @Override
            public void onChange(Boolean data) {
                answers.add(String.valueOf(data));
            }
        };
    }

    private CommonDoubleDataChangeListener twoValues() {
        return new CommonDoubleDataChangeListener() {
            @Override
            public void onChange(Object first, Object second) {
                // Records the pair as "first second"; a null second value appears as the word
                // null.
                answers.add(first + " " + second);
            }
        };
    }

    private FileOperateCallback result() {
        return new FileOperateCallback() {
            @Override
            public void onSuccess() {
                answers.add("ok");
            }

            @Override
            public void onError(String content) {
                answers.add("error " + content);
            }
        };
    }
}
