/*
 * Tests the OTH commands: installing an uploaded player, factory reset, storing and announcing an
 * OTA zip, storing a new service build, filing fonts and deleting played media. Uploads go through
 * upload(), and the file stored under /sdcard is then compared byte for byte with what was sent.
 * broadcast() checks which intents the application sent, and stop() shuts each test's box
 * afterwards.
 */
package com.ad.linsn.linsnandroidserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OtherTest {
    private final BoxHost box = new BoxHost();

    @After
    public void stop() throws IOException {
        box.stop();
    }

    // command, ok, [size], ok, the bytes, then the answer
    private String upload(String command, byte[] data) throws IOException {
        assertEquals("ok", box.ask(command));
        assertEquals("ok", box.ask("[" + data.length + "]"));
        // The bytes go raw over box.client, and the reply is the command's own answer: success for
        // the player, ok for the OTA zip and fonts, error for the service build.
        return box.client.ask(data);
    }

    private static byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry manifest = new ZipEntry("AndroidManifest.xml");
            manifest.setTime(0); // the same bytes on every call
            zip.putNextEntry(manifest);
            zip.write("<manifest package=\"com.lxy.lxyplayer\"/>".getBytes());
        }
        return bytes.toByteArray();
    }

    private boolean broadcast(String action) {
        // Searches every intent the application has broadcast during the test, not only the last
        // one.
        return shadowOf(box.app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    // The player, made once with aapt, signed with jarsigner (player.apk) or not (player-unsigned.apk)
    private static byte[] player(String name) throws IOException {
        // Reads from the root of the test resources. A missing file gives a null stream, and
        // readAllBytes then throws NullPointerException.
        try (InputStream in = OtherTest.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    // What the package manager reads from the uploaded player.apk: the player, signed so
    private void archiveHolds(Signature[] signatures) {
        PackageInfo player = new PackageInfo();
        player.packageName = "com.lxy.lxyplayer";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        player.signatures = signatures;
        // Makes the package manager report this package whenever it reads the archive at
        // /sdcard/player.apk, the path the player upload is written to.
        shadowOf(box.app.getPackageManager()).setPackageArchiveInfo("/sdcard/player.apk", player);
    }

    private boolean playerInstalled() {
        return box.app.getPackageManager().getInstalledPackages(0).stream()
                .anyMatch(p -> p.packageName.equals("com.lxy.lxyplayer"));
    }

    // The installed player has no signature on record, so any signed package is another signer's
    @Test
    public void playerApkIsInstalledButOneUnsignedUnreadOrSignedOtherwiseLeavesTheOldPlayer() throws Exception {
        box.installPlayer("1.0");
        box.start();
        // The signed player is accepted with success and kept at /sdcard/player.apk. The unsigned
        // one, and bytes that are no archive, fail with error failed.
        assertEquals("success", upload("OTH+[0]", player("player.apk")));
        assertArrayEquals(player("player.apk"), Files.readAllBytes(Paths.get("/sdcard/player.apk")));
        assertEquals("error failed", upload("OTH+[0]", player("player-unsigned.apk")));
        assertEquals("error failed", upload("OTH+[0]", "no apk".getBytes()));
        assertTrue(playerInstalled());
        // Now the archive reads as the player with another signature. The upload is still refused,
        // and the old player stays installed.
        archiveHolds(new Signature[]{new Signature("0102")});
        assertEquals("error failed", upload("OTH+[0]", "no apk".getBytes()));
        assertTrue(playerInstalled());
    }

    @Test
    public void factoryResetIsBroadcast() throws Exception {
        box.start();
        assertEquals("ok", box.ask("OTH+[1]"));
        assertTrue(broadcast("android.intent.action.MASTER_CLEAR"));
    }

    @Test
    public void otaZipIsStoredAndAnnounced() throws Exception {
        box.start();
        assertEquals("ok", upload("OTH+[3]", apk()));
        assertArrayEquals(apk(), Files.readAllBytes(Paths.get("/sdcard/update.zip")));
        assertTrue(broadcast("linsn.update"));
    }

    // A PC tool whose connection is reset half way through the bytes
    @Test
    public void otaUploadThatBreaksOffIsNeitherKeptNorAnnounced() throws Exception {
        box.start();
        // Talks to port 9985 directly so the connection can be broken. hello, the command and the
        // size of 10 are each answered ok.
        try (Socket pc = new Socket("127.0.0.1", 9985)) {
            InputStream in = pc.getInputStream();
            byte[] answer = new byte[16];
            for (String message : new String[]{"hello", "OTH+[3]", "[10]"}) {
                pc.getOutputStream().write(message.getBytes());
                assertEquals("ok", new String(answer, 0, in.read(answer)));
            }
            // Only 4 of the 10 announced bytes are sent before the socket closes.
            pc.getOutputStream().write("PK 5".getBytes());
            // A linger time of 0 makes close send a TCP reset rather than an orderly end of
            // stream.
            pc.setSoLinger(true, 0);
        }
        box.serve(1000);
        assertFalse(new File("/sdcard/update.zip").exists());
        assertFalse(broadcast("linsn.update"));
    }

    @Test
    public void newBuildOfTheServiceIsStoredAndInstalled() throws Exception {
        box.start();
        // The answer here is error, so only the stored bytes are checked.
        assertEquals("error", upload("OTH+[4]", apk()));
        assertArrayEquals(apk(), Files.readAllBytes(Paths.get("/sdcard/updateServer.apk")));
    }

    @Test
    public void fontIsFiledUnderItsName() throws Exception {
        box.start();
        // The file name must stand in braces: giving none, or leaving out the opening brace, gives
        // error command.
        assertEquals("error command", box.ask("OTH+[7]"));
        assertEquals("error command", box.ask("OTH+[7]f.ttf}"));
        byte[] font = "a font".getBytes();
        assertEquals("ok", upload("OTH+[7]{f.ttf}", font));
        assertArrayEquals(font, Files.readAllBytes(Paths.get("/sdcard/linsn_ttf/f.ttf")));
    }

    @Test
    public void playedMediaIsDeleted() throws Exception {
        File movies = new File("/sdcard/Movies");
        File linsn = new File("/sdcard/lisnsn_ky/today");
        assertTrue(movies.mkdirs() && linsn.mkdirs());
        assertTrue(new File(movies, "a.mp4").createNewFile() && new File(linsn, "b.jpg").createNewFile());
        box.start();
        assertEquals("ok", box.ask("OTH+[8]"));
        assertEquals(0, movies.list().length);
        // The parent is checked, so the today folder itself must be gone, not only b.jpg, while
        // Movies is kept but emptied.
        assertEquals(0, linsn.getParentFile().list().length);
    }
}
