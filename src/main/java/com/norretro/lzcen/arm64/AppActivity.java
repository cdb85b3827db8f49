/*
 * Game entry activity: before the engine starts it lets the window use the display cutout,
 * prepares the crash report and stores the APK proof. Then, only when it is the task root, it
 * starts both background senders.
 */
package com.norretro.lzcen.arm64;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Esconde os botoes de navegacao.
        setEnableVirtualButton(false);
        // On API 28+ content may extend into the short-edge cutout; the edited attributes apply
        // only once they are written back with setAttributes.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // Prepara o relatorio de queda antes de inicializar a engine.
        RelatorioQueda.prepararAbertura(this);
        // Guarda a assinatura e os CRCs do APK nas preferencias.
        Integridade.guardarProva(this);
        // super.onCreate starts the Cocos2dx engine, so the proof is already committed to
        // preferences by this point.
        super.onCreate(savedInstanceState);
        // Se esta activity nao e a raiz da tarefa, nao envia os relatorios.
        if (!isTaskRoot()) {
            return;
        }
        // Envia os relatorios em segundo plano, sem atrapalhar a inicializacao do jogo.
        RelatorioQueda.enviarEmSegundoPlano(this);
        // Integridade sends on its own daemon thread, so onCreate never waits on the network.
        Integridade.enviarEmSegundoPlano(this);
    }
}
