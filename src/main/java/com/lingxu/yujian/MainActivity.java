package com.lingxu.yujian;

import android.app.Activity;
import android.os.Bundle;
import game.RaidBattleView;

public class MainActivity extends Activity {
    public RaidBattleView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new RaidBattleView(this);
        setContentView(view);
    }
}
