// A screen that Game runs: GameMenu (states 0-9) and BattleScreen (state 11).
public interface Controller {
  /**
   * Game.setState calls this right after the controller becomes current.
   */
  void enterState();

  void onHide();

  void invalidate();

  void tick();

  void paint(ImageBank imagebank);

  void clearPendingKey();

  void onKey(int keyCode);
}
