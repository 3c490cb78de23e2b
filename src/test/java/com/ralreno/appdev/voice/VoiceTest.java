/*
 * Exercises the Voice bridge against StandInAudio, which the tests feed with hear and read back
 * with spoken. Recognition runs from start to stop, and its text reaches the page callback as a
 * double-quoted string. Cancel answers its own callback instead of the stop callback. compose
 * speaks queued texts one after another, answering the page after each.
 */
package com.ralreno.appdev.voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.iflytek.cloud.StandInAudio;
import com.ralreno.appdev.HostTest;
import com.ralreno.appdev.example.ExampleHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class VoiceTest extends HostTest {
    private Voice voice;

    @Before
    public void setUp() {
        voice = bridge("Voice");
        // spoken() is cleared before each test so earlier speech does not appear in the asserted
        // lists.
        StandInAudio.spoken().clear();
    }

    @Test
    public void stopSendsTheWholeSentenceAndCancelAnswers() {
        voice.start("heard");
        StandInAudio.hear("今天天气很好");
        voice.stop("heard");
        // the stand-in hands the sentence over in three results of two characters
        assertEquals("heard(\"今天天气很好\");", lastScript());
        // a second, shorter recognition reaches the page as just its own words
        voice.start("heard");
        StandInAudio.hear("你好");
        voice.stop("heard");
        assertEquals("heard(\"你好\");", lastScript());

        voice.start("heard");
        StandInAudio.hear("不要了");
        voice.cancel("cancelled");
        voice.stop("heard");
        assertEquals("cancelled();", lastScript());

        // nothing heard: the error reaches the page's callback
        voice.start("heard");
        voice.stop("heard");
        assertEquals("heard(\"您好像没有说话哦(错误码:10118)\");", lastScript());
    }

    @Test
    public void aNewPageHearsItsOwnRecognition() {
        ExampleHostActivity next = Robolectric.setupActivity(ExampleHostActivity.class);
        // The new activity has its own Voice bridge, found by name in its bridges map, and the
        // answer must load in that activity's webView.
        Voice second = (Voice) next.bridges.get("Voice");
        second.start("heard");
        StandInAudio.hear("你好");
        second.stop("heard");
        idle();
        assertEquals("javascript:heard(\"你好\");", shadowOf(next.webView).getLastLoadedUrl());
    }

    @Test
    public void composeSpeaksTheTextsInOrderAndAnswersAfterEach() {
        voice.compose("第一句", "read");
        voice.compose("第二句", "read");
        // After two main-looper tasks only the first text has been spoken and its read() answer
        // loaded. The second text is spoken only after the page loads again, here with
        // about:blank.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(Arrays.asList("第一句"), StandInAudio.spoken());
        assertEquals("javascript:read();", shadowOf(webView).getLastLoadedUrl());
        webView.loadUrl("about:blank");
        assertEquals("read();", lastScript());
        assertEquals(Arrays.asList("第一句", "第二句"), StandInAudio.spoken());
    }
}
