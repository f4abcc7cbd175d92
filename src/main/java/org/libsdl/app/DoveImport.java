/*
 * Imports a user-chosen folder tree or zip archive through the Storage Access Framework into the
 * app's private files directory. start opens the system picker on the UI thread, and the host
 * activity must pass its result to onResult. onResult copies on a background thread into a staging
 * folder, finds the game root, checks for a required data file and then replaces the published
 * folder. Progress is shared through the volatile static fields sState, sMsg and sFiles, which
 * callers poll through state() and message().
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Importa uma pasta do DoveZ (ou um arquivo .zip) escolhida pelo usuário via
 * Storage Access Framework e copia o conteúdo pra pasta getFilesDir()/DoveZ.
 *
 * O progresso é exposto pelo sMsg/sState (consultados por polling).
 *
 *   sState: 0 ocioso | 1 aguardando o usuário escolher | 2 copiando
 *           3 concluído (sMsg = resumo) | 4 erro | 5 cancelado
 */
public class DoveImport {
    static final String TAG = "DoveImport";
    /**
     * These request codes let onResult pick out its own picker results from everything else the
     * activity receives.
     */
    static final int REQ_FOLDER = 53473;
    static final int REQ_ZIP    = 53474;

    /**
     * These fields are written by the UI thread, the result callback and the copy thread, and read
     * by polling callers, so they are volatile for cross-thread visibility.
     */
    static volatile int sState = 0;
    static volatile String sMsg = "";
    /**
     * Holds the running number of files written; start resets it and the final summary reports it.
     */
    static volatile int sFiles = 0;

    public static int state() { return sState; }
    public static String message() { return sMsg; }

    /** Abre o seletor nativo.
     *  mode: 1 = escolher ARQUIVO .zip; qualquer outro = escolher PASTA (extraída). */
    public static void start(final int mode) {
        // Without an activity there is nothing to launch the picker from, so the state goes
        // straight to error (4).
        final Activity a = SDLActivity.mSingleton;
        if (a == null) {
            sState = 4; sMsg = "App indisponível"; return;
        }
        // State 1 is set before the picker is posted, so a poll right after start already sees
        // that a choice is pending.
        sState = 1;
        sMsg = "Escolha a pasta do DoveZ";
        sFiles = 0;
        // startActivityForResult is posted to the UI thread, so start can be called from another
        // thread; a failure there becomes state 4 instead of being thrown.
        a.runOnUiThread(new Runnable() { public void run() {
            try {
                if (mode == 1) {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("application/zip");
                    // The extra MIME list widens the filter to providers that label zip files
                    // differently or generically.
                    i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "application/zip", "application/x-zip-compressed",
                        "application/octet-stream"});
                    a.startActivityForResult(i, REQ_ZIP);
                } else {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    a.startActivityForResult(i, REQ_FOLDER);
                }
            } catch (Exception e) {
                sState = 4;
                sMsg = "Seletor de arquivos indisponível: " + e.getMessage();
            }
        }});
    }

    /** Retorna true se o request era nosso. */
    public static boolean onResult(final Activity a, int request, int result, final Intent data) {
        // Foreign request codes return false and change no state, so the activity can handle them
        // elsewhere.
        if (request != REQ_FOLDER && request != REQ_ZIP) return false;
        // A cancelled picker, or one that returns no Uri, sets state 5 and still returns true
        // because the request was ours.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            sState = 5; sMsg = "Importação cancelada";
            return true;
        }
        final Uri uri = data.getData();
        final boolean zip = (request == REQ_ZIP);
        sState = 2; sMsg = "Copiando arquivos...";
        new Thread(new Runnable() { public void run() {
            File dst = new File(a.getFilesDir(), "DoveZ");
            // Everything lands first in this sibling staging folder, and the published folder is
            // touched only after both checks pass.
            File stage = new File(a.getFilesDir(), "DoveZ.importando");
            try {
                deleteTree(stage);                       // publicação atômica (sem DoveZ meio vazio)
                stage.mkdirs();
                if (zip) {
                    copyZip(a.getContentResolver(), uri, stage);     // arquivo único extraído
                } else {
                    // The id of the picked root document is the starting point for listing its
                    // children.
                    String rootDoc = DocumentsContract.getTreeDocumentId(uri);
                    copyTree(a.getContentResolver(), uri, rootDoc, stage);   // pasta escolhida
                }
                // The game root may sit inside wrapper folders: for entries a/b/X.exe the search
                // goes stage (depth 3), then a (2), then b (1), where it matches.
                File gameRoot = findGameRoot(stage, 3);  // até 3 níveis abaixo do staging
                if (gameRoot == null) {
                    deleteTree(stage);
                    sState = 4; sMsg = "DoveZ.exe não encontrado na pasta escolhida";
                    return;
                }
                // Sanidade: precisa de Data/Standart.d2p pra ser um DoveZ válido
                File dataDir = new File(gameRoot, "Data");
                // The exact name is tried first, then a case-insensitive scan of Data, so a file
                // whose name differs only in letter case also passes.
                if (!new File(dataDir, "Standart.d2p").exists()
                    && !existsIgnoreCase(dataDir, "Standart.d2p")) {
                    deleteTree(stage);
                    sState = 4; sMsg = "Pasta Data incompleta (falta Standart.d2p)";
                    return;
                }
                // Publica: apaga o DoveZ antigo e renomeia a pasta do jogo como o novo
                deleteTree(dst);
                // renameTo can fail, for instance across file systems, and the fallback copies the
                // game root file by file instead.
                if (!gameRoot.renameTo(dst)) {           // cross-device? copia local
                    copyLocal(gameRoot, dst);
                }
                deleteTree(stage);
                sState = 3; sMsg = sFiles + " arquivos importados";
            } catch (Exception e) {
                Log.e(TAG, "importação", e);
                // Any exception removes the staging folder.
                deleteTree(stage);
                sState = 4; sMsg = "Erro ao copiar: " + e.getMessage();
            }
        }}).start();
        return true;
    }

    // ── cópia recursiva via SAF ──────────────────────────────────────────
    static void copyTree(ContentResolver cr, Uri tree, String docId, File dstDir) throws Exception {
        // Documents under a picked tree are addressed by Uris built from the tree Uri plus a
        // document id.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        Cursor c = cr.query(children, new String[]{
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null);
        // A null cursor leaves this directory empty without raising an error.
        if (c == null) return;
        try {
            while (c.moveToNext()) {
                String id = c.getString(0);
                String name = c.getString(1);
                String mime = c.getString(2);
                // Names that contain a slash or equal ".." could resolve outside dstDir, so those
                // entries are skipped.
                if (name == null || name.contains("/") || name.equals("..")) continue; // sanidade
                File dst = new File(dstDir, name);   // File já resolve name relativo ao dstDir
                // Directories recurse with the child's document id, and every other MIME type is
                // streamed as a file.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    dst.mkdirs();
                    copyTree(cr, tree, id, dst);
                } else {
                    InputStream in = cr.openInputStream(
                        DocumentsContract.buildDocumentUriUsingTree(tree, id));
                    // A null stream skips the file without counting it.
                    if (in != null) copyStream(in, dst);
                }
            }
        } finally { c.close(); }
    }

    // ── extrai o .zip (arquivo único) direto pra pasta staging ──────────
    static void copyZip(ContentResolver cr, Uri uri, File dstRoot) throws Exception {
        InputStream is = cr.openInputStream(uri);
        if (is == null) throw new Exception("não abriu o .zip");
        ZipInputStream zin = new ZipInputStream(is);
        // The trailing separator makes the prefix test exact, so a sibling such as "stageX" cannot
        // pass as "stage".
        String dstCanon = dstRoot.getCanonicalPath() + File.separator;
        try {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // Backslashes become slashes, so Windows-style entry paths create subfolders
                // instead of names that contain backslashes.
                String name = e.getName().replace('\\', '/');
                File out = new File(dstRoot, name);
                // anti zip-slip: o destino tem de ficar DENTRO de dstRoot
                if (!out.getCanonicalPath().startsWith(dstCanon)) continue;
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are created on demand because an archive can list files
                    // without separate directory entries.
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    byte[] buf = new byte[65536]; int n;
                    try { while ((n = zin.read(buf)) > 0) os.write(buf, 0, n); }
                    finally { os.close(); }
                    count(out.getName());
                }
            }
        } finally { zin.close(); }
    }

    /**
     * Both streams are closed even if a write fails, and only a completed copy is counted.
     */
    static void copyStream(InputStream in, File dst) throws Exception {
        OutputStream out;
        try { out = new FileOutputStream(dst); }
        catch (Exception e) { in.close(); throw e; }
        byte[] buf = new byte[65536]; int n;
        try { while ((n = in.read(buf)) > 0) out.write(buf, 0, n); }
        finally { out.close(); in.close(); }
        count(dst.getName());
    }

    /**
     * Walks the tree recursively, creating each directory and copying each file through
     * copyStream.
     */
    static void copyLocal(File src, File dst) throws Exception {
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] kids = src.listFiles();
            if (kids != null) for (File k : kids) copyLocal(k, new File(dst, k.getName()));
        } else {
            copyStream(new FileInputStream(src), dst);
        }
    }

    /**
     * Runs once per file written, so the polled message shows the current count and the latest
     * name.
     */
    static void count(String name) {
        sFiles++;
        sMsg = "Copiando (" + sFiles + "): " + name;
    }

    /**
     * Returns false when dir is missing or is not a directory, because listFiles then returns
     * null.
     */
    static boolean existsIgnoreCase(File dir, String name) {
        File[] kids = dir.listFiles();
        if (kids != null) for (File k : kids) if (k.getName().equalsIgnoreCase(name)) return true;
        return false;
    }

    /** Acha a pasta que contém DoveZ.exe: na própria pasta ou até depth níveis abaixo. */
    static File findGameRoot(File dir, int depth) {
        // A directory that holds the executable is returned before its subfolders are searched,
        // and sibling folders are tried in listFiles order.
        if (existsIgnoreCase(dir, "DoveZ.exe")) return dir;
        if (depth <= 0) return null;
        File[] kids = dir.listFiles();
        if (kids != null) for (File k : kids) {
            if (!k.isDirectory()) continue;
            File r = findGameRoot(k, depth - 1);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Children are deleted before the directory itself because File.delete removes only empty
     * directories; null or missing paths are ignored.
     */
    static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
