// Stand-in da engine (Cocos2d-x): nao ha registro que a sirva. So uma Activity que esconde os
// botoes de navegacao ao ser criada, quando setEnableVirtualButton(false) foi chamado antes;
// nao desenha nem roda o jogo.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class Cocos2dxActivity extends Activity {
    private boolean botoesVirtuais = true;

    public void setEnableVirtualButton(boolean ativar) {
        botoesVirtuais = ativar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!botoesVirtuais) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
