/*
 * Stores itself in the static instance, builds and initializes one static GameEngine on the first
 * onResume, then forwards each resume and pause to it, so onPause needs an earlier onResume.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

import framework.core.app.GameState;
import framework.core.device.Platform;

public class GloftAVEN extends GameState {

  public static GloftAVEN instance;

  static GameEngine engine = null;

  public GloftAVEN() {
    instance = this;
  }

  // 当游戏恢复时.
  @Override
  public final void onResume() {
    if (engine == null)
    {
      engine = new GameEngine(this, Platform.from(this));
      engine.initialize();
    }
    engine.resume();
  }

  // 当游戏暂停时.
  @Override
  public final void onPause() {
    engine.pause();
  }
}
