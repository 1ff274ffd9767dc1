package com.quavatra.mkarmageddon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Início do app com o Robolectric no papel do telefone: sobe o substituto do serviço de releases
 * sobre stubs/sample (ou a pasta da propriedade "releases"), abre o launcher como a tela inicial
 * abriria (intent MAIN/LAUNCHER do manifesto), leva-o a resumed e grava em PNG a tela e a oferta
 * de atualização. Não entra nos testes; roda com o comando do README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        var server = serve(new File(System.getProperty("releases", "stubs/sample")));
        var activity = launch().get();
        await("update check");
        System.out.println("Tela: " + screenshot(activity.getWindow().getDecorView(), "launcher.png"));
        var offer = ShadowAlertDialog.getLatestAlertDialog();
        if (offer != null) {
            System.out.println("Oferta: " + screenshot(offer.getWindow().getDecorView(), "update.png"));
        }
        server.stop(0);
    }

    /** Sobe o substituto sobre a pasta e aponta o UpdateChecker para ele. */
    static HttpServer serve(File releases) throws java.io.IOException {
        var server = ReleaseServer.start(releases);
        System.setProperty("update.api", "http://" + server.getAddress().getHostString()
                + ":" + server.getAddress().getPort());
        return server;
    }

    /** Pasta de releases servida pelo substituto enquanto dura cada teste. */
    static class Releases extends TemporaryFolder {
        private HttpServer server;

        @Override
        protected void before() throws Throwable {
            super.before();
            server = serve(getRoot());
        }

        @Override
        protected void after() {
            server.stop(0);
            super.after();
        }
    }

    /** Espera a thread do UpdateChecker com esse nome terminar e roda o que ela mandou à tela. */
    static void await(String thread) throws InterruptedException {
        for (var running : Thread.getAllStackTraces().keySet()) {
            if (running.getName().equals(thread)) {
                running.join(20000);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Resolve a intent MAIN/LAUNCHER do manifesto e leva a Activity até resumed. */
    @SuppressWarnings("unchecked")
    static org.robolectric.android.controller.ActivityController<? extends Activity> launch()
            throws ClassNotFoundException {
        var context = RuntimeEnvironment.getApplication();
        var intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        var info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        var type = (Class<? extends Activity>) Class.forName(info.name);
        return Robolectric.buildActivity(type, intent).setup();
    }

    static String screenshot(View view, String name) throws Exception {
        var bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        var file = new File("target", name).getAbsoluteFile();
        try (var out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
