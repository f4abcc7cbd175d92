/*
 * Robolectric tests run DoveImport's import flow through the app's real launcher activity. Each
 * test opens a picker with DoveImport.start and answers it with the shadow activity's
 * receiveResult. It then checks the static state code and message, and the files under the
 * activity's files dir. The assertions tie state 1 to an open picker, 2 to copying, 3 to success,
 * 4 to an error and 5 to a cancel. Copying runs on another thread, so await polls until the state
 * leaves 2.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DoveImportTest {
    ActivityController<? extends Activity> controller;
    Activity activity;
    /**
     * The activity's files dir: imports land in its DoveZ folder, while test zips and folders are
     * made in its parent so they never sit inside the target.
     */
    File files;

    /** Starts the app as the launcher does: the manifest's launch intent names the activity. */
    @Before
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.libsdl.app");
        // Loading the class named by the launch intent, rather than naming DoveActivity, checks
        // that the manifest makes it the launcher.
        Class<? extends Activity> cls = (Class<? extends Activity>)
                Class.forName(launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(cls, launch).setup();
        activity = controller.get();
        files = activity.getFilesDir();
        // The state is static and outlives each activity, so it is reset to 0 to keep tests
        // independent.
        DoveImport.sState = 0;
    }

    @Test
    public void launcherActivityStartsAndIsReachable() {
        // Shows that SDLActivity.onCreate ran on the launched activity.
        assertSame(activity, SDLActivity.mSingleton);
    }

    @Test
    public void importsZipWithWrapperFolder() throws Exception {
        // The wrapper folder Jogo is dropped, so Jogo/Data/mapas/a.map lands at
        // DoveZ/Data/mapas/a.map, and three entries give "3 arquivos importados".
        File zip = zip("Jogo/DoveZ.exe", "Jogo/Data/Standart.d2p", "Jogo/Data/mapas/a.map");
        IntentForResult picker = start(1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("application/zip", picker.intent.getType());
        assertEquals(3, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
        pick(picker, Uri.fromFile(zip));
        assertDone(3);
        assertTrue(new File(files, "DoveZ/Data/mapas/a.map").isFile());
    }

    @Test
    public void importsFolderTree() throws Exception {
        File dir = tree("DoveZ.exe", "Data/Standart.d2p", "Data/mapas/a.map", "Data/mapas/b.map");
        // Registers the provider so that the tree Uri built from the folder's absolute path
        // resolves.
        Robolectric.buildContentProvider(LocalFolderProvider.class)
                .create(LocalFolderProvider.AUTHORITY);
        IntentForResult picker = start(0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        pick(picker, DocumentsContract.buildTreeDocumentUri(
                LocalFolderProvider.AUTHORITY, dir.getAbsolutePath()));
        assertDone(4);
        // content("Data/mapas/b.map") is "b", so this shows b.map got its own bytes and not those
        // of a.map.
        assertEquals("b", read(new File(files, "DoveZ/Data/mapas/b.map")));
    }

    /** A fifo holds the copy thread at the zip's opening, so state 2 is seen before the end. */
    @Test
    public void reportsProgress() throws Exception {
        byte[] bytes = Files.readAllBytes(zip("DoveZ.exe", "Data/Standart.d2p").toPath());
        File fifo = new File(files.getParentFile(), "fifo.zip");
        // Needs a host with mkfifo. Reading a fifo blocks until a writer opens it, so the copy
        // stays in state 2 until the write on the next lines.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        IntentForResult picker = start(1);
        assertEquals(1, DoveImport.state());
        assertEquals("Escolha a pasta do DoveZ", DoveImport.message());
        pick(picker, Uri.fromFile(fifo));
        assertEquals(2, DoveImport.state());
        assertEquals("Copiando arquivos...", DoveImport.message());
        try (OutputStream out = new FileOutputStream(fifo)) { out.write(bytes); }
        assertDone(2);
    }

    @Test
    public void cancelledOrForeignResults() {
        // A cancel and an OK result with a null Uri both end in state 5.
        shadowOf(activity).receiveResult(start(1).intent, Activity.RESULT_CANCELED, null);
        assertState(5, "Importação cancelada");
        pick(start(0), null);
        assertState(5, "Importação cancelada");
        DoveImport.sState = 0;
        Intent other = new Intent("outra.acao");
        // Request code 7 is not the picker's, so DoveImport leaves the state at 0 and DoveActivity
        // passes the result on.
        activity.startActivityForResult(other, 7);
        shadowOf(activity).receiveResult(other, Activity.RESULT_OK, new Intent().setData(Uri.EMPTY));
        assertEquals(0, DoveImport.state());
    }

    @Test
    public void errorsKeepPreviousImport() throws Exception {
        File old = oldImport();

        // Each failure below must leave the old import and no DoveZ.importando folder.
        pick(start(1), Uri.fromFile(zip("Jogo/Data/Standart.d2p")));
        await();
        assertState(4, "DoveZ.exe não encontrado na pasta escolhida");
        assertKept(old);

        pick(start(1), Uri.fromFile(zip("Jogo/DoveZ.exe", "Jogo/Data/outro.d2p")));
        await();
        assertState(4, "Pasta Data incompleta (falta Standart.d2p)");
        assertKept(old);

        // This zip is never created, so opening it fails with the "Erro ao copiar: " prefix.
        pick(start(1), Uri.fromFile(new File(files.getParentFile(), "sumiu.zip")));
        await();
        assertEquals(4, DoveImport.state());
        assertTrue(DoveImport.message().startsWith("Erro ao copiar: "));
        assertKept(old);

        // With checkActivities on, a start whose intent no activity can handle throws, which
        // DoveImport reports as state 4.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        DoveImport.start(1);
        ShadowLooper.idleMainLooper();
        assertEquals(4, DoveImport.state());
        assertTrue(DoveImport.message().startsWith("Seletor de arquivos indisponível: "));

        controller.pause().stop().destroy();
        // The assertion follows with no looper idle, so after destroy the error is set during the
        // start call itself.
        DoveImport.start(1);
        assertState(4, "App indisponível");
        assertKept(old);
    }

    /** A new import replaces the old one; names match in any case; zip paths stay inside. */
    @Test
    public void zipRules() throws Exception {
        File old = oldImport();
        // "../fora.txt" would escape the files dir and is not written. Backslash paths and names
        // in mixed case still match, so two files are counted.
        pick(start(1), Uri.fromFile(zip("../fora.txt", "Jogo\\dovez.EXE", "Jogo\\Data\\STANDART.D2P")));
        assertDone(2);
        assertFalse(old.exists());
        assertFalse(new File(files, "fora.txt").exists());
        assertTrue(new File(files, "DoveZ/dovez.EXE").isFile());
        assertTrue(new File(files, "DoveZ/Data/STANDART.D2P").isFile());
    }

    File oldImport() throws Exception {
        File old = new File(files, "DoveZ/velho.txt");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "velho".getBytes());
        return old;
    }

    /**
     * Idles the main looper before reading the next started intent, so a launch posted to that
     * looper is seen.
     */
    IntentForResult start(int mode) {
        DoveImport.start(mode);
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    void pick(IntentForResult picker, Uri uri) {
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(uri));
    }

    static void await() throws InterruptedException {
        // Waits at most 500 × 10 ms, about five seconds. It never fails by itself, so on a timeout
        // the assertions that follow report the stuck state.
        for (int i = 0; i < 500 && DoveImport.state() == 2; i++) Thread.sleep(10);
    }

    void assertDone(int count) throws Exception {
        await();
        assertState(3, count + " arquivos importados");
        assertTrue(new File(files, "DoveZ/Data").isDirectory());
        // DoveZ.importando must be gone after success as well as after failure.
        assertFalse(new File(files, "DoveZ.importando").exists());
    }

    void assertKept(File old) throws Exception {
        assertEquals("velho", read(old));
        assertFalse(new File(files, "DoveZ.importando").exists());
    }

    static void assertState(int state, String message) {
        assertEquals(message, DoveImport.message());
        assertEquals(state, DoveImport.state());
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** Each entry holds its own last name letter, so copies can be told apart. */
    File zip(String... names) throws Exception {
        File zip = File.createTempFile("dove", ".zip", files.getParentFile());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(content(name));
            }
        }
        return zip;
    }

    File tree(String... names) throws Exception {
        File dir = Files.createTempDirectory(files.getParentFile().toPath(), "dove").toFile();
        for (String name : names) {
            File f = new File(dir, name);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), content(name));
        }
        return dir;
    }

    static byte[] content(String name) {
        // Backslashes become slashes first, so "Jogo\\dovez.EXE" yields the last name "dovez.EXE"
        // and the content "d".
        String last = new File(name.replace('\\', '/')).getName();
        return last.substring(0, 1).getBytes();
    }
}
